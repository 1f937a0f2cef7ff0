// Stand-in for Firebase Storage's FirebaseStorage (com.google.firebase:firebase-storage): one cached
// instance per bucket; objects live on the storage server set by useEmulator(host, port), at
// http://<host>:<port>/storage/o/<url-encoded object path> (PUT stores, GET serves, DELETE removes).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final String DEFAULT_BUCKET = "";
    private static final String OBJECTS_PATH = "/storage/o/";
    private static final Map<String, FirebaseStorage> instances = new HashMap<>();

    private final String bucket;
    private volatile String emulatorHost;
    private volatile int emulatorPort = -1;
    private volatile long maxUploadRetryTimeMillis = 600000;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return getInstance(DEFAULT_BUCKET);
    }

    /** {@code url} names the bucket, e.g. "gs://my-bucket"; the same bucket always gives the same instance. */
    public static synchronized FirebaseStorage getInstance(String url) {
        String bucket = url == null ? DEFAULT_BUCKET : url.replaceFirst("^gs://", "").replaceAll("/+$", "");
        FirebaseStorage storage = instances.get(bucket);
        if (storage == null) {
            storage = new FirebaseStorage(bucket);
            instances.put(bucket, storage);
        }
        return storage;
    }

    /** Points this instance at the storage server on {@code host}:{@code port}. */
    public void useEmulator(String host, int port) {
        emulatorHost = host;
        emulatorPort = port;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /**
     * Accepts "gs://bucket/path" and download URLs whose path holds "/o/<url-encoded object path>"
     * (as this stand-in's downloadUrl gives); anything else is not a storage URL.
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (fullUrl == null) {
            throw new IllegalArgumentException("The storage Uri must not be null");
        }
        if (fullUrl.startsWith("gs://")) {
            String rest = fullUrl.substring("gs://".length());
            int slash = rest.indexOf('/');
            return getReference(slash < 0 ? "" : rest.substring(slash + 1));
        }
        Uri uri = Uri.parse(fullUrl);
        String encodedPath = uri.getEncodedPath();
        int objects = encodedPath == null ? -1 : encodedPath.lastIndexOf("/o/");
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || objects < 0) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        try {
            return getReference(URLDecoder.decode(encodedPath.substring(objects + 3), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public long getMaxUploadRetryTimeMillis() {
        return maxUploadRetryTimeMillis;
    }

    public void setMaxUploadRetryTimeMillis(long maxUploadRetryTimeMillis) {
        this.maxUploadRetryTimeMillis = maxUploadRetryTimeMillis;
    }

    String getBucket() {
        return bucket;
    }

    /** The address that stores and serves the object at {@code path}. */
    String objectUrl(String path) {
        if (emulatorHost == null || emulatorPort < 0) {
            throw new IllegalStateException("No storage server: call FirebaseStorage.useEmulator(host, port) first");
        }
        try {
            return "http://" + emulatorHost + ":" + emulatorPort + OBJECTS_PATH
                    + URLEncoder.encode(path, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
