package backend;

class VinApi {
    static void install(Backend backend) {
    }
}
