package ro.velsatra.dailybibleapp.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Triggered when the system time or time zone is changed.
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reschedules so that the daily window follows the new clock or time zone.
        StartTask.startScheduling();
    }
}
