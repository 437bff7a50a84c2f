package com.google.firebase.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Cloud Storage, which no registry serves: a small object store that reads
 * each object from a local folder. The system property "firebase.storage.folder" names the folder;
 * it is empty by default, so every object is absent. gs://bucket/path reads FOLDER/path.
 */
public class FirebaseStorage {
    public static final String FOLDER_PROPERTY = "firebase.storage.folder";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private final List<String> requestedPaths = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.indexOf('/', 5) < 0) {
            throw new IllegalArgumentException("The storage Uri could not be parsed.");
        }
        return new StorageReference(this, url.substring(url.indexOf('/', 5) + 1));
    }

    /**
     * The object paths read so far, so that a run can learn where an object is to be placed.
     */
    public List<String> getRequestedPaths() {
        return new ArrayList<>(requestedPaths);
    }

    void requested(String path) {
        requestedPaths.add(path);
    }
}
