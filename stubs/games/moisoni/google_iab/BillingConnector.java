package games.moisoni.google_iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import games.moisoni.google_iab.enums.ErrorType;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;

/**
 * Stand-in for the moisoni Google Play billing connector, which no registry serves. It reaches no
 * store: a subscribe() ends in a "billing unavailable" error, so every user stays unpaid. Product
 * details and purchases reach the listener only through a test's own call to reportProductsFetched
 * or reportPurchase; once connected, a connector lists the purchases reported so far, as a store
 * lists what was bought.
 */
public class BillingConnector {
    private static final List<PurchaseInfo> PURCHASES = new ArrayList<>();
    private static BillingConnector connected;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingEventListener listener;
    private List<String> subscriptionIds = new ArrayList<>();

    public BillingConnector(Context context, String base64Key) {
    }

    public BillingConnector setSubscriptionIds(List<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
        return this;
    }

    public BillingConnector autoAcknowledge() {
        return this;
    }

    public BillingConnector autoConsume() {
        return this;
    }

    public BillingConnector enableLogging() {
        return this;
    }

    /**
     * The listener is usually set after connect(), so the answers are posted to the main thread.
     */
    public BillingConnector connect() {
        connected = this;
        handler.post(() -> {
            if (listener != null) {
                listener.onPurchasedProductsFetched(ProductType.SUBS, new ArrayList<>(PURCHASES));
            }
        });
        return this;
    }

    public void setBillingEventListener(BillingEventListener listener) {
        this.listener = listener;
    }

    public void subscribe(Activity activity, String productId) {
        handler.post(() -> {
            if (listener != null) {
                listener.onBillingError(this, new BillingResponse(ErrorType.BILLING_UNAVAILABLE, "No store: " + productId + " cannot be bought", 3));
            }
        });
    }

    public void release() {
        listener = null;
        if (connected == this) {
            connected = null;
        }
    }

    /**
     * For tests only: the connected connector reports these product details.
     */
    public static void reportProductsFetched(List<ProductInfo> products) {
        if (connected != null && connected.listener != null) {
            connected.listener.onProductsFetched(products);
        }
    }

    /**
     * For tests only: the connected connector reports a purchase of one of its subscriptions, then
     * lists it among the purchased products, as a store does after a purchase.
     */
    public static void reportPurchase(String productId) {
        if (connected != null && connected.listener != null && connected.subscriptionIds.contains(productId)) {
            PurchaseInfo purchase = new PurchaseInfo(productId);
            PURCHASES.add(purchase);
            connected.listener.onProductsPurchased(Collections.singletonList(purchase));
            connected.listener.onPurchasedProductsFetched(ProductType.SUBS, new ArrayList<>(PURCHASES));
        }
    }
}
