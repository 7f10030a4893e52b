package backend;

class WarrantyApi {
    static void install(Backend backend) {
    }
}
