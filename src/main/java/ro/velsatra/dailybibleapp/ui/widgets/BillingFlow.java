/*
 * Connects to Google Play Billing through BillingConnector, decides whether the user counts as
 * paid, caches localized subscription prices and shows a payment card with two subscription
 * buttons. init builds the connector and calls initListener. Its listener reacts to fetched
 * products, owned purchases, errors and new purchases, while a background task waits on a shared
 * lock for at most five seconds before writing the paid flag into the app config. Prices stored by
 * onProductsFetchedInternally are later read by initPaymentView, which builds the card through
 * NotificationView and launches a subscription when a button is pressed. destroy releases the
 * connector.
 */
package ro.velsatra.dailybibleapp.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.BillingEventListener;
import games.moisoni.google_iab.enums.ErrorType;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;
import games.moisoni.google_iab.models.SubscriptionOfferDetails;

import it.sephiroth.android.library.xtooltip.ClosePolicy;
import it.sephiroth.android.library.xtooltip.Tooltip;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.utils.DaysPrompt;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.RunnerUtils;

public class BillingFlow {
  /**
   * Null until init runs past the free-app check; destroy and the card's button handlers both use
   * it.
   */
  private BillingConnector billingConnector;

  private void initListener(final Activity activity) {
    LogService.log("PAYMENT AtomicBoolean(false)");
    // Shared by the listener and the background task: its value records whether any owned purchase
    // was reported, and its monitor wakes the waiting task.
    final AtomicBoolean lock = new AtomicBoolean(false);
    billingConnector.setBillingEventListener(new BillingEventListener() {
      @Override
      public void onProductsFetched(@NonNull List<ProductInfo> productDetails) {
        LogService.log("PAYMENT onProductsFetched");

        onProductsFetchedInternally(productDetails);
      }

      @Override
      public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchase) {
        LogService.log("PAYMENT onPurchaseAcknowledged " + purchase);
      }

      @Override
      public void onPurchaseConsumed(@NonNull PurchaseInfo purchase) {
        LogService.log("PAYMENT onPurchaseConsumed " + purchase);
      }

      @Override
      public void onPurchasedProductsFetched(@NonNull ProductType productType, @NonNull List<PurchaseInfo> purchases) {
        LogService.log("PAYMENT onPurchasedProductsFetched = " + productType);

        // Only a non-empty list changes the lock; with an empty list the timed wait runs out and
        // the paid flag is written as false.
        if (!purchases.isEmpty()) {
          BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "onPurchasedProductsFetched");

          LogService.log("PAYMENT lock.set(true) productType = " + productType);
          // The value is set inside the monitor before notifyAll, so the waiting task reads true
          // whether it is woken here or times out later.
          synchronized (lock) {
            lock.set(true);
            lock.notifyAll();
          }
        }
      }

      @Override
      public void onBillingError(@NonNull BillingConnector billingConnector, @NonNull BillingResponse billingResponse) {
        LogService.log("PAYMENT onBillingError " + billingResponse);

        BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "onBillingError", billingResponse.toString());

        // A pending acknowledgement is shown to the user as a pending payment; the acknowledgement
        // error type is only reported to analytics.
        if (billingResponse.getErrorType() == ErrorType.ACKNOWLEDGE_WARNING) {
          Toast.makeText(activity, activity.getString(R.string.textPaymentPending), Toast.LENGTH_LONG).show();
        }
        else if (billingResponse.getErrorType() == ErrorType.ACKNOWLEDGE_ERROR) {
          // Nothing
        }
      }

      @Override
      public void onProductsPurchased(@NonNull List<PurchaseInfo> purchases) {
        LogService.log("PAYMENT onProductsPurchased");

        // Marks the user paid as soon as a purchase succeeds, without waiting for the next fetch
        // of owned purchases.
        if (!purchases.isEmpty()) {
          BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "onProductsPurchased");

          Toast.makeText(activity, activity.getString(R.string.textPaymentSuccessfully), Toast.LENGTH_LONG).show();
          BibleApplication.getConfig().setPaidUser(true);
        }
      }
    });

    LogService.log("PAYMENT runBackground starting");
    // Runs off the UI thread because it blocks. It waits up to 5 * 1000 ms = 5 seconds for a
    // notify, then copies the lock value into the paid flag. Example: if purchases are reported
    // after 2 seconds, the wait ends early and writes true. If none arrive, it ends at 5 seconds
    // and writes false, replacing any earlier paid value.
    RunnerUtils.runBackground(new RunnerUtils.RunnerResultCallback<Object>() {
      @Override
      public Object onBackgroundResult() {
        try {
          LogService.log("PAYMENT onBackgroundResult");
          synchronized (lock) {
            lock.wait(5 * 1000L);

            boolean newValue = lock.get();
            LogService.log("PAYMENT newValue = " + newValue);

            BibleApplication.getConfig().setPaidUser(newValue);
          }
        } catch (InterruptedException e) {
          // On interruption the exception is rethrown unchecked, so the paid flag is not written.
          throw new RuntimeException(e);
        }
        return super.onBackgroundResult();
      }
    });
  }

  /**
   * True only for users without the paid flag and when DaysPrompt.showPrompt allows the
   * PAYMENT_FEATURE prompt; initPaymentView shows the card only in that case.
   */
  public static boolean isLimitedUser() {
    return !BibleApplication.getConfig().isPaidUser() && DaysPrompt.showPrompt("PAYMENT_FEATURE");
  }

  private void onProductsFetchedInternally(@NonNull List<ProductInfo> productDetails) {
    try {
      for (ProductInfo productInfo : productDetails) {
        LogService.log("PAYMENT onProductsFetched productInfo = " + productInfo.getProductDetails());
        // Reads the first pricing phase of the first offer of each product; when that phase is
        // priced in RON, nothing is stored for the product.
        if (TextUtils.equals(
            ((SubscriptionOfferDetails.PricingPhases) productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().get(0)).getPriceCurrencyCode(),
            "RON")) {
        }
        else {
          // Each known product id stores its formatted price in the monthly, yearly or yearly-once
          // slot of the config, which initPaymentView reads later.
          if (TextUtils.equals(productInfo.getProduct(), "billing_monthly_19")) {
            String priceAsString = ((SubscriptionOfferDetails.PricingPhases) productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().get(0)).getFormattedPrice();
            BibleApplication.getConfig().setMonthlyPrice(priceAsString);
          }

          if (TextUtils.equals(productInfo.getProduct(), "billing_yearly_199")) {
            String priceAsString = ((SubscriptionOfferDetails.PricingPhases) productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().get(0)).getFormattedPrice();
            BibleApplication.getConfig().setYearlyPrice(priceAsString);
          }

          if (TextUtils.equals(productInfo.getProduct(), "billing_yearly_99_one_year")) {
            String priceAsString = ((SubscriptionOfferDetails.PricingPhases) productInfo.getSubscriptionOfferDetails().get(0).getPricingPhases().get(0)).getFormattedPrice();
            BibleApplication.getConfig().setYearlyOncePrice(priceAsString);
          }
        }
      }
    }
    catch(Exception e) {
      // Any failure, such as a product with no offers or no pricing phases, stops the loop for all
      // remaining products and is only logged.
      LogService.error(e);
    }
  }

  private void showTooltip(final Context activity, final View layout, final View anchorView) {
    if (activity == null) {
      return;
    }
    if (layout == null) {
      return;
    }
    if (anchorView == null) {
      return;
    }

    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    // Keeps the tooltip to about 91% of the screen width; for example, 1080 px / 1.1 = 981.8,
    // truncated to 981 px.
    int screenWidth = (int) (displayMetrics.widthPixels / 1.1);

    try {
      // Anchored to the payment card and shown over layout with an overlay; a touch anywhere
      // closes it and is consumed. Errors from building or showing it are logged instead of
      // thrown.
      new Tooltip.Builder(activity)
          .anchor(anchorView, 0, 0, false)
          .text(R.string.textPaidInformation)
          .arrow(true)
          .closePolicy(ClosePolicy.Companion.getTOUCH_ANYWHERE_CONSUME())
          .overlay(true)
          .maxWidth(screenWidth)
          .styleId(R.style.ToolTipAltStyle)
          .create()
          .show(layout, Tooltip.Gravity.BOTTOM, true);
    }catch (Exception e) {
      LogService.error(e);
    }
  }

  public static void unsubscribe(Activity activity, String sku) {
    try {
      // Opens the Play Store subscriptions page for this package and the given sku, then finishes
      // the calling activity. If starting the intent throws, the error is logged and the activity
      // stays open.
      String url = "http://play.google.com/store/account/subscriptions?package=" + activity.getPackageName() + "&sku=" + sku;
      Intent i = new Intent();
      i.setAction(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      activity.startActivity(i);
      activity.finish();
    }
    catch (Exception e) {
      LogService.log("PAYMENT ERROR = " + e);
      e.printStackTrace();
    }
  }

  public void destroy() {
    // The connector is null when init returned early for the free unlimited app, or when init was
    // never called.
    if (this.billingConnector != null) {
      this.billingConnector.release();
    }
  }

  public void init(final Activity activity) {
    // The free unlimited app always counts as paid with user type 3 and never connects to billing.
    if (BibleApplication.getConfig().isFreeUnlimitedApp()) {
      BibleApplication.getConfig().setPaidUser(true);
      BibleApplication.getConfig().setPaidUserType(3);
      return;
    }

    // Registers all four subscription ids, auto-acknowledges and auto-consumes purchases, and
    // connects; initListener then attaches the listener and starts the five-second wait.
    this.billingConnector = new BillingConnector(activity, activity.getString(R.string.GOOGLE_PLAY_MERCHANT_KEY))
        .setSubscriptionIds(Arrays.asList("billing_monthly_19", "billing_yearly_199", "billing_yearly_199_one_year", "billing_yearly_99_one_year"))
        .autoAcknowledge()
        .autoConsume()
        .enableLogging()
        .connect();

    initListener(activity);
  }

  /**
   * Shows the card only to limited users. The yes button offers the yearly-once subscription and
   * the no button the monthly one, each labelled with its cached price when one is present.
   */
  public void initPaymentView(final View layout, final Context context, final Activity activity) {
    if (isLimitedUser()) {
      BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "payment-shown");

      String monthly = context.getString(R.string.textPaymentMonthly);
      String monthlyPrice = BibleApplication.getConfig().getMonthlyPrice();
      String yearlyPrice = BibleApplication.getConfig().getYearlyPrice();
      // The default yearly label is HTML, which NotificationView renders so the strike tag shows
      // as crossed out; a cached yearly-once price replaces it.
      String yearly = "<strike>228</strike> 99lei un AN♥\uFE0F";
      String yearlyOncePrice = BibleApplication.getConfig().getYearlyOncePrice();

      if (!TextUtils.isEmpty(monthlyPrice)) {
        monthly = monthlyPrice + " lunar\uD83D\uDE42";
      }

      if (!TextUtils.isEmpty(yearlyPrice)) {
      }

      if (!TextUtils.isEmpty(yearlyOncePrice)) {
        yearly = yearlyOncePrice + " un AN♥\uFE0F";
      }

      // 1078 is the view id NotificationView uses to detect a card already on screen; R.color.Red
      // tints its strip, and passing null hides the neutral button.
      final View notification = NotificationView.showNotificationView(context, layout, 1078, context.getString(R.string.textPaymentTitle), yearly, monthly, null, R.color.Red, new NotificationView.NotificationDetailListener() {
        @Override
        public void onOk() {
          BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "payment-click", "billing_yearly_99_one_year");
          billingConnector.subscribe(activity, "billing_yearly_99_one_year");
          // The user type is recorded as soon as the purchase flow starts, before Play reports the
          // outcome; 4 marks the yearly-once choice and 1 the monthly choice.
          BibleApplication.getConfig().setPaidUserType(4);
        }

        @Override
        public void onCancel() {
          BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "payment-click", "billing_monthly_19");
          billingConnector.subscribe(activity, "billing_monthly_19");
          BibleApplication.getConfig().setPaidUserType(1);
        }

        @Override
        public void onNeutral() {
        }

        @Override
        public void onShown() {
        }

        @Override
        public void onAny() {
        }
      });

      // The view is not created again when it is already shown
      if (notification == null) {
        return;
      }

      if (DaysPrompt.isShowAgain(context, "SHARED_PAYMENT_TOOLTIP_KEY")) {
        // Posted so the tooltip is built after the newly added card has had a layout pass and can
        // serve as an anchor.
        notification.post(() -> {
          BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "tooltip-automatically-shown");
          showTooltip(context, layout, notification);
        }
        );

        // Cleared right after scheduling, so the automatic tooltip appears once for this key; taps
        // on the card still open it through the click listener below.
        DaysPrompt.doNotShowAgain("SHARED_PAYMENT_TOOLTIP_KEY");
      }

      notification.setOnClickListener(view -> {
        BaseActivity.googleAnalyticsEvent("PAYMENT_FEATURE", "clicked-manually-on-tooltip");
        showTooltip(context, layout, notification);
      });
    }
  }
}
