/*
 * Holds the app-wide settings and the list of daily quote links for the running process.
 * Construction calls init, which loads the links in one of two ways: from a Base64-encoded JSON
 * string saved under QUOTES_PREF, or, when none is saved, from convertcsv.json through
 * LoadFileTask. Both paths end in loadCompleteInternal, which parses the links, shuffles them by
 * year, fills in dates, reports the first link and posts a MessageEvent. Most setters also write
 * the value through PreferenceUtils; list position, scroll position, the auto-open flag and
 * notification time are kept only in memory here.
 */
package ro.velsatra.dailybibleapp.application;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.objects.LinksList;
import ro.velsatra.dailybibleapp.objects.MessageEvent;
import ro.velsatra.dailybibleapp.objects.NotificationDetail;
import ro.velsatra.dailybibleapp.task.LoadFileInterface;
import ro.velsatra.dailybibleapp.task.LoadFileTask;
import ro.velsatra.dailybibleapp.utils.Base64Helper;
import ro.velsatra.dailybibleapp.utils.JsonUtils;
import ro.velsatra.dailybibleapp.utils.ListUtils;
import ro.velsatra.dailybibleapp.utils.PreferenceUtils;
import ro.velsatra.dailybibleapp.utils.SharedPrefUtils;
import ro.velsatra.dailybibleapp.utils.Utils;

public class AppSettings {

    /**
     * Reads the isTablet boolean resource, so the answer follows the resource qualifiers of the
     * current configuration; returns false when no context is available.
     */
    public static boolean isTablet() {
        boolean tablet = false;
        Context context = BibleApplication.getContext();
        if (context != null) {
            tablet = context.getResources().getBoolean(R.bool.isTablet);
        }
        return tablet;
    }

    /**
     * Quote links in shuffled order; null until a load completes, and on the LoadFileTask path it
     * stays null until that task calls back.
     */
    private List<Links> items;
    private int selectedPosition = 0;
    private int scrollbarListPosition = 0;
    private boolean autoOpenDetail = false;
    /**
     * Default notification time of 8:00; BibleApplication.getConfiguration replaces it with the
     * stored hour and minute.
     */
    private int dailyNotificationHour = 8;
    private int dailyNotificationMinute = 0;
    private boolean isNotificationWithSound = true;
    private boolean isNotificationEnabled = true;
    private ArrayList<NotificationDetail> notifications = new ArrayList<>();
    private int quoteClickCounter = 0;

    private boolean isAdsEnabled = false;
    private boolean isPaidUser = false;

    private int paidUserType = 0;
    private boolean isFreeUnlimitedApp = false;

    private String monthlyPrice;
    private String yearlyPrice;
    private String yearlyOncePrice;

    /**
     * items is always null at this point, so init always starts loadLinks; with no saved quotes,
     * items is filled only later by the task callback.
     */
    public AppSettings() {
        init();
    }

    private void loadCompleteInternal(LoadLinksInterface loadLinksInterface, String s, Context context) {
        try {
            // Both sources must hold Base64 over JSON. Any decode, parse or shuffle failure lands
            // in the catch below, so no callback or event is sent, and items keeps whatever was
            // assigned before the failure.
            String str = Base64Helper.base64Decode(s);
            items = JsonUtils.jsonToObj(str, LinksList.class);
            // Seeding with the year gives the same permutation on every load within a year, so a
            // given position holds the same quote all year, while a new year gives a new order.
            long seed = Utils.getCurrentYear();
            Collections.shuffle(items, new Random(seed));

            // updateDates receives the already shuffled list, so whatever it assigns follows the
            // new order.
            items = Links.updateDates(items);

            // The callback fires only when index 0 exists and the link found there is not null; it
            // receives that link's name regex and date.
            if (loadLinksInterface != null && ListUtils.checkListValidPosition(items, 0)) {
                Links link = Links.getLink(items, 0);
                if (link != null) {
                    loadLinksInterface.loadComplete(link.getNameRegex(), link.getDate());
                }
            }

            // Subscribers to MessageEvent on the default bus are told to refresh after items is
            // replaced; this happens even when no callback was passed.
            updateData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback runs loadCompleteInternal, so the file path ends in the same parse-and-notify
     * steps as the saved-string path, only later.
     */
    private void loadFromApk(final LoadLinksInterface loadLinksInterface) {
        LoadFileInterface loadFileInterface = new LoadFileInterface() {
            @Override
            public void loadComplete(String s, Context context) {
                loadCompleteInternal(loadLinksInterface, s, context);
            }
        };

        LoadFileTask loadFileTask = new LoadFileTask(loadFileInterface, BibleApplication.getContext());
        loadFileTask.execute("convertcsv.json");
    }

    /**
     * Stores a quotes string in the form loadLinks later decodes, together with the current
     * version code, so isQuotesDifferentVersion reports false until the version code changes.
     */
    public static void saveQuotesToPref(String str) {
        SharedPrefUtils.saveString("QUOTES_PREF", str);
        int vCode = Utils.getVersionCode();
        SharedPrefUtils.saveInteger("QUOTES_VERSION_CODE_PREF", vCode);
    }

    public static void updateData() {
        EventBus.getDefault().post(new MessageEvent());
    }

    public List<Links> getAllItemsList() {
        return items;
    }

    public int getDailyNotificationHour() {
        return dailyNotificationHour;
    }

    public int getDailyNotificationMinute() {
        return dailyNotificationMinute;
    }

    public String getMonthlyPrice() {
        return monthlyPrice;
    }

    /**
     * Recreates the list if it was ever null, so callers get a non-null list and the same instance
     * on each call.
     */
    public ArrayList<NotificationDetail> getNotifications() {
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        return notifications;
    }

    public int getPaidUserType() {
        return paidUserType;
    }

    public int getScrollbarListPosition() {
        return scrollbarListPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getYearlyOncePrice() {
        return yearlyOncePrice;
    }

    public String getYearlyPrice() {
        return yearlyPrice;
    }

    /**
     * Reloads when nothing is loaded or when the first link's year differs from the current year,
     * so a process running into a new year reshuffles with the new seed on its next init call.
     */
    public void init() {
        if (items == null) {
            loadLinks();
        } else {
            Links link = items.get(0);
            long year = link.getDateYear();
            int currentYear = Utils.getCurrentYear();
            if (year != currentYear) {
                loadLinks();
            }
        }
    }

    public boolean isAdsEnabled() {
        return isAdsEnabled;
    }

    public boolean isAutoOpenDetail() {
        return autoOpenDetail;
    }

    public boolean isFreeUnlimitedApp() {
        return isFreeUnlimitedApp;
    }

    public boolean isNotificationEnabled() {
        return isNotificationEnabled;
    }

    public boolean isNotificationWithSound() {
        return isNotificationWithSound;
    }

    public boolean isPaidUser() {
        return isPaidUser;
    }

    /**
     * A missing saved code defaults to 0, so this is true before saveQuotesToPref has ever run and
     * again after any version code change.
     */
    public boolean isQuotesDifferentVersion() {
        int vCode = Utils.getVersionCode();
        int saved = SharedPrefUtils.getInteger("QUOTES_VERSION_CODE_PREF", 0);
        return saved != vCode;
    }

    public void loadLinks() {
        loadLinks(null);
    }

    /**
     * Kept only in memory, like the position and notification-time setters; nothing is written to
     * PreferenceUtils here.
     */
    public void setAutoOpenDetail(boolean b) {
        autoOpenDetail = b;
    }

    public void setDailyNotificationHour(int dailyNotificationHour) {
        this.dailyNotificationHour = dailyNotificationHour;
    }

    public void setDailyNotificationMinute(int dailyNotificationMinute) {
        this.dailyNotificationMinute = dailyNotificationMinute;
    }

    /**
     * Writes to PreferenceUtils as well as memory; getConfiguration seeds this from the same
     * store, so that call writes back the value it just read.
     */
    public void setIsAdsEnabled(boolean isAdsEnabled) {
        this.isAdsEnabled = isAdsEnabled;
        PreferenceUtils.setIsShowAds(BibleApplication.getContext(), this.isAdsEnabled);
    }

    public void setIsFreeUnlimitedApp(boolean isFreeUnlimitedApp) {
        this.isFreeUnlimitedApp = isFreeUnlimitedApp;
        PreferenceUtils.setIsFreeUnlimitedApp(BibleApplication.getContext(), this.isFreeUnlimitedApp);
    }

    public void setMonthlyPrice(String monthlyPrice) {
        this.monthlyPrice = monthlyPrice;
        PreferenceUtils.setmonthlyPrice(BibleApplication.getContext(), this.monthlyPrice);
    }

    public void setNotificationEnabled(boolean isNotificationEnabled) {
        this.isNotificationEnabled = isNotificationEnabled;
        PreferenceUtils.setNotificationEnabled(BibleApplication.getContext(), this.isNotificationEnabled);
    }

    public void setNotificationWithSound(boolean isNotificationWithSound) {
        this.isNotificationWithSound = isNotificationWithSound;
        PreferenceUtils.setNotificationWithSound(BibleApplication.getContext(), this.isNotificationWithSound);
    }

    /**
     * Copies the entries into the existing list rather than replacing it, so a list obtained
     * earlier from getNotifications sees the new contents.
     */
    public void setNotifications(ArrayList<NotificationDetail> list) {
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        notifications.clear();
        notifications.addAll(list);
    }

    public void setPaidUser(boolean paidUser) {
        isPaidUser = paidUser;
        PreferenceUtils.setIsPaidUser(BibleApplication.getContext(), isPaidUser);
    }

    public void setPaidUserType(int paidUserType) {
        this.paidUserType = paidUserType;
        PreferenceUtils.setPaidUserType(BibleApplication.getContext(), this.paidUserType);
    }

    public void setQuoteClickCounter(int count) {
        this.quoteClickCounter = count;
        PreferenceUtils.setQuoteClickCounter(BibleApplication.getContext(), this.quoteClickCounter);
    }

    public void setScrollbarListPosition(int scrollbarListPosition) {
        this.scrollbarListPosition = scrollbarListPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setYearlyOncePrice(String yearlyOncePrice) {
        this.yearlyOncePrice = yearlyOncePrice;
        PreferenceUtils.setyearlyOncePrice(BibleApplication.getContext(), this.yearlyOncePrice);
    }

    public void setYearlyPrice(String yearlyPrice) {
        this.yearlyPrice = yearlyPrice;
        PreferenceUtils.setyearlyPrice(BibleApplication.getContext(), this.yearlyPrice);
    }

    /**
     * A saved QUOTES_PREF string is parsed at once on the calling thread; without one, the load
     * goes through LoadFileTask and the callback comes after execute.
     */
    public void loadLinks(LoadLinksInterface loadLinksInterface) {
        String s = SharedPrefUtils.getStringValue("QUOTES_PREF", null);
        if (s == null) {
            loadFromApk(loadLinksInterface);
        } else {
            loadCompleteInternal(loadLinksInterface, s, BibleApplication.getContext());
        }
    }

    /**
     * Called after a successful load with the first link's name regex and date.
     */
    public interface LoadLinksInterface {
        void loadComplete(String quote, String date);
    }
}
