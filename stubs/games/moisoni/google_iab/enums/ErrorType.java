package games.moisoni.google_iab.enums;

/**
 * Stand-in for the billing connector's error kinds (see BillingConnector).
 */
public enum ErrorType {
    BILLING_UNAVAILABLE,
    ACKNOWLEDGE_WARNING,
    ACKNOWLEDGE_ERROR
}
