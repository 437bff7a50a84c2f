package games.moisoni.google_iab.models;

import games.moisoni.google_iab.enums.ErrorType;

/**
 * Stand-in for the billing connector's error report (see BillingConnector).
 */
public class BillingResponse {
    private final ErrorType errorType;
    private final String debugMessage;
    private final int responseCode;

    public BillingResponse(ErrorType errorType, String debugMessage, int responseCode) {
        this.errorType = errorType;
        this.debugMessage = debugMessage;
        this.responseCode = responseCode;
    }

    /**
     * Only getErrorType here; the library also has getDebugMessage and getResponseCode.
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "BillingResponse{errorType=" + errorType + ", responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
