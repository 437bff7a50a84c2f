package games.moisoni.google_iab.enums;

/**
 * Stand-in for the billing connector's product kinds (see BillingConnector).
 */
public enum ProductType {
    SUBS
}
