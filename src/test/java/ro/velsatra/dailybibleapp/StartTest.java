/*
 * Three Robolectric tests each build ItemListActivity from scratch and then poll the main looper
 * with TestSupport.waitFor until the app's background work has had its effect. tearDown clears the
 * process-wide singletons between tests, so every test starts as a fresh install. The first test
 * runs start-up twice within one test, to tell a first launch from a repeated one.
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.task.StartTask;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.utils.Utils;

/**
 * The app's start as the phone runs it, and the quote list. quoteListShowsTheBundledQuotes
 * also writes the screen to target/screen.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        // Robolectric rebuilds the application for each test but leaves static fields alone.
        // Without this reset, a test would inherit the previous test's JobManager, EventBus,
        // dialog flags and billing purchases.
        TestSupport.newProcess();
    }

    @Test
    public void firstLaunchSchedulesOnceAndShowsAboutOnce() {
        ItemListActivity first = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Scheduling finishes off the main thread, so the test polls until exactly one "Daily"
        // request exists. Checking right after setup() could find zero.
        TestSupport.waitFor(() -> JobManager.instance().getAllJobRequestsForTag("Daily").size() == 1);
        assertEquals("Vei primi citatul zilnic la ora 08:00", ShadowToast.getTextOfLatestToast());

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The expected title is built from the running version name, so the check still holds when
        // the version changes.
        assertEquals("Despre " + Utils.getVersionName(), ((MaterialDialog) about).getTitleView().getText().toString());
        about.dismiss();
        first.finish();

        // A second launch of the same install: no new schedule, no About dialog.
        ShadowToast.reset();
        // The application object is kept within one test, so the start-up work that a new launch
        // would run is called again by hand.
        StartTask.init(BibleApplication.getContext());
        Robolectric.buildActivity(ItemListActivity.class).setup();
        // The condition is true at once, so this idles the main looper exactly once and returns.
        // Work posted by the second launch runs before the counts below are read.
        TestSupport.waitFor(() -> true);
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("Daily").size());
        assertEquals(0, ShadowToast.shownToastCount());
        // The latest dialog is still the About dialog dismissed above, so the second launch
        // created no dialog at all.
        assertSame(about, ShadowDialog.getLatestDialog());
    }

    @Test
    public void quoteListShowsTheBundledQuotes() throws Exception {
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // These are the same steps as TestSupport.startList, written out here because the activity
        // is also needed for the screenshot.
        ShadowDialog.getLatestDialog().dismiss();
        ListView list = activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // The bundled file holds 12 quotes, dated 1 to 12 January: those up to today are shown.
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // On day of year 5 the list holds five rows. From day 12 on it holds all twelve.
        assertEquals(Math.min(12, dayOfYear), list.getAdapter().getCount());
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            long date = Utils.convertStringToDate(((ro.velsatra.dailybibleapp.objects.Links) list.getAdapter().getItem(i)).getDate()).getTime();
            // Strict less-than also fails when two rows share a date.
            assertTrue("newest first", date < previous);
            previous = date;
        }

        View row = list.getAdapter().getView(0, null, list);
        // %02d pads the day, so day of year 3 gives a leading zero. The year comes from
        // Utils.getCurrentYear, as the row's text does.
        String newest = String.format("%02d/01/%d", Math.min(12, dayOfYear), Utils.getCurrentYear());
        assertEquals(newest, ((TextView) row.findViewById(R.id.quoteDate)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.quoteName)).getText().toString().isEmpty());

        // the weekday background of that date
        Calendar newestDate = Calendar.getInstance();
        newestDate.setTime(Utils.convertStringToDate(newest));
        // The expected name is Calendar's weekday number, where Sunday is 1, followed by ".jpg".
        assertEquals(newestDate.get(Calendar.DAY_OF_WEEK) + ".jpg", BaseActivity.getPhotoForDay(0));

        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout done by setup(). A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing gives real pixels only because the class runs in NATIVE graphics mode.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The write throws if the target folder
        // does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void noQuotesShowTheNoQuotesText() {
        // startList waits until quotes are shown. The later drop to zero rows can then only come
        // from the store saved below.
        ItemListActivity activity = TestSupport.startList();
        AppSettings.saveQuotesToPref("W10=");
        // Saving the store alone does not change the list. loadLinks rereads it, and the adapter
        // updates through the main looper that waitFor runs.
        BibleApplication.getConfig().loadLinks();
        ListView list = activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(activity.getString(R.string.textNoQuotesToShow), ((TextView) list.getEmptyView()).getText().toString());
    }
}
