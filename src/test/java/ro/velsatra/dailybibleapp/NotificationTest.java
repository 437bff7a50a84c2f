/*
 * Robolectric tests that drive the daily reminder and check what comes out in posted
 * notifications, BootReceiver preferences, toasts and started intents. The reminder is driven
 * through the android-job request tagged "Daily", through StartTask.doNotification, and through
 * the boot and time-change broadcasts. Two list-screen banners are also checked: the one that
 * opens the reminder-hour dialog and the one that asks for notification permission or opens the
 * blocked channel's settings. Scheduling, posting and toasts may land after the call that triggers
 * them returns, so the tests poll with TestSupport.waitFor. TestSupport.newProcess in tearDown
 * resets the state between tests.
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import android.os.SystemClock;
import org.robolectric.shadows.ShadowToast;

import com.afollestad.materialdialogs.MaterialDialog;

import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.task.BootReceiver;
import ro.velsatra.dailybibleapp.task.StartTask;
import ro.velsatra.dailybibleapp.ui.activity.ItemDetailActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.activity.SettingsActivity;
import ro.velsatra.dailybibleapp.ui.fragments.ItemListFragment;
import ro.velsatra.dailybibleapp.utils.NotificationUtils;

/**
 * The daily notification, boot and clock changes, the change-hour banner and the notification
 * permission.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000). The job extras hold the reminder time
     * as milliseconds from midnight, so 08:00 is 8 × HOUR = 28,800,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Context context = BibleApplication.getContext();
    /**
     * Read only through its Robolectric shadow, which records every notification the app posts.
     */
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    @After
    public void tearDown() throws Exception {
        // Resets the state between tests so that job requests, preferences, permission grants and
        // posted notifications from one test cannot satisfy another test's assertions.
        TestSupport.newProcess();
    }

    private List<Notification> posted() {
        // Returns the notifications currently posted. A second post that replaces the first still
        // counts as one, as the sound test relies on.
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Saves the bundled quotes as downloaded ones, so that the quotes load on the calling thread.
     */
    private void saveQuotes() throws Exception {
        // Reads the bundled JSON asset as UTF-8 and stores it as if it had been downloaded.
        try (InputStream in = context.getAssets().open("convertcsv.json")) {
            AppSettings.saveQuotesToPref(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void grantNotifications() {
        // Grants POST_NOTIFICATIONS on the shadow application. Without it, doNotification posts
        // nothing, as the first check of the permission test shows.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void dailyJobPostsTheNewestQuoteAndItsTapOpensIt() throws Exception {
        // Sets Robolectric's SystemClock to the real wall-clock time before the scheduled request
        // is read.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        grantNotifications();
        // The app schedules its Daily request by itself at startup. The test waits until exactly
        // one exists.
        TestSupport.waitFor(() -> JobManager.instance().getAllJobRequestsForTag("Daily").size() == 1);
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("Daily").iterator().next();
        // With the default hour the window runs from 08:00 to 08:05: start 28,800,000 ms, end
        // 28,800,000 + 300,000 = 29,100,000 ms.
        assertEquals(8 * HOUR, request.getExtras().getLong("EXTRA_START_MS", -1));
        assertEquals(8 * HOUR + 5 * 60 * 1000L, request.getExtras().getLong("EXTRA_END_MS", -1));

        // android-job's own execution path for the pending request
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("DailyTest"), request.getJobId());
        // Runs the pending request through android-job's own execution path. The notification
        // appears later, so the test polls for it.
        common.executeJobRequest(common.getPendingRequest(true, true), null);
        TestSupport.waitFor(() -> posted().size() == 1);

        // The newest quote is the first entry of the list. The notification's text and its tap
        // extras must both come from it.
        Links newest = BibleApplication.getConfig().getAllItemsList().get(0);
        Notification notification = posted().get(0);
        assertEquals(NotificationUtils.getNotificationChannelId(), notification.getChannelId());
        assertEquals(newest.getNameRegex(), notification.extras.getString(Notification.EXTRA_TEXT));
        // After a post, BootReceiver has recorded a last-notified date.
        assertNotNull(BootReceiver.getDate(context));

        // The intent behind the notification's tap carries the quote's date. Launching the list
        // screen with that intent must immediately start the detail screen at position 0.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(newest.getDate(), tap.getStringExtra(ItemListFragment.OPEN_QUOTE_DATE_KEY));
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, tap).setup().get();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("item_id", -1));
    }

    @Test
    public void notificationNeedsPermissionAndEnabledAndFollowsSound() throws Exception {
        // Bundled quotes are saved first so that doNotification has a quote to show without
        // waiting for a load.
        saveQuotes();
        // doNotification posts only when all gates pass: the permission is granted, then
        // notifications are enabled. The sound flag then decides the group.
        StartTask.doNotification(context);
        assertEquals("not permitted", 0, posted().size());

        grantNotifications();
        BibleApplication.getConfig().setNotificationEnabled(false);
        StartTask.doNotification(context);
        assertEquals("disabled", 0, posted().size());

        BibleApplication.getConfig().setNotificationEnabled(true);
        BibleApplication.getConfig().setNotificationWithSound(false);
        StartTask.doNotification(context);
        assertEquals(1, posted().size());
        // A silent notification is posted in the "silent" group. With sound on it is in another
        // group, and it replaces the silent one, so the count stays 1.
        assertEquals("silent", posted().get(0).getGroup());

        BibleApplication.getConfig().setNotificationWithSound(true);
        StartTask.doNotification(context);
        assertEquals(1, posted().size());
        assertNotEquals("silent", posted().get(0).getGroup());
    }

    /**
     * Builds a fixed calendar day at the given hour in the default time zone. clear() zeroes
     * minutes, seconds and milliseconds, so the values can be compared exactly with what
     * BootReceiver stores.
     */
    private static long wednesday(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, 16, hour, 0);
        return calendar.getTimeInMillis();
    }

    private void lastNotifiedAt(long millis) {
        // Writes the last-notified time into BootReceiver's preferences file, under the key its
        // boot check reads. commit() writes it before the broadcast is sent.
        context.getSharedPreferences("BootReceiver", 0).edit().putLong("BootReceiverSHARED_TODAY_NOTIF_KEY", millis).commit();
    }

    private long lastNotified() {
        // Yields 0 when nothing has been stored.
        return context.getSharedPreferences("BootReceiver", 0).getLong("BootReceiverSHARED_TODAY_NOTIF_KEY", 0);
    }

    private void boot() {
        // Clears the toast count so that a toast from an earlier boot cannot end the wait below.
        ShadowToast.reset();
        // The explicit package limits the broadcast to this app's receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The receiver always reschedules and toasts the 08:00 default hour, whether or not it
        // notifies, so the toast marks the end of its work.
        assertEquals("rescheduled", "Vei primi citatul zilnic la ora 08:00", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootNotifiesOnlyPastTheHourAndOnALaterDay() throws Exception {
        saveQuotes();
        grantNotifications();
        // 10:00 on the day before the test day (10:00 minus 24 hours), which is a day that is
        // always earlier than the test day.
        long tuesday = wednesday(10) - 24 * HOUR;

        // Case 1: at 07:00, before the 08:00 hour, nothing is posted and the stored time stays on
        // the previous day.
        SystemClock.setCurrentTimeMillis(wednesday(7));
        lastNotifiedAt(tuesday);
        boot();
        assertEquals("before 08:00", tuesday, lastNotified());

        // Case 2: at 10:00, with a notification already at 06:00 the same day, the stored 06:00 is
        // left as it was.
        SystemClock.setCurrentTimeMillis(wednesday(10));
        lastNotifiedAt(wednesday(6));
        boot();
        assertEquals("already notified today", wednesday(6), lastNotified());

        // Case 3: at 10:00, with the last notification on the previous day, one notification is
        // posted and the stored time becomes the current 10:00.
        lastNotifiedAt(tuesday);
        boot();
        assertEquals(1, posted().size());
        assertEquals(wednesday(10), lastNotified());
    }

    @Test
    public void timeChangeReschedulesAtTheSetHour() {
        TestSupport.waitFor(() -> JobManager.instance().getAllJobRequestsForTag("Daily").size() == 1);
        // The hour changes to 9 and then a time-change broadcast arrives. The request must move to
        // 9 × HOUR = 32,400,000 ms, and only one Daily request may remain, so the old one is
        // replaced rather than added to.
        BibleApplication.getConfig().setDailyNotificationHour(9);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(context.getPackageName()));
        TestSupport.waitFor(() -> JobManager.instance().getAllJobRequestsForTag("Daily").stream()
                .anyMatch(r -> r.getExtras().getLong("EXTRA_START_MS", -1) == 9 * HOUR));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("Daily").size());
    }

    @Test
    public void changeHourBannerOpensSettingsWithTheReminderDialog() {
        ItemListActivity activity = TestSupport.startList();
        // The yes button inside the view with id 105 starts SettingsActivity. Building
        // SettingsActivity from that intent must open the reminder dialog at once, which is
        // identified by its title.
        activity.findViewById(105).findViewById(R.id.yesButton).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        MaterialDialog reminder = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.textDailyExpenseReminder), reminder.getTitleView().getText().toString());
    }

    @Test
    public void changeHourBannerShowsOnTenLaunchesOnly() {
        // The view with id 105 is present on each of ten fresh launches. Each launch is taken
        // through destroy before the next one starts. The eleventh launch no longer shows it.
        for (int launch = 1; launch <= 10; launch++) {
            ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
            assertNotNull("launch " + launch, controller.get().findViewById(105));
            controller.pause().stop().destroy();
        }
        assertNull(Robolectric.buildActivity(ItemListActivity.class).setup().get().findViewById(105));
    }

    @Test
    public void permissionAskedAfterTheFirstAboutAndItsBannerGoesWhenGranted() {
        // Without the permission, the view with id 107 shows the permission request text.
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        TextView title = activity.findViewById(107).findViewById(R.id.notificationDetailTitle);
        assertEquals(context.getString(R.string.textNotificationPermission), title.getText().toString());

        // Dismissing the dialog shown at launch leads to the permission request. The
        // single-element array lets the polling lambda keep the request it found.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        TestSupport.waitFor(() -> (request[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        String[] asked = request[0].intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);

        grantNotifications();
        // The grant is fed back with the request's own code and permission names. The view with id
        // 107 must then disappear, and the success toast must show.
        activity.onRequestPermissionsResult(request[0].requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> activity.findViewById(107) == null);
        assertEquals(context.getString(R.string.textNotificationPermissionSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedChannelBannerOpensTheChannelSettings() {
        grantNotifications();
        // A channel created with IMPORTANCE_NONE is blocked even though the permission is granted.
        // The banner then shows the manual text, and its yes button opens that channel's system
        // settings.
        manager.createNotificationChannel(new NotificationChannel(NotificationUtils.getNotificationChannelId(), "x", NotificationManager.IMPORTANCE_NONE));
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        TextView title = activity.findViewById(107).findViewById(R.id.notificationDetailTitle);
        assertEquals(context.getString(R.string.textNotificationPermissionManually), title.getText().toString());

        activity.findViewById(107).findViewById(R.id.yesButton).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(NotificationUtils.getNotificationChannelId(), settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
