/*
 * Daily job that shows the quote notification once per day, within a five-minute window starting
 * at the configured time. init registers NotificationJobCreator with the job manager so that
 * "Daily" requests turn into instances of this class. schedulePeriodic turns the configured hour
 * and minute into time-of-day offsets for DailyJob.scheduleAsync. setUpdateCurrent replaces any
 * earlier request with the same tag, so rescheduling does not stack jobs. When the job runs, it
 * hands off to StartTask.doNotification.
 */
package ro.velsatra.dailybibleapp.task.job;

import android.content.Context;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.task.StartTask;
import ro.velsatra.dailybibleapp.task.job.daily.NotificationJobCreator;
import ro.velsatra.dailybibleapp.utils.LogService;

public class Daily extends DailyJob {

    public static void init(Context context) {
        LogService.log(">>>>>>>>>>>>>>>> init daily");
        try {
            // Errors are only logged, so a failed setup leaves jobs unable to be created without
            // stopping app start.
            JobManager.create(context).addJobCreator(new NotificationJobCreator());
        } catch (Exception e) {
            LogService.error(e);
        }
    }

    public static void schedulePeriodic(Context context) {
        schedulePeriodic(StartTask.getHour(context), StartTask.getMinute(context));
    }

    private static void schedulePeriodic(int hour, int minute) {
        LogService.log(">>>>>>>>>>>>>>>> custom schedulePeriodic start");
        try {
            // Offsets count from midnight. For 8:30 the start is 28,800,000 + 1,800,000 =
            // 30,600,000 ms and the end is 30,900,000 ms, which is 8:35.
            long start = TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);
            long interval = start + TimeUnit.MINUTES.toMillis(5);
            scheduleAsync(new JobRequest.Builder("Daily").setUpdateCurrent(true), start, interval);
        } catch (Exception e) {
            LogService.error(e);
        }
        LogService.log(">>>>>>>>>>>>>>>> custom schedulePeriodic end");
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        LogService.log(">>>>>>>>>>   onRunDailyJob");
        Context context = BibleApplication.getContext();
        StartTask.doNotification(context);
        // Always reports success, so the library keeps the daily schedule going even if the
        // notification content failed to load.
        return DailyJobResult.SUCCESS;
    }
}
