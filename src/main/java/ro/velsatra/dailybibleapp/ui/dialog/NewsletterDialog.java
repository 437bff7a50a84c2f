/*
 * Shows a newsletter sign-up dialog and keeps its state in one private preferences file: a launch
 * counter, the first-launch time, two don't-show-again flags and the subscribed address.
 * appLaunched is the automatic entry point; once enough launches and time have passed it calls
 * showNewsletterDialog, which configures a new instance and builds the dialog in showDialog. The
 * positive button checks the typed address and hands it to registerEmail, which adds it to a
 * MailChimp list off the main thread. On success the address and both flags are saved, and the
 * dialog, tracked in currentDialog through its show and dismiss listeners, is closed from code.
 */
package ro.velsatra.dailybibleapp.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mailchimp.MailChimpClient;
import com.mailchimp.MailChimpErrorException;
import com.mailchimp.domain.Member;
import com.mailchimp.domain.SubscribeStatus;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.utils.RunnerUtils;
import ro.velsatra.dailybibleapp.utils.RunnerUtils.RunnerResultCallback;
import ro.velsatra.dailybibleapp.utils.Utils;

@SuppressLint("InflateParams")
@SuppressWarnings("ConstantConditions")
public class NewsletterDialog extends DialogBase {
	/**
	 * Holds the dialog while it is on screen: the show listener sets it, and the dismiss listener
	 * and closeCurrentDialog clear it. It is needed because autoDismiss(false) leaves the dialog
	 * open after the positive button.
	 */
	protected DialogInterface currentDialog;
	private static final String SHARED_PREFS_NAME = "ro.velsatra.dailybibleapp.ui.widget.NewsletterDialogCITATEDINBIBLIE";
	private static final String SHARED_DONTSHOWAGAIN_KEY = SHARED_PREFS_NAME + "SHARED_DONTSHOWAGAIN_KEY";
	private static final String SHARED_DONTSHOWAGAIN_ITEM_KEY = SHARED_PREFS_NAME + "SHARED_DONTSHOWAGAIN_ITEM_KEY";
	/**
	 * Written in this class only after a successful subscription, so isSharedEmailSubscribed
	 * treats any stored value as subscribed.
	 */
	private static final String SHARED_EMAIL_KEY = SHARED_PREFS_NAME + "SHARED_EMAIL_KEY";
	private boolean doNotShowAgainButton = false;
	private boolean autoCloseDialog = false;

	/**
	 * Meant to be called on each app launch: counts the launch and may show the dialog with the
	 * don't-show-again button and without auto close.
	 */
	public static void appLaunched(Context context) {
		// Once the user has picked don't show again or has subscribed, launches are no longer
		// counted.
		if (isDoNotShowAgain(context))
			return;

		final String launchCountKey = SHARED_PREFS_NAME + "SHARED_LAUNCHCOUNT_KEY";
		final String dateFirstLaunchKey = SHARED_PREFS_NAME + "SHARED_DATEFIRSTLAUNCH_KEY";

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		long launchCount = prefs.getLong(launchCountKey, 0) + 1;
		editor.putLong(launchCountKey, launchCount);

		Long dateFirstLaunch = prefs.getLong(dateFirstLaunchKey, 0);

		// A stored 0 means no first launch was recorded yet, so the current time becomes the start
		// of the waiting period.
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong(dateFirstLaunchKey, dateFirstLaunch);
		}

		// Both conditions must hold. For example, a fifth launch four days after the first passes
		// the count check but fails the time check, so the prompt waits for a later launch.
		if (launchCount >= 5 && (System.currentTimeMillis() >= dateFirstLaunch + 432000000)) // 1 hour = 3600000 ms | 5 days = 432000000 ms | 10 days = 864000000 ms | 60 days = 5184000000
		{
			// Without a connection the prompt is skipped, since subscribing needs the network.
			if (!Utils.isInternetConnection(context, false))
				return;

			// A stored address counts as already subscribed, so no prompt is shown.
			if (isSharedEmailSubscribed(context))
				return;

			showNewsletterDialog(context, true, false);
		}

		// Saves the new counter and the first-launch time together in one commit.
		editor.commit();
	}

	/**
	 * Dismisses the tracked dialog from code. Exceptions from dismiss are printed rather than
	 * thrown, so the rest of the success path in registerEmail still runs.
	 */
	private void closeCurrentDialog() {
		try {
			if (currentDialog != null) {
				currentDialog.dismiss();
				currentDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the flag that makes appLaunched return at once. It is set by the don't-show-again
	 * button and after a successful subscription.
	 */
	private static void doNotShowAgain(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		if (editor != null) {
			editor.putBoolean(SHARED_DONTSHOWAGAIN_KEY, true);
			editor.commit();
		}
	}

	/**
	 * Sets a second, separate flag, also written after a successful subscription and read back
	 * through isDoNotShowAgainItem.
	 */
	public static void doNotShowAgainItem(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		if (editor != null) {
			editor.putBoolean(SHARED_DONTSHOWAGAIN_ITEM_KEY, true);
			editor.commit();
		}
	}

	/**
	 * Prefers the stored subscribed address and falls back to the address from
	 * Utils.getEmailAccount. Returns null when both are empty; showDialog uses the result to
	 * prefill the field.
	 */
	public static String getSharedEmail(Context context) {
		String email = Utils.getEmailAccount(context);
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		String emailShared = sharedPrefs.getString(SHARED_EMAIL_KEY, null);
		if (!TextUtils.isEmpty(emailShared))
			return emailShared;
		else if (!TextUtils.isEmpty(email))
			return email;
		else
			return null;
	}

	public static boolean isDoNotShowAgain(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(SHARED_DONTSHOWAGAIN_KEY, false);
	}

	public static boolean isDoNotShowAgainItem(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(SHARED_DONTSHOWAGAIN_ITEM_KEY, false);
	}

	public static boolean isSharedEmailSubscribed(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		String emailShared = sharedPrefs.getString(SHARED_EMAIL_KEY, null);
		return !TextUtils.isEmpty(emailShared);
	}

	/**
	 * Adds the address to the list on a background thread, then handles the Boolean result in
	 * onResult: false when the address is already on the list; any other error reaches onResult().
	 */
	private void registerEmail(final Context context, final String email) {
		// The client is built from two string resources, one for the API base and one for the
		// basic authentication value.
		final MailChimpClient mailChimpClient = MailChimpClient.builder()
				.withApiBase(context.getString(R.string.MAILCHIMP_API_US))
				.withBasicAuthentication(context.getString(R.string.MAILCHIMP_API))
				.build();

		// The address is added with status subscribed and the text email format.
		final Member member = new Member();
		member.setEmailAddress(email);
		member.setStatus(SubscribeStatus.subscribed);
		member.setEmailType(Member.EmailType.text);

		RunnerUtils.runBackground(new RunnerResultCallback<Boolean>() {
			@Override
			public Boolean onBackgroundResult() {
				try {
					mailChimpClient.createListMember(context.getString(R.string.MAILCHIMP_NEWSLETTER_LISTID), member);
					return true;
				} catch (MailChimpErrorException e) {
					// The error title must equal "Member Exists" exactly; any other MailChimp
					// error returns null instead of a Boolean.
					return "Member Exists".equals(e.getTitle()) ? Boolean.FALSE : null;
				}
			}

			@Override
			public void onResult() {
				Utils.toastShow(context, context.getString(R.string.textErrorMessage));
			}

			@Override
			public void onResult(Boolean result) {
				// Success stores the address, closes the dialog and sets both flags, so
				// appLaunched stops prompting from then on.
				if (result) {
					Utils.toastShow(context, context.getString(R.string.textNewsletterSubscribedOK));
					NewsletterDialog.setSharedEmail(context, email);
					closeCurrentDialog();
					doNotShowAgain(context);
					doNotShowAgainItem(context);
					BaseActivity.googleAnalyticsEvent(
							"ro.velsatra.dailybibleapp.ui.widget.NewsletterDialog",
							"subscribeToNewsletterOK");
				} else
					Utils.toastShow(context, context.getString(R.string.textNewsletterSubscribedAlready));
			}
		});
	}

	/**
	 * Stores the address that getSharedEmail and isSharedEmailSubscribed read back.
	 */
	protected static void setSharedEmail(Context context, String email) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(SHARED_EMAIL_KEY, email);
			editor.commit();
		}
	}

	/**
	 * Creates a fresh instance on each call, so the two options apply only to the dialog opened by
	 * this call.
	 */
	public static void showNewsletterDialog(Context context, boolean doNotShowAgainButton, boolean autoCloseDialog) {
		NewsletterDialog newsletterDialog = new NewsletterDialog();
		newsletterDialog.setDoNotShowAgainButton(doNotShowAgainButton);
		newsletterDialog.setAutoCloseDialog(autoCloseDialog);
		newsletterDialog.showDialog(context);
	}

	public void setAutoCloseDialog(boolean autoCloseDialog) {
		this.autoCloseDialog = autoCloseDialog;
	}

	public void setDoNotShowAgainButton(boolean doNotShowAgainButton) {
		this.doNotShowAgainButton = doNotShowAgainButton;
	}

	public void showDialog(final Context context) {
		BaseActivity.googleAnalyticsEvent("ro.velsatra.dailybibleapp.ui.widget.NewsletterDialog", context.getString(R.string.textNewsletterTitle));

		// The inflated newsletter layout is wrapped in a vertical LinearLayout that fills its
		// parent, and the wrapper becomes the dialog's custom view.
		final LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(layoutParams);

		ll.setPadding(0, 0, 0, 0);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layoutNewsletter = layoutInflater.inflate(R.layout.view_newsletter, null);
		ll.addView(layoutNewsletter);
		final EditText editEmail = layoutNewsletter.findViewById(R.id.editEmail);
		editEmail.setHintTextColor(Utils.getColorFromResources(context, R.color.DarkGray));

		String sharedEmail = NewsletterDialog.getSharedEmail(context);
		if (!TextUtils.isEmpty(sharedEmail))
			editEmail.setText(sharedEmail);

		// Here sharedEmail is the stored address, because getSharedEmail prefers it, so the notice
		// names the address that is already subscribed.
		if (NewsletterDialog.isSharedEmailSubscribed(context)) {
			TextView emailAlreadySubscribedText = layoutNewsletter
					.findViewById(R.id.emailAlreadySubscribedText);
			emailAlreadySubscribedText.setText(String.format(context.getString(R.string.textAlreadySubscribedWith), sharedEmail));
			emailAlreadySubscribedText.setVisibility(View.VISIBLE);
		}

		// The dialog is themed through a wrapper context and built with autoDismiss(false), so
		// each button callback decides itself whether to close it.
		ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.MaterialDialogDark);
		// Using callback
		new MaterialDialog.Builder(wrapper)
				.customView(ll, false)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNeutral(MaterialDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onPositive(MaterialDialog dialog) {
						// The dialog stays open so input errors are visible; it is closed after a successful subscription
						boolean isInputValid = true;
						String email = editEmail.getText().toString();
						// An empty field and a malformed address get separate error messages on
						// the field; only an address that passes both checks goes further.
						if (email.equals("")) {
							editEmail.setError(context.getResources().getString(R.string.error_field_required));
							isInputValid = false;
						} else if (!Utils.isValidEmail(email)) {
							editEmail.setError(context.getResources().getString(R.string.error_email_not_valid));
							isInputValid = false;
						}

						if (isInputValid) {
							// Only with a connection is the address lowercased and sent. The
							// address stored after success is that lowercased form.
							if (Utils.isInternetConnection(context, true)) {
								registerEmail(context, email.toLowerCase());
								BaseActivity.googleAnalyticsEvent("ro.velsatra.dailybibleapp.ui.widget.NewsletterDialog", "subscribeToNewsletterWithEmail");
							}
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						// The negative button reads don't show again only when
						// doNotShowAgainButton is set, so only then is the flag saved.
						if (doNotShowAgainButton)
							doNotShowAgain(context);
						dialog.dismiss();
					}
				})
				.dismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Clearing the field here keeps closeCurrentDialog from dismissing a
						// dialog that is already gone.
						currentDialog = null;
					}
				})
				.showListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						currentDialog = dialog;
					}
				})
				.positiveText(context.getString(R.string.textContinue))
				.negativeText(context.getString(doNotShowAgainButton ? R.string.textDontShowAgain : R.string.textCancel))
				.autoDismiss(false)
				.build()
				.show();
	}
}
