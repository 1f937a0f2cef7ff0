// Stand-in for Firebase Storage's StorageReference (com.google.firebase:firebase-storage): an object
// path in a FirebaseStorage bucket, uploaded to and served by the storage server.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    static final Executor NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "storage-network");
        thread.setDaemon(true);
        return thread;
    });

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at {@code pathString} below this one; empty segments are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Starts uploading {@code bytes} with the metadata's content type; progress and completion come on the main thread. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        UploadTask task = new UploadTask(storage, path, bytes, metadata);
        task.start();
        return task;
    }

    /** The address that serves this object's bytes. */
    public Task<Uri> getDownloadUrl() {
        try {
            return Tasks.forResult(Uri.parse(storage.objectUrl(path)));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** Removes the object from the storage server. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        NETWORK.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(storage.objectUrl(path)).openConnection();
                try {
                    connection.setRequestMethod("DELETE");
                    int code = connection.getResponseCode();
                    if (code / 100 == 2) {
                        source.setResult(null);
                    } else {
                        source.setException(new IOException("Delete failed: HTTP " + code + " for " + path));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
