package games.moisoni.google_iab.models;

/**
 * Stand-in for the billing connector's purchase (see BillingConnector).
 */
public class PurchaseInfo {
    private final String product;

    public PurchaseInfo(String product) {
        this.product = product;
    }

    @Override
    public String toString() {
        return "PurchaseInfo{product=" + product + "}";
    }
}
