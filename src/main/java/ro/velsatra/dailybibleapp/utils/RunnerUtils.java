/*
 * Runs a callback's onBackgroundResult on a new thread for each call, then posts the outcome to
 * the main looper. A non-null result goes to onResult(T) and a null result to onResult(),
 * optionally after a delay. Callers override only the hooks they need, since every default does
 * nothing.
 */
package ro.velsatra.dailybibleapp.utils;

import android.os.Handler;
import android.os.Looper;

public class RunnerUtils {

    /**
     * Subclasses put the work in onBackgroundResult and receive it in one of the onResult methods
     * on the main thread.
     */
    public static abstract class RunnerResultCallback<T> {
        public T onBackgroundResult() {
            return null;
        }

        public void onResult(T result) {

        }

        public void onResult() {

        }
    }

    public static <T> void runBackground(final RunnerResultCallback<T> runnerResultCallback) {
        RunnerUtils.runBackground(runnerResultCallback, 0);
    }

    /**
     * postDelayed is in milliseconds and counts from when the background work finishes. If
     * onBackgroundResult throws, the thread ends and no onResult runs.
     */
    public static <T> void runBackground(final RunnerResultCallback<T> runnerResultCallback, final int postDelayed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (runnerResultCallback == null) {
                    return;
                }
                final T result = runnerResultCallback.onBackgroundResult();
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (runnerResultCallback == null) {
                            return;
                        }
                        // A null result, including the default one, is reported through the
                        // no-argument onResult.
                        if (result != null) {
                            runnerResultCallback.onResult(result);
                        } else {
                            runnerResultCallback.onResult();
                        }
                    }
                }, postDelayed);

            }
        }).start();
    }

}
