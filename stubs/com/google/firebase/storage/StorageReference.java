package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Cloud Storage object reference (see FirebaseStorage): downloads run on a
 * background thread and fail, as the real ones do, when the object is absent or too large.
 */
public class StorageReference {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        storage.requested(path);
        return Tasks.call(EXECUTOR, () -> {
            String folder = System.getProperty(FirebaseStorage.FOLDER_PROPERTY, "");
            File file = new File(folder, path);
            if (folder.isEmpty() || !file.isFile()) {
                throw new StorageException("Object does not exist at location.");
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new StorageException("the maximum allowed buffer size was exceeded.");
            }
            return Files.readAllBytes(file.toPath());
        });
    }
}
