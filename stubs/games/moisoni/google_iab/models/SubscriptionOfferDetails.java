/*
 * Wraps one pricing phase in an unmodifiable one-element list; a phase prints as price then
 * currency code.
 */
package games.moisoni.google_iab.models;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the billing connector's subscription offer (see BillingConnector).
 */
public class SubscriptionOfferDetails {
    private final List<PricingPhases> pricingPhases;

    SubscriptionOfferDetails(PricingPhases pricingPhase) {
        this.pricingPhases = Collections.singletonList(pricingPhase);
    }

    public List<PricingPhases> getPricingPhases() {
        return pricingPhases;
    }

    public static class PricingPhases {
        private final String formattedPrice;
        private final String priceCurrencyCode;

        PricingPhases(String formattedPrice, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        @Override
        public String toString() {
            return formattedPrice + " " + priceCurrencyCode;
        }
    }
}
