/*
 * Application subclass that keeps a static context and lazily builds one AppSettings for the
 * process, exposing both through static getters. getRealApplication returns the stored context
 * directly when it is this class; otherwise it reads that object's realApplication field by
 * reflection. onCreate points the static context at itself before building the settings, then
 * starts StartTask, the Facebook SDK and Firebase App Check.
 */
package ro.velsatra.dailybibleapp.application;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

import java.lang.reflect.Field;

import ro.velsatra.dailybibleapp.objects.NotificationDetailList;
import ro.velsatra.dailybibleapp.task.StartTask;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.PreferenceUtils;

public class BibleApplication extends Application {

    /**
     * Set to the base context in attachBaseContext, then to this in onCreate; every static getter
     * resolves through it.
     */
    private static Context context;
    private AppSettings appSettings;

    /**
     * Returns the application-global settings.
     */
    public static AppSettings getConfig() {
        return getRealApplication().getConfiguration();
    }

    public static Context getContext() {
        return getRealApplication().getContextAPI();
    }

    /**
     * Looks up the analytics instance on each call using the resolved context.
     */
    public static FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(getContext());
    }

    /**
     * Returns the BibleApplication instance; when the stored context is a wrapping
     * application, the real one is read from its <code>realApplication</code> field.
     */
    private static BibleApplication getRealApplication() {
        if (context instanceof BibleApplication)
            return (BibleApplication) context;
        else {
            Field f;
            Application realApplication = null;
            try {
                f = context.getClass().getDeclaredField("realApplication");
                f.setAccessible(true);
                // If the field is missing or unreadable, the exception is printed and null is
                // returned to the caller.
                realApplication = (Application) f.get(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (BibleApplication) realApplication;
        }
    }

    /**
     * FirebaseApp is initialised before FirebaseAppCheck.getInstance is requested, and the Play
     * Integrity provider is installed on that instance.
     */
    public static void initialiseAppCheck(Context context) {
        FirebaseApp.initializeApp(context);

        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Until onCreate runs, the stored context is the base context, not this application, so
        // getRealApplication takes its reflective branch.
        context = base;
    }

    private Context getContextAPI() {
        return context;
    }

    /**
     * Synchronized so concurrent first callers share one AppSettings. The constructor starts the
     * quote load, and then the persisted values are copied in. NotificationDetailList.restore runs
     * only on this first build.
     */
    public synchronized AppSettings getConfiguration() {
        if (appSettings == null) {
            appSettings = new AppSettings();
            appSettings.setDailyNotificationHour(PreferenceUtils.getDailyNotificationHour(context));
            appSettings.setDailyNotificationMinute(PreferenceUtils.getDailyNotificationMinute(context));
            appSettings.setNotificationWithSound(PreferenceUtils.isNotificationWithSound(context));
            appSettings.setNotificationEnabled(PreferenceUtils.isNotificationEnabled(context));
            appSettings.setQuoteClickCounter(PreferenceUtils.getQuoteClickCounter(context));
            appSettings.setIsAdsEnabled(PreferenceUtils.isShowAds(context));
            appSettings.setPaidUser(PreferenceUtils.isPaidUser(context));
            appSettings.setIsFreeUnlimitedApp(PreferenceUtils.isFreeUnlimitedApp(context));
            appSettings.setPaidUserType(PreferenceUtils.getPaidUserType(context));
            appSettings.setMonthlyPrice(PreferenceUtils.getmonthlyPrice(context));
            appSettings.setYearlyPrice(PreferenceUtils.getyearlyPrice(context));
            appSettings.setYearlyOncePrice(PreferenceUtils.getyearlyOncePrice(context));
            NotificationDetailList.restore(context);
        }
        return appSettings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before getConfiguration, which reads the static context.
        context = this;
        LogService.log("BibleApplication onCreate");
        getConfiguration();
        StartTask.init(context);
        FacebookSdk.sdkInitialize(getApplicationContext());
        initialiseAppCheck(context);
    }
}
