/*
 * Downloads two files from Firebase Storage, each located by a reference string that is
 * Base64-decoded first. The first file's content only decides the config's free-unlimited flag.
 * The second is a zip whose first entry becomes the saved quotes text, after which links are
 * reloaded. getData hands the work to a background thread through RunnerUtils. The
 * STORAGE_ALREADY_CHECKED preference then keeps later runs from downloading again, and the
 * executing flag stops overlapping downloads while a request is in flight.
 */
package ro.velsatra.dailybibleapp.utils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import ro.velsatra.dailybibleapp.application.AppSettings;
import ro.velsatra.dailybibleapp.application.BibleApplication;

public class QuotesUpdater {
    /**
     * Size cap for both downloads. A file larger than this makes getBytes fail, which takes the
     * failure listener path.
     */
    private static final long ONE_MEGABYTE = 1024 * 1024;
    private static FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
    /**
     * Marks a quotes download in flight. It is set before the request starts and cleared only in
     * that request's success or failure listener, so calls made in between return early.
     */
    private static boolean executing = false;

    /**
     * Any non-empty content turns the free-unlimited flag on in the config; an empty file or a
     * failed download turns it off. It runs alongside the quotes download and never touches the
     * executing flag.
     */
    private synchronized static void getBackendDataInternal() {
        String encodedReference = "Z3M6Ly9jaXRhdGUtZGluLWJpYmxpZS5hcHBzcG90LmNvbS9iYWNrZW5kRW5hYmxlRnJlZUFwcC50eHQ=";
        StorageReference storageRef = firebaseStorage.getReferenceFromUrl(Base64Helper.base64Decode(encodedReference));

        storageRef.getBytes(ONE_MEGABYTE)
                .addOnSuccessListener(downloadedStringBytes -> {
                    if (downloadedStringBytes != null && downloadedStringBytes.length != 0) {
                        BibleApplication.getConfig().setIsFreeUnlimitedApp(true);
                    }else{
                        BibleApplication.getConfig().setIsFreeUnlimitedApp(false);

                    }
                })
                .addOnFailureListener(exception -> {
                    BibleApplication.getConfig().setIsFreeUnlimitedApp(false);
                });
    }

    public synchronized static void getData() {
            
        // When the config reports a different quotes version, the stored check is cleared so the
        // following background run downloads again.
        if (BibleApplication.getConfig().isQuotesDifferentVersion()){
            SharedPrefUtils.saveBoolean("STORAGE_ALREADY_CHECKED", false);
        }
        RunnerUtils.runBackground(new RunnerUtils.RunnerResultCallback<Object>() {
            @Override
            public Object onBackgroundResult() {
                getDataInternal();
                return super.onBackgroundResult();
            }
        });
    }

    private synchronized static void getDataInternal() {

        // When offline, the method returns without setting any flag, so a later call tries again.
        if(Utils.isInternetConnection(BibleApplication.getContext(),false) == false) return;

        boolean alreadyChecked = SharedPrefUtils.getBoolean("STORAGE_ALREADY_CHECKED", false);

        if(alreadyChecked) return;

        if(executing == true) return;

        executing = true;

        getBackendDataInternal();

        String encodedReference = "Z3M6Ly9jaXRhdGUtZGluLWJpYmxpZS5hcHBzcG90LmNvbS9jb252ZXJ0Y3N2LWFuZHJvaWQtdjIuNS4zLnppcA==";
        StorageReference storageRef = firebaseStorage.getReferenceFromUrl(Base64Helper.base64Decode(encodedReference));

        storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {

                // Only a non-empty download is saved. The quotes are stored before loadLinks runs,
                // and the check flag is set last, so later getData calls skip the download until
                // the flag is cleared again.
                if (bytes != null && bytes.length != 0) {

                    AppSettings.saveQuotesToPref(readZipData(bytes));

                    BibleApplication.getConfig().loadLinks();

                    SharedPrefUtils.saveBoolean("STORAGE_ALREADY_CHECKED", true);

                }
                executing = false;

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                executing = false;
            }
        });

    }

    /**
     * Reads only the first zip entry as text and joins its lines with "\n" without a trailing
     * newline; an entry "a\r\nb\n" becomes "a\nb". Any exception is logged and whatever was read
     * so far is returned, possibly an empty string.
     */
    private static String readZipData(byte[] data) {

        StringBuilder stringBuilder = new StringBuilder();

        try {

            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            ZipInputStream zipInputStream = new ZipInputStream(byteStream);

            try {
                zipInputStream.getNextEntry();
                Scanner s = new Scanner(zipInputStream);
                int cnt = 0;
                while (s.hasNextLine()) {
                    if (cnt != 0) {
                        stringBuilder.append("\n");
                    }
                    stringBuilder.append(s.nextLine());
                    cnt++;
                }
                try {
                    byteStream.close();
                    zipInputStream.close();
                } catch (Exception ex) {
                    LogService.error(ex);
                }

            } catch (Exception e) {
                LogService.error(e);
            }
        } catch (Exception e) {
            LogService.error(e);
        }

        return stringBuilder.toString();
    }

}
