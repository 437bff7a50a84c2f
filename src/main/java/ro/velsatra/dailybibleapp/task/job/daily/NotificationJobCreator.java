/*
 * Maps job tags to job instances for the job manager: only the "Daily" tag, which Daily uses when
 * scheduling, produces a job.
 */
package ro.velsatra.dailybibleapp.task.job.daily;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

import ro.velsatra.dailybibleapp.task.job.Daily;
import ro.velsatra.dailybibleapp.utils.LogService;

public class NotificationJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        LogService.log(">>>>>>>>>>   NotificationJobCreator  create");
        switch (tag) {
            case "Daily":
                return new Daily();
            default:
                // Any other tag gets null, meaning no job is created for it.
                return null;
        }
    }
}
