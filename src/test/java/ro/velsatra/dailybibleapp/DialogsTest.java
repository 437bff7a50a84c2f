/*
 * Drives the feedback, newsletter and rate dialogs through the real activities under Robolectric.
 * Launch counts and first-launch times are written straight into each feature's preferences file
 * before an activity is built, so one launch shows whether a dialog or banner appears at that
 * point. Dialogs are read from ShadowDialog and their buttons are clicked. Banners are found on
 * the detail screen by the view ids 100 (rate) and 101 (newsletter), and every test ends with
 * TestSupport.newProcess().
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.ui.activity.ItemDetailActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.activity.SettingsActivity;
import ro.velsatra.dailybibleapp.ui.dialog.NewsletterDialog;
import ro.velsatra.dailybibleapp.utils.Utils;

/**
 * The feedback, newsletter and rate dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Preference file names for the newsletter and rate counters; counted() also uses them as the
     * prefix of each key.
     */
    private static final String NEWSLETTER = "ro.velsatra.dailybibleapp.ui.widget.NewsletterDialogCITATEDINBIBLIE";
    private static final String RATER = "APP_RATER_ITEMCITATEDINBIBLIE";
    private final Context context = BibleApplication.getContext();

    @After
    public void tearDown() throws Exception {
        TestSupport.newProcess();
    }

    private static MaterialDialog latest() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Stores the launches made so far and a first launch daysAgo days back. For example,
     * counted(NEWSLETTER, 3, 6) stores 3 launches and a time 6 × 86,400,000 ms ago, so the next
     * launch is the fourth.
     */
    private void counted(String prefs, long launches, long daysAgo) {
        context.getSharedPreferences(prefs, 0).edit()
                .putLong(prefs + "SHARED_LAUNCHCOUNT_KEY", launches)
                .putLong(prefs + "SHARED_DATEFIRSTLAUNCH_KEY", System.currentTimeMillis() - daysAgo * DAY)
                .commit();
    }

    @Test
    public void feedbackNeedsAMessageThenMailsItWithTheDeviceDetails() {
        ItemListActivity activity = TestSupport.startList();
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        MaterialDialog feedback = latest();
        // Sending with an empty message keeps the dialog open and marks the field as required.
        feedback.getActionButton(DialogAction.POSITIVE).performClick();
        EditText message = feedback.getCustomView().findViewById(R.id.editMessage);
        assertEquals(context.getString(R.string.error_field_required), message.getError().toString());
        assertTrue(feedback.isShowing());

        message.setText("Aplicație frumoasă");
        feedback.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(feedback.isShowing());
        // The mail intent is wrapped in a chooser, so it is taken from the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(context.getString(R.string.FEEDBACK_TITLE), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the user's message followed directly by the device details block.
        assertEquals("Aplicație frumoasă" + Utils.feedbackComposer(context), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A later launch: the About dialog was seen on the first.
     */
    private void launchAfterTheFirst() {
        // Marks the About dialog as seen so it is not the latest dialog after the launch.
        context.getSharedPreferences("ABOUT_DIALOG", 0).edit().putBoolean("ABOUT_DIALOGSHARED_DONTSHOWAGAIN_KEY", true).commit();
        Robolectric.buildActivity(ItemListActivity.class).setup();
    }

    private boolean newsletterOfferedOnLaunch() {
        // Cleared first so a dialog left over from an earlier launch is not taken for this one.
        ShadowDialog.reset();
        launchAfterTheFirst();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newsletter dialog is recognised by its already-subscribed text view.
        return dialog != null && dialog.findViewById(R.id.emailAlreadySubscribedText) != null;
    }

    @Test
    public void newsletterIsOfferedFromTheFifthLaunchAfterFiveDaysWhenOnline() {
        counted(NEWSLETTER, 3, 6);
        assertFalse("4th launch", newsletterOfferedOnLaunch());
        counted(NEWSLETTER, 4, 4);
        assertFalse("4 days", newsletterOfferedOnLaunch());
        counted(NEWSLETTER, 4, 6);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Saves the active network and then removes it to make the device offline; the network is
        // restored before the last launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse("offline", newsletterOfferedOnLaunch());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Written again so the last launch starts from the same 4 launches and 6 days as the
        // offline one, whatever that launch stored.
        counted(NEWSLETTER, 4, 6);
        assertTrue(newsletterOfferedOnLaunch());
    }

    @Test
    public void newsletterChecksTheEmailSubscribesOnceAndStopsTheOffers() {
        counted(NEWSLETTER, 4, 6);
        launchAfterTheFirst();
        MaterialDialog offer = latest();
        assertEquals(context.getString(R.string.textDontShowAgain), offer.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // Declining with the negative button sets the do-not-show-again flag.
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(NewsletterDialog.isDoNotShowAgain(context));

        // declined on launch: the detail pager offers it as banner 101
        View banner = TestSupport.openDetail().findViewById(101);
        banner.findViewById(R.id.yesButton).performClick();
        MaterialDialog dialog = latest();
        EditText email = dialog.getCustomView().findViewById(R.id.editEmail);
        email.setText("");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(context.getString(R.string.error_field_required), email.getError().toString());
        email.setText("ana@");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(context.getString(R.string.error_email_not_valid), email.getError().toString());
        email.setText("Ana@Example.com");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Subscribing finishes asynchronously, so the test waits for the dialog to close before
        // reading the toast and the stored address.
        TestSupport.waitFor(() -> !dialog.isShowing());
        assertEquals(context.getString(R.string.textNewsletterSubscribedOK), ShadowToast.getTextOfLatestToast());
        // The mixed-case address typed above is stored lowercased.
        assertEquals("ana@example.com", NewsletterDialog.getSharedEmail(context));
        // Once the user is subscribed, the detail screen no longer shows the newsletter banner.
        assertNull(TestSupport.openDetail().findViewById(101));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        androidx.preference.PreferenceFragmentCompat fragment = (androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        androidx.preference.Preference entry = fragment.findPreference(context.getString(R.string.prefNewsletterSubscribe));
        // The settings entry shows the stored address in its summary. Opening it again shows the
        // already-subscribed text, and the positive button answers with the already-subscribed
        // toast.
        assertEquals("Deja abonat cu ana@example.com", entry.getSummary().toString());
        entry.performClick();
        MaterialDialog again = latest();
        assertEquals(View.VISIBLE, again.getCustomView().findViewById(R.id.emailAlreadySubscribedText).getVisibility());
        again.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> context.getString(R.string.textNewsletterSubscribedAlready).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rateBannerForPaidUsersOpensTheStoreAndStops() {
        TestSupport.buyMonthly();
        // With 2 launches stored, the next detail screen is the third launch, the first one that
        // shows the rate banner to a paid user.
        counted(RATER, 2, 6);
        ItemDetailActivity detail = TestSupport.openDetail();
        TestSupport.waitFor(() -> detail.findViewById(100) != null);
        detail.findViewById(100).findViewById(R.id.yesButton).performClick();
        MaterialDialog rate = latest();
        assertEquals(context.getString(R.string.textRateUsTitle), rate.getTitleView().getText().toString());
        rate.getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting opens the store listing for this app's package, and the next detail screen
        // shows no banner.
        assertEquals("market://details?id=ro.velsatra.dailybibleapp", shadowOf(detail).getNextStartedActivity().getDataString());

        ItemDetailActivity next = TestSupport.openDetail();
        TestSupport.settle();
        assertNull(next.findViewById(100));
    }

    @Test
    public void rateBannerNeedsAPaidUserAndThreeLaunchesAndItsNoAsksForFeedback() {
        // Without a purchase, the banner stays hidden even after enough launches.
        counted(RATER, 2, 6);
        ItemDetailActivity unpaid = TestSupport.openDetail();
        TestSupport.settle();
        assertNull("unpaid", unpaid.findViewById(100));

        TestSupport.buyMonthly();
        // One stored launch makes this open the second launch, which is too early. That open is
        // counted, so the next open is the third and shows the banner.
        counted(RATER, 1, 6);
        ItemDetailActivity second = TestSupport.openDetail();
        TestSupport.settle();
        assertNull("2nd launch", second.findViewById(100));

        ItemDetailActivity third = TestSupport.openDetail();
        TestSupport.waitFor(() -> third.findViewById(100) != null);
        third.findViewById(100).findViewById(R.id.noButton).performClick();
        // Answering no opens the feedback dialog, and the banner does not come back.
        assertEquals(context.getString(R.string.textFeedback), latest().getTitleView().getText().toString());
        ItemDetailActivity later = TestSupport.openDetail();
        TestSupport.settle();
        assertNull(later.findViewById(100));
    }
}
