/*
 * Central entry point for the daily notification: registering the job creator, scheduling the
 * daily job, and showing the notification. The configured hour and minute come from
 * BibleApplication's config. They drive both the job window in Daily and the boot catch-up check
 * in BootReceiver. doNotification both builds the quote notification and records the day as
 * notified, which is what stops BootReceiver from showing it again the same day.
 */
package ro.velsatra.dailybibleapp.task;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.task.job.Daily;
import ro.velsatra.dailybibleapp.utils.NotificationUtils;
import ro.velsatra.dailybibleapp.utils.SharedPrefUtils;
import ro.velsatra.dailybibleapp.utils.Utils;

public class StartTask {

    /**
     * The day is recorded right after the link load is requested, not inside the callback, so it
     * is marked as notified whether or not the quote arrives.
     */
    public static void doNotification(final Context ctx) {
        BibleApplication.getConfig().loadLinks(new AppSettings.LoadLinksInterface() {
            @Override
            public void loadComplete(String quote, String date) {
                NotificationUtils.generateNotificationWithQuote(ctx, quote, date);
            }
        });

        // save that today was notified
        BootReceiver.putCurrentDate(ctx);
    }

    public static int getHour(Context context) {
        return BibleApplication.getConfig().getDailyNotificationHour();
    }

    /**
     * Zero-pads both parts to two digits, for example hour 7 and minute 5 become "07:05".
     */
    public static String getHourMinute(Context context) {
        int hour = getHour(context);
        int minute = getMinute(context);
        return (hour < 10 ? "0" + hour : String.valueOf(hour)) + ":" + (minute < 10 ? "0" + minute : String.valueOf(minute));
    }

    /**
     * Builds today's date at the configured hour:minute in the default time zone and returns it as
     * epoch millis. Returns null for a null context or if anything throws.
     */
    public static Long getHourMinuteAsMillis(Context context) {
        if (context == null)
            return null;
        Long result = null;
        try {
            // get hour/minute
            int hour = getHour(context);
            int minute = getMinute(context);
            // get millis of today, at the 'hour:minute'
            TimeZone tz = TimeZone.getDefault();
            Calendar cal = new GregorianCalendar(tz);
            // Calendar months start at 0, hence the -1 on the current month.
            cal.set(Utils.getCurrentYear(), Utils.getCurrentMonth() - 1, Utils.getCurrentDay(), hour, minute);
            result = cal.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getMinute(Context context) {
        return BibleApplication.getConfig().getDailyNotificationMinute();
    }

    /**
     * The job creator must be registered before any scheduling so the job manager can build the
     * "Daily" job. The preference flag makes the first scheduling and its toast happen only on the
     * first run.
     */
    public static void init(Context context) {
        Daily.init(context);

        // first run, schedule notification
        boolean firstRun = SharedPrefUtils.getBoolean("FIRST_RUN_INIT_KEY", false);
        if (!firstRun) {
            startScheduling();
            SharedPrefUtils.saveBoolean("FIRST_RUN_INIT_KEY", true);
        }
    }

    /**
     * Uses the application context instead of a caller's. Scheduling runs on a separate thread,
     * while the toast with the configured time is shown on the calling thread.
     */
    public static void startScheduling() {
        final Context context = BibleApplication.getContext();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Daily.schedulePeriodic(context);
            }
        });
        thread.start();
        Utils.toastShow(context, context.getString(R.string.textNotificationAt, StartTask.getHourMinute(context)));
    }
}
