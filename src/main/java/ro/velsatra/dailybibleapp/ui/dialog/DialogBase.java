/*
 * Provides a static guard shared by every dialog subclass. It reports a dialog as already open
 * when the same class asked again within the last second.
 */
package ro.velsatra.dailybibleapp.ui.dialog;

import android.content.Context;
import android.os.Handler;

public class DialogBase {

    private static boolean isDialogOpened;
    private static Class<?> lastDialogClass;

    protected boolean isDialogOpened(Context context) {
        if(context == null) {
            return false;
        }
        if (lastDialogClass!=null) {
            // The flag is cleared unless this class is the previous requester or a superclass of
            // it, so a different dialog is not blocked by one that just opened.
            if(!getClass().isAssignableFrom(lastDialogClass)) {
                isDialogOpened = false;
            }
        }
        lastDialogClass = getClass();
        if (isDialogOpened) return true;
        isDialogOpened = true;
        // The flag is reset on the main looper after 1000 ms, and a repeat call from the same
        // class before then returns true.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isDialogOpened = false;
            }
        }, 1000);
        return false;
    }
}
