// Stand-in for Firebase Storage's UploadTask (com.google.firebase:firebase-storage): PUTs the bytes
// to the storage server on a background thread, retrying failed connections until
// maxUploadRetryTimeMillis has passed, and reports progress and the result on the main thread.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private static final int CHUNK = 64 * 1024;
    private static final long RETRY_PAUSE_MILLIS = 1000;

    private final FirebaseStorage storage;
    private final String path;
    private final byte[] bytes;
    private final StorageMetadata metadata;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    UploadTask(FirebaseStorage storage, String path, byte[] bytes, StorageMetadata metadata) {
        this.storage = storage;
        this.path = path;
        this.bytes = bytes;
        this.metadata = metadata;
    }

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final Exception error;

        TaskSnapshot(long bytesTransferred, Exception error) {
            this.bytesTransferred = bytesTransferred;
            this.error = error;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return bytes.length;
        }

        public Exception getError() {
            return error;
        }
    }

    void start() {
        StorageReference.NETWORK.execute(this::run);
    }

    /**
     * Each retry sends the whole body again from byte 0 after a fixed one-second pause, while
     * Firebase resumes its upload session and backs off exponentially. Failures here surface as
     * the raw IOException or IllegalStateException rather than as Firebase's StorageException.
     */
    private void run() {
        long started = System.currentTimeMillis();
        while (true) {
            try {
                String url = storage.objectUrl(path);
                upload(url);
                source.setResult(new TaskSnapshot(bytes.length, null));
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() - started + RETRY_PAUSE_MILLIS > storage.getMaxUploadRetryTimeMillis()) {
                    source.setException(e);
                    return;
                }
                try {
                    Thread.sleep(RETRY_PAUSE_MILLIS);
                } catch (InterruptedException interrupted) {
                    source.setException(e);
                    return;
                }
            } catch (RuntimeException e) {
                source.setException(e);
                return;
            }
        }
    }

    private void upload(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            String contentType = metadata != null ? metadata.getContentType() : null;
            connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                int sent = 0;
                do {
                    int count = Math.min(CHUNK, bytes.length - sent);
                    out.write(bytes, sent, count);
                    sent += count;
                    reportProgress(new TaskSnapshot(sent, null));
                } while (sent < bytes.length);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IllegalStateException("Upload failed: HTTP " + code + " for " + path);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void reportProgress(TaskSnapshot snapshot) {
        mainHandler.post(() -> {
            for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                listener.onProgress(snapshot);
            }
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    /**
     * Unlike Firebase's UploadTask, this one has no cancel, pause or resume, so the result here is
     * only what the completion source holds, and run never cancels it.
     */
    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(completed -> listener.onComplete(this));
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(Executor executor, OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(executor, completed -> listener.onComplete(this));
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(Activity activity, OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(activity, completed -> listener.onComplete(this));
        return this;
    }
}
