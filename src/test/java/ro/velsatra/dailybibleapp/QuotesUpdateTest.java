/*
 * Robolectric tests of QuotesUpdater. A temporary folder serves as storage. QuotesUpdater.getData
 * asks storage for paths, and the test writes the matching objects into the folder: a zip with
 * Base64 quotes for the zip path, and a plain object for the free-app flag. The tests then check
 * the list screen's items, the STORAGE_ALREADY_CHECKED mark, the free-app flag, and the paid type
 * it produces. The offline test checks that nothing is requested or marked without a network.
 */
package ro.velsatra.dailybibleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.ListView;

import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.objects.Links;
import ro.velsatra.dailybibleapp.ui.activity.ItemDetailActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.utils.QuotesUpdater;
import ro.velsatra.dailybibleapp.utils.SharedPrefUtils;

/**
 * The quotes download through the storage stand-in, whose folder the test fills with the
 * objects that the app asked for; with it, the backend free-app flag.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesUpdateTest {
    /**
     * Two quotes in the JSON form the app parses, with a name and a source for each.
     */
    private static final String QUOTES = "[{\"name\":\"Domnul este lumina mea\",\"source\":\"Psalmul 27:1\"},"
            + "{\"name\":\"Iubiți-vă unii pe alții\",\"source\":\"Ioan 13:34\"}]";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        // Points storage at this test's temporary folder. tearDown clears the property, so later
        // tests do not read a deleted folder.
        System.setProperty(FirebaseStorage.FOLDER_PROPERTY, storage.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(FirebaseStorage.FOLDER_PROPERTY);
        TestSupport.newProcess();
    }

    private static List<String> requested() {
        return FirebaseStorage.getInstance().getRequestedPaths();
    }

    /**
     * Scans from the newest request backwards and returns the latest path that ends in ".zip" when
     * zip is true, or the latest one that does not when zip is false. Returns null when no such
     * path exists.
     */
    private static String requested(boolean zip) {
        List<String> paths = requested();
        for (int i = paths.size() - 1; i >= 0; i--)
            if (paths.get(i).endsWith(".zip") == zip)
                return paths.get(i);
        return null;
    }

    private File place(String path) {
        // Creates the parent folders so that the requested path, which may be nested, can be
        // written.
        File file = new File(storage.getRoot(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * The object the app stores: a zip whose entry holds the Base64 quotes in 76-character lines.
     */
    private void placeQuotes(String path) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(place(path)))) {
            zip.putNextEntry(new ZipEntry("quotes.txt"));
            zip.write(Base64.encode(QUOTES.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        }
    }

    /**
     * The list screen starts the check again, as a new start of the screen does.
     */
    private static void checkUntil(java.util.function.BooleanSupplier condition) {
        // Each poll calls getData again before checking, the way a new start of the list screen
        // does.
        TestSupport.waitFor(() -> {
            QuotesUpdater.getData();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void downloadedQuotesReplaceTheListAndMarkTheCheck() throws Exception {
        ItemListActivity activity = TestSupport.startList();
        // The app asks for both objects, zip and plain, and sets no mark while they are missing.
        TestSupport.waitFor(() -> requested(true) != null && requested(false) != null);
        assertFalse(SharedPrefUtils.getBoolean("STORAGE_ALREADY_CHECKED", false));

        placeQuotes(requested(true));
        // The list shows at most one quote per day of the year so far, capped by the two quotes:
        // one on the year's first day, two from the second day on.
        int shown = Math.min(2, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        ListView list = activity.findViewById(android.R.id.list);
        checkUntil(() -> list.getAdapter().getCount() == shown);
        // The first item must be one of the downloaded quotes, in either order.
        assertTrue(((Links) list.getAdapter().getItem(0)).getSource().matches("Psalmul 27:1|Ioan 13:34"));
        assertTrue(SharedPrefUtils.getBoolean("STORAGE_ALREADY_CHECKED", false));
        assertFalse("the free-app object is absent", BibleApplication.getConfig().isFreeUnlimitedApp());

        // a new version code clears the mark: the next check downloads again, and reads the free-app flag
        Files.write(place(requested(false)).toPath(), "1".getBytes(StandardCharsets.UTF_8));
        SharedPrefUtils.saveInteger("QUOTES_VERSION_CODE_PREF", 1);
        checkUntil(() -> BibleApplication.getConfig().isFreeUnlimitedApp());

        // the free-app flag makes even a limited user paid, with type 3
        TestSupport.makeLimitedUser();
        ItemDetailActivity detail = TestSupport.openDetail();
        TestSupport.settle();
        // The free-app flag makes the limited user paid with type 3, and the payment view with id
        // 1078 does not appear.
        assertTrue(BibleApplication.getConfig().isPaidUser());
        assertEquals(3, BibleApplication.getConfig().getPaidUserType());
        assertNull(detail.findViewById(1078));
    }

    @Test
    public void offlineNothingIsAskedNorMarked() {
        ConnectivityManager connectivity = BibleApplication.getContext().getSystemService(ConnectivityManager.class);
        // With no active network, getData requests nothing and leaves the mark unset.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = requested().size();
        QuotesUpdater.getData();
        TestSupport.settle();
        assertEquals(before, requested().size());
        assertFalse(SharedPrefUtils.getBoolean("STORAGE_ALREADY_CHECKED", false));
    }
}
