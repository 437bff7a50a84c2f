package com.codetroopers.betterpickers.radialtimepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for betterpickers' radial time picker: the served one only takes the old support
 * library's FragmentManager. This one is an androidx DialogFragment around the platform's
 * 24-hour time picker, with the given start time, button texts and theme.
 */
public class RadialTimePickerDialogFragment extends DialogFragment {
    private OnTimeSetListener onTimeSetListener;
    private int hourOfDay;
    private int minute;
    private String doneText;
    private String cancelText;
    private boolean themeDark;

    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute);
    }

    public RadialTimePickerDialogFragment setOnTimeSetListener(OnTimeSetListener onTimeSetListener) {
        this.onTimeSetListener = onTimeSetListener;
        return this;
    }

    public RadialTimePickerDialogFragment setStartTime(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        return this;
    }

    public RadialTimePickerDialogFragment setDoneText(String doneText) {
        this.doneText = doneText;
        return this;
    }

    public RadialTimePickerDialogFragment setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public RadialTimePickerDialogFragment setThemeDark() {
        this.themeDark = true;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme = themeDark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert;
        // The last argument makes this picker always 24-hour, unlike betterpickers, which follows
        // the device's 12- or 24-hour setting unless a format is forced.
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), theme, (view, hour, min) -> {
            if (onTimeSetListener != null) {
                onTimeSetListener.onTimeSet(this, hour, min);
            }
        }, hourOfDay, minute, true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, dialog);
        return dialog;
    }
}
