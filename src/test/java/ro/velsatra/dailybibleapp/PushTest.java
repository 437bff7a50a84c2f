/*
 * Robolectric tests that feed data bundles to the app's FirebaseMessagingService, wrapped in
 * RemoteMessage the way the messaging library delivers them. They check the results: saved
 * NotificationDetail banners in the detail pager, posted notifications, storage requests for quote
 * updates, and topic subscription on a new token. A message with a body becomes a saved banner
 * rather than a posted notification. Its shownAllowed count limits how many detail openings show
 * the banner. Each test ends with TestSupport.newProcess.
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.fcm.FirebaseMessagingService;
import ro.velsatra.dailybibleapp.objects.NotificationDetail;
import ro.velsatra.dailybibleapp.objects.NotificationDetailList;
import ro.velsatra.dailybibleapp.ui.activity.ItemDetailActivity;

/**
 * Push messages reach the app's FirebaseMessagingService as the messaging library hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = BibleApplication.getContext();

    @After
    public void tearDown() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * Arguments are read in pairs: each key at an even index is followed by its value. Each call
     * creates a new service instance and delivers one message.
     */
    private static void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private int posted() {
        // The number of notifications the shadow NotificationManager holds as posted.
        return shadowOf(context.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void messageBecomesASavedBannerInTheDetailPagerWhoseOkOpensTheLink() {
        // The second message repeats the first one's body without a link. Only one banner is
        // saved, and after NotificationDetailList.restore it still has the first message's link.
        // Nothing is posted.
        receive("body", "Rugăciune de seară", "yes", "Citește", "link", "https://app-site.example/seara", "shownAllowed", "2");
        receive("body", "Rugăciune de seară", "yes", "Citește");
        assertEquals(1, BibleApplication.getConfig().getNotifications().size());
        NotificationDetailList.restore(context);
        NotificationDetail saved = BibleApplication.getConfig().getNotifications().get(0);
        assertEquals("https://app-site.example/seara", saved.getLink());
        assertEquals(0, posted());

        ItemDetailActivity detail = TestSupport.openDetail();
        // The banner's view id is the saved detail's unique id. Its yes button starts an intent
        // whose data is the saved link.
        View banner = detail.findViewById(saved.getUniqueId());
        assertNotNull(banner);
        banner.findViewById(R.id.yesButton).performClick();
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals("https://app-site.example/seara", link.getDataString());
    }

    @Test
    public void shownAllowedCountsDownToNoBanner() {
        // With shownAllowed set to 1, the first opening of the detail screen shows the banner and
        // the second does not.
        receive("body", "O singură dată", "yes", "Da", "shownAllowed", "1");
        int id = BibleApplication.getConfig().getNotifications().get(0).getUniqueId();
        assertNotNull(TestSupport.openDetail().findViewById(id));
        assertNull(TestSupport.openDetail().findViewById(id));
    }

    @Test
    public void showAsNotificationIsPostedOnce() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A notification-style payload (gcm.n keys) with showAsNotification set to true is posted
        // once. After cancelAll, a plain banner message posts nothing.
        receive("gcm.n.e", "1", "gcm.n.body", "Citatul special", "showAsNotification", "true");
        assertEquals(1, posted());
        context.getSystemService(NotificationManager.class).cancelAll();
        receive("body", "Alt mesaj", "yes", "Da");
        assertEquals(0, posted());
    }

    @Test
    public void quotesUpdateStartsTheDownload() {
        int before = FirebaseStorage.getInstance().getRequestedPaths().size();
        // The quotesUpdate key must make the app request at least one more storage path. That
        // request happens after the call returns, so the test polls.
        receive("quotesUpdate", "1");
        TestSupport.waitFor(() -> FirebaseStorage.getInstance().getRequestedPaths().size() > before);
    }

    @Test
    public void newTokenSubscribesToTheTopic() {
        // A new token must queue a subscription to the allDevicesAndroidV252 topic in the
        // messaging library's preferences.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("token");
        TestSupport.waitFor(() -> context.getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "").contains("allDevicesAndroidV252"));
    }
}
