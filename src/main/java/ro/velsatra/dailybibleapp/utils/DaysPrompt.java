/*
 * Tracks named prompts, each in its own preferences file opened through the application context
 * and keyed by the prompt name plus fixed suffixes, so different names keep separate counters.
 * showPrompt counts each call as a launch, stores the first-launch time once and saves the edits
 * with apply. It returns true from the fifth call on once ten days have passed. After
 * doNotShowAgain sets the flag to false, showPrompt returns false without counting.
 */
package ro.velsatra.dailybibleapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ro.velsatra.dailybibleapp.application.BibleApplication;

public class DaysPrompt {

    /**
     * Saved with apply, so the flag is visible in memory at once and written to disk later.
     */
    public static void doNotShowAgain(String promptName) {
        SharedPreferences sharedPreferences = BibleApplication.getContext().getSharedPreferences(promptName, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(editor != null) {
            editor.putBoolean(promptName+"SHARED_SHOW_KEY", false);
            editor.apply();
        }
    }

    public static boolean isShowAgain(Context context, String promptName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(promptName, 0);
        return sharedPreferences.getBoolean(promptName+"SHARED_SHOW_KEY", true);
    }

    public static boolean showPrompt(String promptName) {
        Context context = BibleApplication.getContext();
        if (!isShowAgain(context, promptName)) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(promptName, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long launch_count = sharedPreferences.getLong(promptName+"SHARED_LAUNCHCOUNT_KEY", 0);
        launch_count++;
        editor.putLong(promptName+"SHARED_LAUNCHCOUNT_KEY", launch_count);
        // Get date of first launch
        long date_firstLaunch = sharedPreferences.getLong(promptName+"SHARED_DATEFIRSTLAUNCH_KEY", 0);
        // Zero means no first-launch time yet, so the current time is stored once.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(promptName+"SHARED_DATEFIRSTLAUNCH_KEY", date_firstLaunch);
        }

        editor.apply();
        // Ten days is 864,000,000 ms. For example, a fifth call at day 3 gives false, and the
        // first call after day 10 gives true once the count has reached 5.
        if (launch_count >= 5) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (10L * 24 * 60 * 60 * 1000)) {
                return true;
            }
        }
        return false;
    }
}
