/*
 * Keeps user settings, a quote click counter and purchase state in one private SharedPreferences
 * file, with one static setter and one getter per value. Each setter opens the file, writes a
 * single key through an editor and persists it, using commit for some keys and apply for others.
 * Most getters start from the matching value in the application config and return the stored value
 * only once the key has been written, so the config acts as the default until the first set call.
 * The click counter is the only value whose default is a plain 0.
 */
package ro.velsatra.dailybibleapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ro.velsatra.dailybibleapp.application.BibleApplication;

public class PreferenceUtils {
    /**
     * Used both as the file name and as the prefix of every key below. Changing this string makes
     * all previously saved values unreachable, and the getters then fall back to their defaults.
     */
    private static final String PREFERENCES_NAME = "ro.velsatra.dailybibleapp.ui.widget.PreferenceUtilsCITATEDINBIBLIE";
    /**
     * Every key shares the file name prefix and differs only in its suffix. Two constants with the
     * same text would read and overwrite the same stored value.
     */
    private static final String QUOTE_CLICK_COUNTER_KEY = PREFERENCES_NAME + "QUOTE_CLICK_COUNTER_KEY";
    private static final String IS_NOTIFICATION_WITH_SOUND = PREFERENCES_NAME + "IS_NOTIFICATION_WITH_SOUND";
    private static final String NOTIFICATIONS_ENABLED_KEY = PREFERENCES_NAME + "NOTIFICATIONS_ENABLED_KEY";
    private static final String DAILY_NOTIFICATION_HOUR_KEY = PREFERENCES_NAME + "DAILY_NOTIFICATION_HOUR_KEY";
    private static final String DAILY_NOTIFICATION_MINUTE_KEY = PREFERENCES_NAME + "DAILY_NOTIFICATION_MINUTE_KEY";
    private static final String IS_FREE_UNLIMITED_APP_KEY = PREFERENCES_NAME + "IS_FREE_UNLIMITED_APP_KEY";
    private static final String IS_SHOW_ADS_KEY = PREFERENCES_NAME + "IS_SHOW_ADS_KEY";
    private static final String IS_PAID_USER_KEY = PREFERENCES_NAME + "IS_PAID_USER_KEY";
    private static final String PAID_USER_TYPE_KEY = PREFERENCES_NAME + "PAID_USER_TYPE_KEY";
    private static final String YEARLY_PRICE_KEY = PREFERENCES_NAME + "YEARLY_PRICE_KEY";
    private static final String MONTHLY_PRICE_KEY = PREFERENCES_NAME + "MONTHLY_PRICE_KEY";
    private static final String YEARLY_ONCE_PRICE_KEY = PREFERENCES_NAME + "YEARLY_ONCE_PRICE_KEY";

    /**
     * Stores the counter as given, with no range check. commit writes to storage synchronously
     * before returning.
     */
    public static void setQuoteClickCounter(Context context, int counter) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // If no preferences object is available, the editor stays null and the call does nothing.
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putInt(QUOTE_CLICK_COUNTER_KEY, counter);
            editor.commit();
        }
    }

    /**
     * Returns 0 when nothing has been stored yet or when no preferences object exists.
     */
    public static int getQuoteClickCounter(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int result = 0;
        if (sharedPreferences != null) {
            result = sharedPreferences.getInt(QUOTE_CLICK_COUNTER_KEY, 0);
        }
        return result;
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background. An immediate
     * isFreeUnlimitedApp call therefore already sees the new value.
     */
    public static void setIsFreeUnlimitedApp(Context context, boolean isFreeApp) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putBoolean(IS_FREE_UNLIMITED_APP_KEY, isFreeApp);
            editor.apply();
        }
    }

    public static boolean isFreeUnlimitedApp(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The config value is only the fallback. If the config says true and this key was never
        // written, the result is true. After setIsFreeUnlimitedApp(context, false), the result is
        // false whatever the config says.
        boolean result = BibleApplication.getConfig().isFreeUnlimitedApp();
        if (sharedPreferences != null) {
            result = sharedPreferences.getBoolean(IS_FREE_UNLIMITED_APP_KEY, result);
        }
        return result;
    }

    /**
     * Persisted with commit, so the call blocks until the value is written.
     */
    public static void setIsShowAds(Context context, boolean isShowAds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putBoolean(IS_SHOW_ADS_KEY, isShowAds);
            editor.commit();
        }
    }

    public static boolean isShowAds(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Ads follow the config's isAdsEnabled flag until setIsShowAds stores an explicit choice.
        boolean result = BibleApplication.getConfig().isAdsEnabled();
        if (sharedPreferences != null) {
            result = sharedPreferences.getBoolean(IS_SHOW_ADS_KEY, result);
        }
        return result;
    }

    /**
     * Written with apply, like the other purchase values, so the call returns before the disk
     * write finishes.
     */
    public static void setIsPaidUser(Context context, boolean isPaidUser) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putBoolean(IS_PAID_USER_KEY, isPaidUser);
            editor.apply();
        }
    }

    public static boolean isPaidUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Once a value is stored here, later changes to the config's paid flag no longer affect
        // this result.
        boolean result = BibleApplication.getConfig().isPaidUser();
        if (sharedPreferences != null) {
            result = sharedPreferences.getBoolean(IS_PAID_USER_KEY, result);
        }
        return result;
    }

    /**
     * Persisted synchronously with commit.
     */
    public static void setNotificationWithSound(Context context, boolean shouldSetNotificationWithSound) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putBoolean(IS_NOTIFICATION_WITH_SOUND, shouldSetNotificationWithSound);
            editor.commit();
        }
    }

    public static boolean isNotificationWithSound(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Uses the config's sound flag while the user has made no choice.
        boolean result = BibleApplication.getConfig().isNotificationWithSound();
        if (sharedPreferences != null) {
            result = sharedPreferences.getBoolean(IS_NOTIFICATION_WITH_SOUND, result);
        }
        return result;
    }

    /**
     * Persisted synchronously with commit.
     */
    public static void setNotificationEnabled(Context context, boolean isNotificationEnabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putBoolean(NOTIFICATIONS_ENABLED_KEY, isNotificationEnabled);
            editor.commit();
        }
    }

    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Notifications follow the config flag until setNotificationEnabled writes this key.
        boolean result = BibleApplication.getConfig().isNotificationEnabled();
        if (sharedPreferences != null) {
            result = sharedPreferences.getBoolean(NOTIFICATIONS_ENABLED_KEY, result);
        }
        return result;
    }

    /**
     * There is no check that the hour lies in 0 to 23; the int is stored and returned as is.
     */
    public static void setDailyNotificationHour(Context context, int dayNotificationHour) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putInt(DAILY_NOTIFICATION_HOUR_KEY, dayNotificationHour);
            editor.commit();
        }
    }

    public static int getDailyNotificationHour(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Until a value is saved, the hour comes from the config. For example, a config hour of 8
        // with nothing stored gives 8, and after setDailyNotificationHour(context, 20) the result
        // is 20.
        int result = BibleApplication.getConfig().getDailyNotificationHour();
        if (sharedPreferences != null) {
            result = sharedPreferences.getInt(DAILY_NOTIFICATION_HOUR_KEY, result);
        }
        return result;
    }

    /**
     * There is no check that the minute lies in 0 to 59.
     */
    public static void setDailyNotificationMinute(Context context, int dayNotificationMinute) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putInt(DAILY_NOTIFICATION_MINUTE_KEY, dayNotificationMinute);
            editor.commit();
        }
    }

    public static int getDailyNotificationMinute(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Same fallback as the hour: the config minute is used until this key is written.
        int result = BibleApplication.getConfig().getDailyNotificationMinute();
        if (sharedPreferences != null) {
            result = sharedPreferences.getInt(DAILY_NOTIFICATION_MINUTE_KEY, result);
        }
        return result;
    }

    /**
     * The int code is stored without validation, using apply.
     */
    public static void setPaidUserType(Context context, int paidUserType) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putInt(PAID_USER_TYPE_KEY, paidUserType);
            editor.apply();
        }
    }

    public static int getPaidUserType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Falls back to the config's paid user type when none has been stored.
        int result = BibleApplication.getConfig().getPaidUserType();
        if (sharedPreferences != null) {
            result = sharedPreferences.getInt(PAID_USER_TYPE_KEY, result);
        }
        return result;
    }

    /**
     * The price text is stored exactly as passed. Under SharedPreferences rules, putString with
     * null removes the key, so getyearlyPrice falls back to the config price again.
     */
    public static void setyearlyPrice(Context context, String yearlyPrice) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putString(YEARLY_PRICE_KEY, yearlyPrice);
            editor.apply();
        }
    }

    public static String getyearlyPrice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns the last stored yearly price text, or the config price if none is stored.
        String result = BibleApplication.getConfig().getYearlyPrice();
        if (sharedPreferences != null) {
            result = sharedPreferences.getString(YEARLY_PRICE_KEY, result);
        }
        return result;
    }

    /**
     * Same storage rules as the yearly price, under its own key.
     */
    public static void setmonthlyPrice(Context context, String monthlyPrice) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putString(MONTHLY_PRICE_KEY, monthlyPrice);
            editor.apply();
        }
    }

    public static String getmonthlyPrice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns the stored monthly price, or the config price when the key is absent.
        String result = BibleApplication.getConfig().getMonthlyPrice();
        if (sharedPreferences != null) {
            result = sharedPreferences.getString(MONTHLY_PRICE_KEY, result);
        }
        return result;
    }

    /**
     * Same storage rules as the other prices, under its own key.
     */
    public static void setyearlyOncePrice(Context context, String yearlyOncePrice) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (editor != null) {
            editor.putString(YEARLY_ONCE_PRICE_KEY, yearlyOncePrice);
            editor.apply();
        }
    }

    public static String getyearlyOncePrice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns the stored one-time yearly price, or the config value when absent.
        String result = BibleApplication.getConfig().getYearlyOncePrice();
        if (sharedPreferences != null) {
            result = sharedPreferences.getString(YEARLY_ONCE_PRICE_KEY, result);
        }
        return result;
    }
}
