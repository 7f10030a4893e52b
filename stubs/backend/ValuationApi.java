package backend;

class ValuationApi {
    static void install(Backend backend) {
    }
}
