package ro.velsatra.dailybibleapp;

import static org.junit.Assert.fail;

import android.widget.ListView;

import com.evernote.android.job.JobManager;
import com.permissionx.guolindev.request.PermissionBuilder;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.dialog.DialogBase;

/**
 * Runs the main looper while the app's background work (asset loading, scheduling, storage)
 * finishes, and resets the process-wide state (job manager, event bus, open requests and dialogs) between tests, as a new process would.
 */
public class TestSupport {

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * Launches the list screen, closes the first launch's About dialog and waits for the quotes.
     */
    public static ItemListActivity startList() {
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * Stores what DaysPrompt counts for the paid feature: many launches, the first 11 days ago.
     */
    public static void makeLimitedUser() {
        ro.velsatra.dailybibleapp.application.BibleApplication.getContext().getSharedPreferences("PAYMENT_FEATURE", 0).edit()
                .putLong("PAYMENT_FEATURESHARED_LAUNCHCOUNT_KEY", 10)
                .putLong("PAYMENT_FEATURESHARED_DATEFIRSTLAUNCH_KEY", System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000)
                .commit();
    }

    public static void newProcess() throws Exception {
        reset(JobManager.class, "instance", null);
        reset(EventBus.class, "defaultInstance", null);
        reset(PermissionBuilder.class, "inRequestFlow", false);
        reset(DialogBase.class, "isDialogOpened", false);
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
