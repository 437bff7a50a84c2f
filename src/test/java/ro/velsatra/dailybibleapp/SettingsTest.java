/*
 * Robolectric tests of the settings screen, opened the way a user reaches it: the list screen's
 * menu item starts SettingsActivity. Each test clicks a preference found by its key string and
 * checks the result in AppSettings and PreferenceUtils, in the Daily job request, in the dialogs
 * shown, or in the next started intent. openSettings must run before find or click, because it
 * sets the activity field they use. Each test ends with TestSupport.newProcess.
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.activity.SettingsActivity;
import ro.velsatra.dailybibleapp.utils.PreferenceUtils;

/**
 * The settings screen, opened from the list screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppSettings config = BibleApplication.getConfig();
    /**
     * Set by each openSettings call, and used by find and click to resolve keys and read started
     * intents.
     */
    private SettingsActivity activity;

    @After
    public void tearDown() throws Exception {
        TestSupport.newProcess();
    }

    private PreferenceFragmentCompat openSettings() {
        ItemListActivity list = TestSupport.startList();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment hosted in FragmentContainer, whose entries the tests find by
        // key.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    private Preference find(PreferenceFragmentCompat settings, int key) {
        // Preference keys are string resources, resolved through the current activity.
        return settings.findPreference(activity.getString(key));
    }

    private Intent click(PreferenceFragmentCompat settings, int key) {
        find(settings, key).performClick();
        // Runs main-looper work for one second so that starts posted by the click happen before
        // the next started activity is read. The result is null when the entry started nothing.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationsCheckboxSavesAndDimsItsEntries() {
        PreferenceFragmentCompat settings = openSettings();
        // Unticking notifications clears the flag in both AppSettings and PreferenceUtils, and
        // disables the daily-time, sound and problem entries. Ticking again re-enables them. The
        // sound entry then turns sound off.
        find(settings, R.string.prefEnableNotifications).performClick();
        assertFalse(config.isNotificationEnabled());
        assertFalse(PreferenceUtils.isNotificationEnabled(activity));
        assertFalse(find(settings, R.string.prefNotificationsDaily).isEnabled());
        assertFalse(find(settings, R.string.prefNotificationSound).isEnabled());
        assertFalse(find(settings, R.string.prefNotificationProblem).isEnabled());

        find(settings, R.string.prefEnableNotifications).performClick();
        assertTrue(find(settings, R.string.prefNotificationsDaily).isEnabled());
        find(settings, R.string.prefNotificationSound).performClick();
        assertFalse(PreferenceUtils.isNotificationWithSound(activity));
    }

    private MaterialDialog pickTime(PreferenceFragmentCompat settings, int hour, int minute) {
        // Opens the reminder dialog. An ACTION_UP touch on its field opens the time picker
        // fragment tagged FRAG_TAG_TIME_PICKER.
        find(settings, R.string.prefNotificationsDaily).performClick();
        MaterialDialog reminder = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText field = reminder.getCustomView().findViewById(R.id.editDate);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("FRAG_TAG_TIME_PICKER");
        TimePickerDialog clock = (TimePickerDialog) picker.getDialog();
        clock.updateTime(hour, minute);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The field shows the hour unpadded and the minute padded to two digits: 9 and 5 give
        // "Ora: 9:05".
        assertEquals("Ora: " + hour + ":" + String.format("%02d", minute), field.getText().toString());
        return reminder;
    }

    @Test
    public void reminderTimeIsSavedRescheduledAndShownWhileCancelChangesNothing() {
        PreferenceFragmentCompat settings = openSettings();
        // Confirming 9:05 saves it in both stores, updates the summary and the toast, and moves
        // the Daily request to (9 × 60 + 5) × 60,000 = 32,700,000 ms.
        pickTime(settings, 9, 5).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(9, PreferenceUtils.getDailyNotificationHour(activity));
        assertEquals(5, config.getDailyNotificationMinute());
        assertEquals("Notificarea zilnică la ora 9:05", find(settings, R.string.prefNotificationsDaily).getSummary().toString());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.textHourSuccessfullyChanged)));
        TestSupport.waitFor(() -> JobManager.instance().getAllJobRequestsForTag("Daily").stream()
                .anyMatch(r -> r.getExtras().getLong("EXTRA_START_MS", -1) == (9 * 60 + 5) * 60 * 1000L));

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Picking 20:30 and pressing cancel leaves 9:05 saved.
        pickTime(settings, 20, 30).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(9, config.getDailyNotificationHour());
        assertEquals(5, PreferenceUtils.getDailyNotificationMinute(activity));
    }

    @Test
    public void paidEntryShowsOnlyForPaidUsersWithTheirPlan() {
        // For a user who has not paid, the subscription entry is hidden.
        assertFalse(find(openSettings(), R.string.prefPaid).isVisible());
        TestSupport.buyMonthly();
        // The plan label is looked up by paid type as the index, e.g. type 4 gives "Abonament: un
        // an". Type 1 comes first and is not set again, because it is the type buyMonthly leaves.
        String[] plans = {"???", "lunar", "anual", "gratuit", "un an"};
        for (int type : new int[]{1, 0, 2, 3, 4}) {
            if (type != 1)
                config.setPaidUserType(type);
            assertEquals("Abonament: " + plans[type], find(openSettings(), R.string.prefPaid).getTitle().toString());
        }
    }

    @Test
    public void paidEntryOpensTheStoreSubscriptionsOrToastsForTheFreeApp() {
        TestSupport.buyMonthly();
        // For type 2 the entry opens the store's subscriptions page for the yearly product and
        // finishes the settings screen. For type 3 it only shows a toast.
        config.setPaidUserType(2);
        Intent store = click(openSettings(), R.string.prefPaid);
        assertEquals("http://play.google.com/store/account/subscriptions?package=ro.velsatra.dailybibleapp&sku=billing_yearly_199", store.getDataString());
        assertTrue(activity.isFinishing());

        config.setPaidUserType(3);
        click(openSettings(), R.string.prefPaid);
        assertEquals(activity.getString(R.string.textSettingsVIPToast), ShadowToast.getTextOfLatestToast());
    }

    private String dialogTitle() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void everyOtherEntryOpensItsDialogOrPage() {
        PreferenceFragmentCompat settings = openSettings();
        // Entries that link elsewhere are checked by the intent they start. The dialog entries are
        // checked by the title of the latest dialog.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, click(settings, R.string.prefNotificationProblem).getAction());
        assertEquals("https://app-site.example/facebook", click(settings, R.string.prefFollowFacebook).getDataString());
        assertEquals("https://app-site.example/instagram", click(settings, R.string.prefFollowInstagram).getDataString());
        assertEquals("market://details?id=ro.velsatra.dailybibleapp", click(settings, R.string.prefRateUs).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, click(settings, R.string.prefShareApp).getAction());
        click(settings, R.string.prefTermsAndConditions);
        assertEquals(activity.getString(R.string.textTermsAndConditions), dialogTitle());
        click(settings, R.string.prefPrivacyPolicy);
        assertEquals(activity.getString(R.string.textPrivacyPolicy), dialogTitle());
        click(settings, R.string.prefFeedback);
        assertEquals(activity.getString(R.string.textFeedback), dialogTitle());
        click(settings, R.string.prefAbout);
        assertTrue(dialogTitle().startsWith(activity.getString(R.string.textAbout)));
        assertEquals("Vizitează https://app-site.example", find(settings, R.string.prefAbout).getSummary().toString());
        click(settings, R.string.prefNewsletterSubscribe);
        // The newsletter dialog contains the already-subscribed text view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.emailAlreadySubscribedText) != null);
    }
}
