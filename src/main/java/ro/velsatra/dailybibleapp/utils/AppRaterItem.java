/*
 * Decides whether to offer a rating item, counting each call to showAppRaterItem as a launch in
 * one private preferences file. showAppRaterItem reads the show flag through isShowAgain,
 * increments and stores the launch count, and records the first-launch time once. It commits these
 * writes and then returns true only from the third call on, once five days have passed and a
 * connection check succeeds. setShowAgain writes the flag that switches the whole check off or
 * back on.
 */
package ro.velsatra.dailybibleapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppRaterItem {
	
    private static boolean isShowAgain (Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_RATER_ITEMCITATEDINBIBLIE", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("APP_RATER_ITEMCITATEDINBIBLIESHARED_SHOW_KEY", true);
    }
	
    public static void setShowAgain(Context context, boolean isShowAgain) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_RATER_ITEMCITATEDINBIBLIE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(editor != null) { 
            editor.putBoolean("APP_RATER_ITEMCITATEDINBIBLIESHARED_SHOW_KEY", isShowAgain);
            editor.commit();
        }
    }

	/**
	 * A false show flag returns at once, so the launch count stops growing.
	 */
	public static boolean showAppRaterItem(Context context) {
		if (!isShowAgain(context))
			return false;
		SharedPreferences sharedPreferences = context.getSharedPreferences("APP_RATER_ITEMCITATEDINBIBLIE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		long launch_count = sharedPreferences.getLong("APP_RATER_ITEMCITATEDINBIBLIESHARED_LAUNCHCOUNT_KEY", 0);
		launch_count++;
		editor.putLong("APP_RATER_ITEMCITATEDINBIBLIESHARED_LAUNCHCOUNT_KEY", launch_count);
		// Get date of first launch
		Long date_firstLaunch = sharedPreferences.getLong("APP_RATER_ITEMCITATEDINBIBLIESHARED_DATEFIRSTLAUNCH_KEY", 0);		
		// Zero means no time has been stored yet, so the current time is saved once and later
		// calls keep it.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("APP_RATER_ITEMCITATEDINBIBLIESHARED_DATEFIRSTLAUNCH_KEY", date_firstLaunch);
		}

		// Committed before the checks, so the new count persists even when false is returned.
		editor.commit();
		// Five days is 5*24*60*60*1000 = 432,000,000 ms. For example, a third call at day 4 gives
		// false, and a later call after day 5 gives true if Utils.isInternetConnection reports a
		// connection.
		if (launch_count >= 3 
				&& System.currentTimeMillis() >= date_firstLaunch + 
				(5L * 24 * 60 * 60 * 1000)) {
			if (!Utils.isInternetConnection(context, false))
				return false;
			return true;
		}
		return false;
	}
	
}
