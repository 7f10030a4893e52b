package backend;

class InsuranceApi {
    static void install(Backend backend) {
    }
}
