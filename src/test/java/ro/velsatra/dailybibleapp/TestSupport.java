package ro.velsatra.dailybibleapp;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.ListView;

import com.evernote.android.job.JobManager;
import com.google.firebase.FirebaseApp;
import com.permissionx.guolindev.request.PermissionBuilder;

import games.moisoni.google_iab.BillingConnector;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.ui.activity.ItemDetailActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.dialog.DialogBase;
import ro.velsatra.dailybibleapp.ui.widgets.BillingFlow;
import ro.velsatra.dailybibleapp.utils.QuotesUpdater;

/**
 * Runs the main looper while the app's background work (asset loading, scheduling, storage)
 * finishes, and resets the process-wide state between tests, as a new process would: billing
 * waits and purchases, job manager, event bus, Firebase, open requests, dialogs and downloads.
 */
public class TestSupport {

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            pause();
        }
        fail("condition not met in time");
    }

    /**
     * Lets background work that should change nothing run for a while.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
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
     * Opens the detail screen on the first quote, as a row click does.
     */
    public static ItemDetailActivity openDetail() {
        return Robolectric.buildActivity(ItemDetailActivity.class, new Intent().putExtra("item_id", 0)).setup().get();
    }

    /**
     * Stores what DaysPrompt counts for the paid feature: many launches, the first 11 days ago.
     */
    public static void makeLimitedUser() {
        BibleApplication.getContext().getSharedPreferences("PAYMENT_FEATURE", 0).edit()
                .putLong("PAYMENT_FEATURESHARED_LAUNCHCOUNT_KEY", 10)
                .putLong("PAYMENT_FEATURESHARED_DATEFIRSTLAUNCH_KEY", System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000)
                .commit();
    }

    /**
     * A limited user buys the monthly plan from the payment banner; the billing stand-in reports
     * the purchase.
     */
    public static void buyMonthly() {
        makeLimitedUser();
        ItemDetailActivity detail = openDetail();
        waitFor(() -> detail.findViewById(1078) != null);
        detail.findViewById(1078).findViewById(R.id.noButton).performClick();
        BillingConnector.reportPurchase("billing_monthly_19");
    }

    public static void newProcess() throws Exception {
        // BillingFlow's wait for purchases would otherwise set the next test's user unpaid
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(BillingFlow.class.getName())) {
                    thread.setUncaughtExceptionHandler((stopped, exception) -> { });
                    thread.interrupt();
                }
            }
        }
        ((List<?>) field(BillingConnector.class, "PURCHASES").get(null)).clear();
        reset(JobManager.class, "instance", null);
        reset(EventBus.class, "defaultInstance", null);
        reset(PermissionBuilder.class, "inRequestFlow", false);
        reset(DialogBase.class, "isDialogOpened", false);
        reset(QuotesUpdater.class, "executing", false);
        FirebaseApp.clearInstancesForTest();
        reset(Class.forName("com.google.firebase.messaging.TopicsStore"), "topicsStoreWeakReference", null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
