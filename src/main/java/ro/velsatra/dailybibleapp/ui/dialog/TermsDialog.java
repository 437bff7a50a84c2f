/*
 * Shows terms and conditions, the privacy policy or an open-source list from bundled HTML in a
 * dialog, either to read only or to accept before the app can be used. showDialog builds the
 * dialog; once it is shown, initView restores the checkbox from tosChecked and loads the local
 * page chosen by getUrl. In accept mode the positive button works only after the box is ticked,
 * and rejecting, cancelling or dismissing without acceptance finishes the host activity. Reading
 * in view-only mode or accepting records a flag in the TERMS_DIALOG preferences.
 */
package ro.velsatra.dailybibleapp.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.utils.Utils;

public class TermsDialog  extends DialogBase {
	/**
	 * Null when the dialog was opened from a context that is not an Activity; the finish calls are
	 * then skipped.
	 */
	private Activity activity;
	private boolean showOpenSourceLibs;
	private boolean showPrivacy;
	/**
	 * Mirrors the checkbox and lives on the instance, so the view setup can restore it and the
	 * dismiss listener can tell acceptance from rejection.
	 */
	private boolean tosChecked = false;

	private static void doNotShowAgain(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("TERMS_DIALOG", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putBoolean("TERMS_DIALOGSHARED_DONTSHOWAGAIN_KEY", true);
			editor.commit();
		}
	}

	/**
	 * Picks the privacy or terms page, then lets showOpenSourceLibs override both; local selects
	 * the bundled asset over the remote address. For example, showPrivacy true with local true
	 * gives privacypolicy.htm from assets.
	 */
	private String getUrl(boolean local) {
		String url;
		if (local)
			url = showPrivacy ? "file:///android_asset/privacypolicy.htm" : "file:///android_asset/termsandconditions.htm";
		else
			url = showPrivacy ? "https://app-site.example/privacypolicy.htm" : "https://app-site.example/termsandconditions.htm";
		if (showOpenSourceLibs)
			url = local ? "file:///android_asset/opensourcelibs.htm" : "https://libs-site.example/opensourcelibs.htm";
		return url;
	}

	@SuppressWarnings("ConstantConditions")
	private void initView(final Context context, View layoutTermsAndConditions, boolean viewOnly) {
		// Returns without touching anything when the view or the context is missing.
		if (layoutTermsAndConditions == null)
			return;

		if (context == null)
			return;

		final CheckBox checkBox = layoutTermsAndConditions.findViewById(R.id.checkBox);

		//Set Correct Checked State

		checkBox.setChecked(tosChecked);

		//Set Listener
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tosChecked = checkBox.isChecked();
			}
		});

		// In view-only mode the checkbox is hidden, since no acceptance is asked for.
		if (viewOnly)
			checkBox.setVisibility(View.GONE);
		else
			checkBox.setVisibility(View.VISIBLE);

		// Get View
		final RelativeLayout webViewLayout = layoutTermsAndConditions.findViewById(R.id.webViewLayout);
		final ProgressBar progressBar = layoutTermsAndConditions.findViewById(R.id.progressbar);
		// showProgressBar always sets the progress bar and webViewLayout to opposite visibility.
		showProgressBar(progressBar, webViewLayout, true);

		final WebView webView = layoutTermsAndConditions.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Only the bundled page is loaded here, because getUrl is called with true.
		String url = getUrl(true);
		webView.loadUrl(url);
		showProgressBar(progressBar, webViewLayout, false);
	}

	private void showProgressBar(ProgressBar progressBar, RelativeLayout webViewLayout, boolean show) {
		if (progressBar != null)
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		if (webViewLayout != null)
			webViewLayout.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	public void setShowPrivacy(boolean showPrivacy) {
		this.showPrivacy = showPrivacy;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void showDialog(final Context context, final boolean viewOnly) {
		if (context == null)
			return;
		// Saved before the open check so the button and listener callbacks can finish this
		// activity.
		activity = context instanceof Activity ? (Activity) context : null;

		// Does nothing when isDialogOpened reports an open dialog for this context.
		if (isDialogOpened(context))
			return;

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layoutTermsAndConditions = layoutInflater.inflate(R.layout.fragment_terms,null);

		String textTermsAndConditions = showPrivacy ? context.getString(R.string.textPrivacyPolicy) : context.getString(R.string.textTermsAndConditions);
		// The open-source title takes precedence over both the terms and privacy titles, in the
		// same order getUrl uses.
		String title = showOpenSourceLibs ? context.getString(R.string.textOpenSourceLibs) : textTermsAndConditions;

		ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.MaterialDialogWhite);
		// Using callback
		new MaterialDialog.Builder(wrapper)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNeutral(MaterialDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onPositive(MaterialDialog dialog) {
						// View-only mode closes on OK. Accept mode needs the ticked box; otherwise
						// a toast asks the user to read and confirm, and the dialog stays open.
						if (viewOnly) {
							dialog.dismiss();
							doNotShowAgain(context);
						} else if (tosChecked) {
							dialog.dismiss();
							doNotShowAgain(context);
						} else
							Utils.toastShow(context, context.getResources().getString(R.string.textTosReadAndConfirm));
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();

						// Rejecting in accept mode finishes the host activity; in view-only mode
						// negativeText is null.
						if (!viewOnly)
							if (activity != null)
								activity.finish();
					}
				})
				.title(title)
				.showListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface dialog) {
						// The checkbox and the page are set up only once the dialog is shown.
						initView(context, layoutTermsAndConditions, viewOnly);
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling in accept mode, for example with the back key, also finishes
						// the activity.
						if (!viewOnly)
							if (activity != null)
								activity.finish();
					}
				})
				.dismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Accepting also dismisses the dialog; only a dismissal without acceptance
						// closes the app.
						if (!viewOnly && !tosChecked)
							if (activity != null)
								activity.finish();
					}
				})
				.customView(layoutTermsAndConditions, false)
				.positiveText(viewOnly ? context.getString(R.string.textOk) : context.getString(R.string.textAgree))
				.negativeText(viewOnly ? null : context.getString(R.string.textReject))
				.autoDismiss(false)
				.build()
				.show();
	}
}
