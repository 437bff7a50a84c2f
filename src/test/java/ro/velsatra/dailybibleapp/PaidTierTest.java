/*
 * Robolectric tests of the subscription offer in the detail pager, whose view with id 1078 holds a
 * yearly and a monthly button. BillingConnector's report methods feed fetched prices and purchases
 * back to the app. The tests then read the button texts, the tooltip popup and the paid type and
 * paid flag in AppSettings. Choosing a plan sets the paid type, but only a reported purchase makes
 * isPaidUser true. Each test starts from TestSupport.makeLimitedUser and ends with
 * TestSupport.newProcess.
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.models.ProductInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.ui.activity.ItemDetailActivity;

/**
 * The paid tier in the detail pager, through the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidTierTest {
    private final AppSettings config = BibleApplication.getConfig();

    @After
    public void tearDown() throws Exception {
        TestSupport.newProcess();
    }

    private static View paymentBanner() {
        // Opens the detail screen and polls until the view with id 1078 is attached, because it is
        // added after the screen starts.
        ItemDetailActivity detail = TestSupport.openDetail();
        TestSupport.waitFor(() -> detail.findViewById(1078) != null);
        return detail.findViewById(1078);
    }

    private static String button(View banner, int id) {
        return ((Button) banner.findViewById(id)).getText().toString();
    }

    private static PopupWindow tooltip() {
        // The newest popup window shown anywhere in the application, which the tests use to read
        // the tooltip.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void limitedUserGetsThePaymentBannerWithItsTooltipAndStaysUnpaid() {
        TestSupport.makeLimitedUser();
        View banner = paymentBanner();
        // With no prices fetched, both buttons keep their built-in texts.
        assertEquals("228 99lei un AN♥\uFE0F", button(banner, R.id.yesButton));
        assertEquals("lunar", button(banner, R.id.noButton));

        // The tooltip appears without a tap. Tapping the banner after dismissing it must show a
        // new popup instance.
        TestSupport.waitFor(() -> tooltip() != null && tooltip().isShowing());
        PopupWindow shownByItself = tooltip();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.textPaidInformation),
                ((TextView) shownByItself.getContentView()).getText().toString());
        shownByItself.dismiss();
        banner.performClick();
        assertNotSame(shownByItself, tooltip());
        assertTrue(tooltip().isShowing());

        banner.findViewById(R.id.yesButton).performClick();
        TestSupport.waitFor(() -> true);
        // Choosing the yearly button records paid type 4, but the user stays unpaid because no
        // purchase was reported.
        assertEquals(4, config.getPaidUserType());
        assertFalse(config.isPaidUser());

        // the tooltip shows by itself only once
        tooltip().dismiss();
        // The detail screen is opened again and settled. No new tooltip appears without a tap.
        paymentBanner();
        TestSupport.settle();
        assertFalse(tooltip().isShowing());
    }

    @Test
    public void fetchedPricesShowAndAPurchaseMakesThePaidUser() {
        TestSupport.makeLimitedUser();
        paymentBanner();
        // A price reported in RON is not stored: the monthly price stays null and the built-in
        // texts remain.
        BillingConnector.reportProductsFetched(Arrays.asList(new ProductInfo("billing_monthly_19", "19 lei", "RON")));
        assertNull("RON keeps the built-in texts", config.getMonthlyPrice());
        // EUR prices for both products replace both button texts, each followed by its own suffix.
        BillingConnector.reportProductsFetched(Arrays.asList(new ProductInfo("billing_monthly_19", "4,99 €", "EUR"),
                new ProductInfo("billing_yearly_99_one_year", "49,99 €", "EUR")));

        View banner = paymentBanner();
        assertEquals("4,99 € lunar\uD83D\uDE42", button(banner, R.id.noButton));
        assertEquals("49,99 € un AN♥\uFE0F", button(banner, R.id.yesButton));
        banner.findViewById(R.id.noButton).performClick();
        // The monthly button records paid type 1. The reported monthly purchase then makes the
        // user paid and shows the success toast.
        assertEquals(1, config.getPaidUserType());

        BillingConnector.reportPurchase("billing_monthly_19");
        assertTrue(config.isPaidUser());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.textPaymentSuccessfully), ShadowToast.getTextOfLatestToast());
    }
}
