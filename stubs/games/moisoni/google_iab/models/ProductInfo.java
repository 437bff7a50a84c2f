package games.moisoni.google_iab.models;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the billing connector's product details (see BillingConnector): a subscription
 * with one offer of one pricing phase.
 */
public class ProductInfo {
    private final String product;
    private final SubscriptionOfferDetails offerDetails;

    public ProductInfo(String product, String formattedPrice, String priceCurrencyCode) {
        this.product = product;
        this.offerDetails = new SubscriptionOfferDetails(new SubscriptionOfferDetails.PricingPhases(formattedPrice, priceCurrencyCode));
    }

    public String getProduct() {
        return product;
    }

    public String getProductDetails() {
        return product + " " + offerDetails.getPricingPhases();
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.singletonList(offerDetails);
    }
}
