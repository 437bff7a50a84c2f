package ro.velsatra.dailybibleapp.ui.dialog;

import android.content.Context;
import android.os.Handler;

public class DialogBase {

    private static boolean isDialogOpened;
    private static Class<?> tClass;

    /**
     * This is a shared static 1000 ms guard across all dialogs. A repeat call from the same class
     * or a superclass within that window returns true. If the last caller's class is not a subtype
     * of this one, the flag resets first.
     */
    protected boolean isDialogOpened(Context mContext) {
        if(mContext == null) {
            return false;
        }
        if (tClass!=null) {
            if(!getClass().isAssignableFrom(tClass)) {
                isDialogOpened = false;
            }
        }
        tClass = getClass();
        if (isDialogOpened) return true;
        isDialogOpened = true;
        new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isDialogOpened = false;
            }
        }, 1000);
        return false;
    }
}
