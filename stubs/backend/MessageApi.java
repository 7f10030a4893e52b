package backend;

class MessageApi {
    static void install(Backend backend) {
    }
}
