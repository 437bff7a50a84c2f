/*
 * Lets the user pick a daily reminder time and reports it through ResultListener. showDialog
 * stores the context, inflates view_daily_reminder and wires its editDate field so that a tap
 * opens a radial time picker. The picked hour and minute go into the instance fields and are
 * written back into the field as text. Set passes the fields to onResult, and Cancel passes them
 * to onCancel. The shared DialogBase guard can make showDialog return null without showing
 * anything.
 */
package ro.velsatra.dailybibleapp.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.task.StartTask;
import ro.velsatra.dailybibleapp.utils.Utils;

public class DailyReminderDialog extends DialogBase {
    /**
     * The reminder starts at 8:00 and keeps that time until the setters or the picker change it.
     */
    private int selectedHour = 8;
    private int selectedMinute = 0;
    /**
     * Set by showDialog before its null check; initViews and updateTimeView read it.
     */
    private Context context;
    private ResultListener resultListener;

    public DailyReminderDialog(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Static and independent of any instance. commit writes the flag synchronously, and this class
     * never reads it back.
     */
    public static void setShowAgain(Context context, boolean showAgain) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DailyReminderDialogCITATEDINBIBLIE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor != null) {
            editor.putBoolean("DailyReminderDialogCITATEDINBIBLIESHARED_SHOW_KEY", showAgain);
            editor.commit();
        }
    }

    private void openTimePicker(FragmentManager manager, final EditText editDate) {
        // The picker starts at the hour and minute from StartTask for the stored context, not at
        // selectedHour and selectedMinute. Done stores the choice in the fields and refreshes the
        // text.
        RadialTimePickerDialogFragment timePickerDialog = new RadialTimePickerDialogFragment()
                .setOnTimeSetListener(new RadialTimePickerDialogFragment.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
                        selectedHour = hourOfDay;
                        selectedMinute = minute;

                        updateTimeView(editDate);

                    }
                })
                .setStartTime(StartTask.getHour(this.context), StartTask.getMinute(this.context))
                .setDoneText(BibleApplication.getContext().getString(R.string.textOk))
                .setCancelText(BibleApplication.getContext().getString(R.string.textCancel))
                .setThemeDark();
        timePickerDialog.show(manager, "FRAG_TAG_TIME_PICKER");
    }

    /**
     * Minutes are padded to two digits and hours are not. A minute of 0 gives "00", 5 gives "05"
     * and 30 stays "30", so 7:05 shows as the textTime string, a space and "7:05".
     */
    private void updateTimeView(EditText editDate) {
        if (editDate == null) {
            return;
        }
        // The context is needed for the label string, and it stays null until showDialog has
        // stored one.
        if (context == null) {
            return;
        }
        String minute = selectedMinute == 0 ? "00" : ("" + selectedMinute);

        if (selectedMinute > 0 && selectedMinute < 10) {
            minute = "0" + selectedMinute;
        }

        editDate.setText(context.getString(R.string.textTime) + ' ' + selectedHour + ':' + minute);
    }

    protected void initViews(View view, FragmentManager fragmentManager) {
        final EditText editDate = view.findViewById(R.id.editDate);
        editDate.setHintTextColor(Utils.getColorFromResources(context, R.color.DarkGray));
        // Returning true consumes the touch, so the EditText does not handle it itself. Acting
        // only on ACTION_UP means one tap opens one picker.
        editDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    openTimePicker(fragmentManager, editDate);
                }
                return true;
            }
        });
        // Fills the field with the current time right away, so it is not empty when the dialog
        // opens.
        updateTimeView(editDate);
    }

    public void setSelectedHour(int selectedHour) {
        this.selectedHour = selectedHour;
    }

    public void setSelectedMinute(int selectedMinute) {
        this.selectedMinute = selectedMinute;
    }

    /**
     * Returns the inflated content view, or null when the context is null or the DialogBase guard
     * reports a dialog as already open.
     */
    public View showDialog(Context context, final FragmentManager fragmentManager) {

        this.context = context;

        if (context == null) {
            return null;
        }

        if (isDialogOpened(context)) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.view_daily_reminder, null);
        Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.MaterialDialogDark);

        // initViews runs before the dialog is built, so the field already holds its text when the
        // dialog is shown.
        initViews(view, fragmentManager);

        // autoDismiss is false, so each button callback dismisses the dialog itself. Set with an
        // empty time field shows the required-field error and keeps the dialog open.
        new MaterialDialog.Builder(contextThemeWrapper)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        boolean proceed = true;

                        EditText editDate = view.findViewById(R.id.editDate);
                        String date = editDate.getText().toString();
                        if (date.equals("")) {
                            editDate.setError(context.getResources().getString(R.string.error_field_required));
                            proceed = false;
                        }
                        if (proceed) {
                            resultListener.onResult(selectedHour, selectedMinute);
                            dialog.dismiss();
                        }


                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        resultListener.onCancel(selectedHour, selectedMinute);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        resultListener.onCancel(selectedHour, selectedMinute);
                        dialog.dismiss();
                    }
                })
                .title(context.getString(R.string.textDailyExpenseReminder))
                .titleGravity(GravityEnum.CENTER)
                .customView(view, false)
                .positiveText(context.getString(R.string.textSet))
                .negativeText(context.getString(R.string.textCancel))
                .autoDismiss(false)
                .build()
                .show();
        return view;
    }

    /**
     * onCancel also receives the current hour and minute, which the picker may already have
     * changed.
     */
    public interface ResultListener {
        void onResult(int hour, int minute);

        void onCancel(int hour, int minute);
    }
}
