package com.google.firebase.storage;

/**
 * Stand-in for Cloud Storage's failure (see FirebaseStorage).
 */
public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
