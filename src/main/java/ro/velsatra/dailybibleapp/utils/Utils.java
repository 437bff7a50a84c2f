/*
 * Gathers stateless helpers: parsing dates and reading today's date parts, null-safe comparison,
 * mail and share intents through a chooser, app and device details for feedback, package version
 * lookups, connectivity and email checks, toasts, and a check for a cut toolbar title. Intents go
 * through startChooser, which shows an error toast when no app can handle them. Failures in
 * account and package lookups are logged and turned into null, zero or an empty string.
 */
package ro.velsatra.dailybibleapp.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.BibleApplication;

public class Utils {

    /**
     * A single-method callback for stupidToolbarTitleChecker, run when the title is found cut.
     */
    public interface Callback {
        void onTrue();
    }

    /**
     * Parses the "dd/MM/yyyy" form that DateUtils writes; null when it does not parse.
     */
    public static Date convertStringToDate(String date) {
        if (TextUtils.isEmpty(date))
            return null;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // Strict parsing: a day 31 in February is rejected and gives null instead of rolling over
        // into March.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isDateValid(Date date) {
        return date != null;
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 1-based: January is 1.
     */
    public static int getCurrentMonth() {
        // Calendar.MONTH counts from 0, so one is added.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Takes a "d/M/yyyy" date and returns its weekday, 1 (Sunday) to 7 (Saturday); 7 when it does
     * not parse.
     */
    public static int getDayOfWeek(String date) {
        Date parsed = convertStringToDate(date);
        // A date that does not parse is treated as Saturday (7).
        if (parsed == null)
            return 7;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Nulls sort first.
     */
    public static <T extends Comparable<T>> int nullSafeComparator(final T one, final T two) {
        // The XOR is true when exactly one side is null: (null, x) gives -1 and (x, null) gives 1.
        // When both are null the next check returns 0, so compareTo only ever sees two non-null
        // values.
        if (one == null ^ two == null)
            return (one == null) ? -1 : 1;
        if (one == null)
            return 0;
        return one.compareTo(two);
    }

    public static void emailChooser(Context context, String email, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent, subject);
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent, context.getString(R.string.textShare));
    }

    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK or the platform throws.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            toastShow(context, context.getString(R.string.textErrorMessage));
        }
    }

    /**
     * The app and device details appended to a feedback message.
     */
    public static String feedbackComposer(Context context) {
        // Begins with a blank line and a dashed separator so it can be appended straight after the
        // user's message. It is followed by the app name, version name and code, device maker and
        // model, and the Android release with its API level.
        return "\n\n-----\n" + context.getString(R.string.app_name) + " " + getVersionName() + " (" + getVersionCode() + ")"
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * No ad library is part of this build (show_ads is false), so there is no ad view to show.
     */
    public static void enableAds(Activity activity, View rootView) {
    }

    /**
     * No ad library is part of this build (show_ads is false), so there is no ad view to hide.
     */
    public static void hideAd(Activity activity, View rootView) {
    }

    /**
     * Opens the battery optimisation list, where the app can be let run its daily job.
     */
    public static void enableOptimise(Activity activity) {
        if (activity == null)
            return;
        try {
            // On a device without this settings screen, the call ends in the error toast.
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (ActivityNotFoundException e) {
            toastShow(activity, activity.getString(R.string.textErrorMessage));
        }
    }

    public static int getColorFromResources(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * The first device account named by an email address, or null.
     */
    public static String getEmailAccount(Context context) {
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                // Accounts whose names are not email addresses are skipped. Any failure while
                // reading accounts is logged and gives null.
                if (isValidEmail(account.name))
                    return account.name;
            }
        } catch (Exception e) {
            LogService.error(e);
        }
        return null;
    }

    private static PackageInfo getPackageInfo() {
        Context context = BibleApplication.getContext();
        try {
            // Flags set to 0: only the basic package details are needed for the version name and
            // code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LogService.error(e);
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // A version code of 0 and an empty version name stand for a package that could not be
        // read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    /**
     * With showMessage, an offline check also tells the user.
     */
    public static boolean isInternetConnection(Context context, boolean showMessage) {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && showMessage)
            toastShow(context, context.getString(R.string.textErrorMessage));
        return connected;
    }

    public static boolean isValidEmail(CharSequence email) {
        // An empty or null value fails before the platform email pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void toastShow(Context context, String text) {
        if (context == null)
            return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Calls back once the toolbar is laid out, when its title does not fit and is cut.
     */
    public static void stupidToolbarTitleChecker(Activity activity, final Callback callback) {
        if (activity == null || callback == null)
            return;
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null)
            return;
        // Posted so it runs after the toolbar's next layout pass; before that pass the title
        // TextView has no Layout to measure.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);
                    // The title view is found among the toolbar's children by matching its text
                    // against the toolbar title.
                    if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle())) {
                        Layout layout = ((TextView) child).getLayout();
                        // Ellipsized characters on the last line mean the title was cut. A title
                        // that fits leaves the count at 0, and the callback is not run.
                        if (layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0)
                            callback.onTrue();
                    }
                }
            }
        });
    }
}
