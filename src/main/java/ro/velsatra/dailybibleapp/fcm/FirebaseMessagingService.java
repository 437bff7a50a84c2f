/*
 * Receives push messages and turns their text and data fields into a NotificationDetail. The entry
 * is added to the notification list held by the application config, unless an entry with the same
 * uniqueId is already there. It then posts a system notification for each entry that is flagged to
 * show as one and has not been shown yet. onMessageReceived only pulls the body and data out of
 * the message; executeMessages does the work and hands off to the static helpers. A non-empty
 * "quotesUpdate" data field also starts a quotes refresh. Each new token subscribes the device to
 * a broadcast topic.
 */
package ro.velsatra.dailybibleapp.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.NotificationDetail;
import ro.velsatra.dailybibleapp.objects.NotificationDetailList;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.utils.ListUtils;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.NotificationUtils;
import ro.velsatra.dailybibleapp.utils.QuotesUpdater;
import ro.velsatra.dailybibleapp.utils.SharedPrefUtils;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    /**
     * Duplicates are matched on uniqueId alone, which comes from the title hash, so a second
     * message with the same text is dropped even if its yes/no/link fields differ. Null entries
     * are skipped. The list is saved only when something was actually added.
     */
    private static void addNotification(final NotificationDetail notification) {
        if (notification == null) {
            return;
        }
        final ArrayList<NotificationDetail> notifications = BibleApplication.getConfig().getNotifications();
        boolean found = false;
        for (final NotificationDetail item : notifications) {
            if (item == null) {
                continue;
            }
            if (item.getUniqueId() == notification.getUniqueId()) {
                found = true;
                break;
            }
        }
        if (!found) {
            notifications.add(notification);
            NotificationDetailList.save(BibleApplication.getContext());
        }
    }

    /**
     * A null data map ends processing, even when the notification payload carried text.
     */
    private synchronized void executeMessages(String message, final Map<String, String> data) {
        LogService.log(TAG, "executeMessages");
        if (data == null) {
            return;
        }
        // Any non-empty value triggers the refresh. The stored flag is reset to false before
        // QuotesUpdater.getData() runs, so the refresh starts from an unchecked state.
        if (data.get("quotesUpdate") != null && !TextUtils.isEmpty(data.get("quotesUpdate"))) {
            SharedPrefUtils.saveBoolean("STORAGE_ALREADY_CHECKED", false);
            QuotesUpdater.getData();
        }

        // A body from the notification payload takes priority; the "body" data field is used only
        // when that is empty.
        if (TextUtils.isEmpty(message)) {
            if (data.get("body") != null) {
                message = data.get("body");
            }
        }
        // A data-only message with no "body" field creates no notification.
        if (!TextUtils.isEmpty(message)) {
            final NotificationDetail notification = new NotificationDetail(message);
            if (data.get("yes") != null) {
                notification.setYes(data.get("yes"));
            }
            if (data.get("no") != null) {
                notification.setNo(data.get("no"));
            }
            if (data.get("showAsNotification") != null) {
                notification.setShowAsNotification(data.get("showAsNotification"));
            }
            if (data.get("link") != null) {
                notification.setLink(data.get("link"));
            }
            // This value goes through Integer.valueOf, so a non-numeric string throws
            // NumberFormatException here.
            if (data.get("shownAllowed") != null) {
                notification.setShownAllowed(data.get("shownAllowed"));
            }
            // processNotifications runs even when the new entry was a duplicate, so any earlier
            // entries that are still unshown are posted too.
            addNotification(notification);
            FirebaseMessagingService.processNotifications();
        }
    }

    /**
     * Walks the whole shared list, not just the newest entry. Marking an item alreadyShown
     * persists it, so it is not posted again by later messages. AppSettings.updateData runs even
     * when the list is empty.
     */
    private static synchronized void processNotifications() {
        final Context context = BibleApplication.getContext();
        final ArrayList<NotificationDetail> notifications = BibleApplication.getConfig().getNotifications();
        if (!ListUtils.checkListEmpty(notifications)) {
            for (final NotificationDetail item : notifications) {
                if (item == null) {
                    continue;
                }
                if (item.isShowAsNotification()) {
                    if (!item.isAlreadyShown()) {
                        final String message = item.getTitle();
                        NotificationUtils.generateNotification(context, message, null, item.getLink());
                        BaseActivity.googleAnalyticsEvent("NotificationView", message, "showAsNotification");
                        // Each call to setAlreadyShown saves immediately: either the whole list,
                        // or just this entry when saveSharedOnly is set. That means one write per
                        // posted item.
                        item.setAlreadyShown(true);
                    }
                }
            }
        }
        AppSettings.updateData();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogService.log(TAG, "From: " + remoteMessage.getFrom());

        // Stays null for data-only messages; executeMessages then falls back to the data map.
        String message = null;
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogService.log(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            message = remoteMessage.getNotification().getBody();
        }

        final Map<String, String> data = remoteMessage.getData();
        LogService.log(TAG, data);

        this.executeMessages(message, data);
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        LogService.log(TAG, "Refreshed token: " + token);
        // for notifications to all devices
        FirebaseMessaging.getInstance().subscribeToTopic("allDevicesAndroidV252");
    }

}
