package backend;

class WalletApi {
    static void install(Backend backend) {
    }
}
