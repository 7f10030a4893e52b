package backend;

/** Installs the answers of every address that the app calls. */
class Apis {
    static void install(Backend backend) {
        StartApi.install(backend);
        AccountApi.install(backend);
        MessageApi.install(backend);
        WalletApi.install(backend);
        ValuationApi.install(backend);
        VinApi.install(backend);
        InsuranceApi.install(backend);
        WarrantyApi.install(backend);
    }
}
