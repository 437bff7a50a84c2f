/*
 * Shows a feedback form in a dialog. On Send, it opens an email chooser addressed to
 * FEEDBACK_EMAIL whose body is the typed message followed by text from Utils.feedbackComposer. The
 * form comes from view_contact_form inside a padded vertical LinearLayout, with only the message
 * field visible. showFeedback is static and never calls the DialogBase guard, so each call opens a
 * new dialog.
 */
package ro.velsatra.dailybibleapp.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.utils.Utils;

public class FeedbackDialog extends DialogBase {
    public static void showFeedback(final Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        // setPadding takes pixels, so the side padding of 30 does not scale with screen density.
        linearLayout.setPadding(30, 0, 30, 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View formView = inflater.inflate(R.layout.view_contact_form, null);
        linearLayout.addView(formView);
        final EditText editEmail = formView.findViewById(R.id.editEmail);
        final EditText editSubject = formView.findViewById(R.id.editSubject);
        // The subject field is hidden, so its text normally stays empty and the email title is
        // just FEEDBACK_TITLE.
        editSubject.setVisibility(View.GONE);
        final EditText editMessage = formView.findViewById(R.id.editMessage);
        editMessage.setVisibility(View.VISIBLE);

        editSubject.setHintTextColor(Utils.getColorFromResources(context, R.color.DarkGray));
        editMessage.setHintTextColor(Utils.getColorFromResources(context, R.color.DarkGray));

        Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.MaterialDialogDark);
        // autoDismiss is false, so Send with an empty message leaves the dialog open with an error
        // on the message field; only a non-empty message sends and closes it. customView with true
        // wraps the form in a scroll view.
        new MaterialDialog.Builder(contextThemeWrapper)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        boolean proceed = true;
                        String message = editMessage.getText().toString();
                        String subject = editSubject.getText().toString();

                        if (message.equals("")) {
                            editMessage.setError(context.getResources().getString(R.string.error_field_required));
                            proceed = false;
                        }
                        if (proceed) {
                            String title = context.getString(R.string.FEEDBACK_TITLE);
                            // The subject is appended after a single space only when it is
                            // non-empty.
                            if (!TextUtils.isEmpty(subject)) {
                                title += ' ' + subject;
                            }
                            // This call adds no separator, so the composed text follows the
                            // message directly.
                            Utils.emailChooser(context, context.getString(R.string.FEEDBACK_EMAIL), title, message + Utils.feedbackComposer(context));
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .title(context.getString(R.string.textFeedback))
                .titleGravity(GravityEnum.CENTER)
                .customView(linearLayout, true)
                .positiveText(context.getString(R.string.textSend))
                .autoDismiss(false)
                .build()
                .show();
    }

}
