/*
 * Shows the About dialog with the app version in its title. A flag in the "ABOUT_DIALOG"
 * preferences is set as soon as the dialog appears, so appLaunched shows it only until it has been
 * displayed once. showAbout can also be called directly, optionally with a neutral button that
 * opens the website.
 */
package ro.velsatra.dailybibleapp.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.utils.LogService;
import ro.velsatra.dailybibleapp.utils.Utils;

public class AboutDialog extends DialogBase {

    public static void appLaunched(Activity activity, Context context, DialogInterface.OnDismissListener onDismissListener) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ABOUT_DIALOG", Context.MODE_PRIVATE);
        // Once the flag is true, the dialog never appears from this path and the caller's dismiss
        // listener never fires.
        if (sharedPreferences.getBoolean("ABOUT_DIALOGSHARED_DONTSHOWAGAIN_KEY", false)) {
            return;
        }

        showAbout(activity, context, false, onDismissListener);
    }

    /**
     * Called from the show listener, so simply displaying the dialog sets the flag, whether or not
     * a button is tapped. commit writes it synchronously.
     */
    private static void doNotShowAgain(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ABOUT_DIALOG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putBoolean("ABOUT_DIALOGSHARED_DONTSHOWAGAIN_KEY", true);
            editor.commit();
        }
    }

    public static void showAbout(final Activity activity, final Context context, boolean showVisitWebsiteButton, DialogInterface.OnDismissListener onDismissListener) {
        // Without the website button, the neutral label is an empty string.
        String neutral = (showVisitWebsiteButton) ? context.getString(R.string.textVisitWebsite) : "";
        String title = context.getString(R.string.textAbout) + ' ' + Utils.getVersionName();
        // A null listener is replaced by one that only logs, so the dialog always has a dismiss
        // listener.
        if (onDismissListener == null) {
            onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogService.log("ABOUT_DIALOG", "dialog-dismiss");
                }
            };
        }
        // The text becomes textAboutText only when the config does not report a free unlimited app
        // and the website button is requested. In every other case it stays textAboutTextFreeApp.
        String text = context.getString(R.string.textAboutTextFreeApp);
        if (BibleApplication.getConfig().isFreeUnlimitedApp()) {
            text = context.getString(R.string.textAboutTextFreeApp);
        } else if (showVisitWebsiteButton) {
            text = context.getString(R.string.textAboutText);
        }
        // Wrapping the context applies the MaterialDialogDark style to this dialog only.
        Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.MaterialDialogDark);
        new MaterialDialog.Builder(contextThemeWrapper)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Opens WEBSITE_URL through BaseActivity using the activity rather than
                        // the themed context.
                        String website = context.getString(R.string.WEBSITE_URL);
                        BaseActivity.openWebsite(activity, website);
                    }
                })
                .showListener(dialog -> doNotShowAgain(context))
                .title(title)
                .content(text)
                .contentGravity(GravityEnum.CENTER)
                .positiveText(context.getString(R.string.textOk))
                .neutralText(neutral)
                .autoDismiss(true)
                .dismissListener(onDismissListener)
                .build()
                .show();
    }

}
