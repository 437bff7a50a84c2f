/*
 * Shows a rating prompt with a centered title whose positive button opens the app's store page
 * through BaseActivity.openMarket and then closes the dialog. Each call logs an analytics event
 * before building the dialog. Because the dialog uses autoDismiss(false), every button callback
 * dismisses it itself.
 */
package ro.velsatra.dailybibleapp.ui.dialog;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;

public class RateusDialog extends DialogBase {
	public static void showRateDialog(final Context context) {
		BaseActivity.googleAnalyticsEvent(context.getString(R.string.textRateUs), context.getString(R.string.textOnClick));

		ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.MaterialDialogDark);
		// Using callback
		new MaterialDialog.Builder(wrapper)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onPositive(MaterialDialog dialog) {
						BaseActivity.openMarket(context);
						dialog.dismiss();
					}
				})
				.title(context.getString(R.string.textRateUsTitle))
				.titleGravity(GravityEnum.CENTER)
				.content(context.getString(R.string.textAppRateDialogText))
				.positiveText(context.getString(R.string.textContinueToPlayStore))
				.autoDismiss(false)
				.build()
				.show();
	}
}
