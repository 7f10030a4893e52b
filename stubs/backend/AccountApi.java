package backend;

class AccountApi {
    static void install(Backend backend) {
    }
}
