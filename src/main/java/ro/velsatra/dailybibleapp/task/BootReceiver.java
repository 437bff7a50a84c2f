/*
 * Handles the device-boot broadcast and keeps the "last notified day" record that the daily
 * notification relies on. On boot it reschedules the daily job through StartTask, then reads the
 * stored timestamp. If today's configured notification time has already passed and nothing was
 * shown yet today, it shows the notification at once. StartTask.doNotification writes the
 * timestamp through putCurrentDate, so each notification marks its day as done.
 */
package ro.velsatra.dailybibleapp.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;

import ro.velsatra.dailybibleapp.application.BibleApplication;

/*
 * When the phone is rebooted, this is called
 */
public class BootReceiver extends BroadcastReceiver
{
    /**
     * Preference key under which the millisecond timestamp of the last notification is stored.
     */
    private static final String SHARED_TODAY_NOTIF_KEY = "BootReceiverSHARED_TODAY_NOTIF_KEY";
    private static final String PREFERENCES_NAME = "BootReceiver";

    public static Time getCurrentTime() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        return now;
    }

    /**
     * Returns null when there is no context, no preferences, or no stored timestamp, since the
     * default 0 means nothing was ever saved.
     */
    public static Time getDate(Context context) {
        if (context == null)
            return null;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return null;
        long value = prefs.getLong(SHARED_TODAY_NOTIF_KEY, 0);
        if (value == 0)
            return null;
        Time t = new Time(Time.getCurrentTimezone());
        t.set(value);
        return t;
    }

    /**
     * Saves the current moment as the last notification time. commit writes synchronously, so a
     * later getDate call in the same process sees the new value.
     */
    public static void putCurrentDate(Context context) {
        if (context == null)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putLong(SHARED_TODAY_NOTIF_KEY, getCurrentTime().toMillis(true));
            editor.commit();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Rescheduling runs first and does not depend on the saved date, so the job is restored
        // even on a device that never showed a notification.
        StartTask.startScheduling();
        Time lastSaved = getDate(context);
        if (lastSaved != null)
        {
            Time now = getCurrentTime();
            int hour = BibleApplication.getConfig().getDailyNotificationHour();
            int minute = BibleApplication.getConfig().getDailyNotificationMinute();
            // Strictly after the configured minute: with 8:30 configured, 8:30 gives false and
            // 8:31 or 9:00 gives true.
            boolean pastNotificationTime = (now.hour > hour) || ((now.hour == hour) && (now.minute > minute));
            // Compares calendar days, so a later day of any week or year counts.
            if (pastNotificationTime && (now.year > lastSaved.year || (now.year == lastSaved.year && now.yearDay > lastSaved.yearDay))) {
                // Example: 8:30 configured, now 9:00 on year-day 120, last saved on year-day 119,
                // so the notification missed while the phone was off is shown now.
                StartTask.doNotification(context);
            }
        }
    }
}
