package backend;

class StartApi {
    static void install(Backend backend) {
    }
}
