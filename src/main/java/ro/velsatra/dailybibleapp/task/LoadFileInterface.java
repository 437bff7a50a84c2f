/*
 * Callback that receives the text loaded by LoadFileTask, along with a context.
 */
package ro.velsatra.dailybibleapp.task;

import android.content.Context;

public interface LoadFileInterface {

    void loadComplete(String result, Context context);
}
