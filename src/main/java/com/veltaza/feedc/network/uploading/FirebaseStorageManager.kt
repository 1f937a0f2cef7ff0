/*
 * Uploads images, comment media and chat media to Firebase Storage and deletes stored files,
 * handing back download URLs through listener callbacks. All storage work goes through
 * getCurrentStorage, which may sign in anonymously first and so can run its action later on a task
 * callback rather than inside the call. Each upload builds a unique file name and content type,
 * turns the input into a byte array, and puts it under a folder chosen by the release flag. It
 * then requests the download URL and reports that URL, or an error, to the listener. The two
 * storage instances and their emulator setting are shared by every caller of this singleton.
 */
package com.veltaza.feedc.network.uploading

import android.net.Uri
import com.veltaza.feedc.application.App
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.toPath
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.CompletionImageListener
import com.veltaza.feedc.utils.CompressionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.File
import java.util.UUID

/**
 * A Kotlin object, so the two instances and the init block below are created once, on first
 * access.
 */
object FirebaseStorageManager {

    /**
     * Default-bucket instance, used only when anonymous sign-in ends without a current user.
     */
    private var defaultStorage: FirebaseStorage = FirebaseStorage.getInstance()
    /**
     * Instance bound to a named bucket; chosen whenever a Firebase user exists.
     */
    private var mainStorage: FirebaseStorage = FirebaseStorage.getInstance("gs://feedc-storage")

    /**
     * Runs before any method can reach the instances, so the emulator setting is applied before
     * either instance starts a request. A server value with no port gives -1 from Uri, and a
     * missing host becomes an empty string.
     */
    init {
        // A server override takes the uploads too, through the storage emulator API.
        SharedPreferenceManager.serverUrl?.let { Uri.parse(it) }?.let { server ->
            listOf(defaultStorage, mainStorage).forEach { it.useEmulator(server.host ?: "", server.port) }
        }
    }

    /**
     * Read on every access, so the folder getters below follow the current preference without a
     * restart.
     */
    private val isRelease: Boolean get() = SharedPreferenceManager.isRelease

    /**
     * Each folder getter returns the plain name in release and a _debug variant otherwise; for
     * example, isRelease false gives "users_debug". Profile images and covers both land in this
     * folder.
     */
    internal val usersFolder: String get() = if (!isRelease) "users_debug" else "users"
    val postsFolder: String get() = if (!isRelease) "posts_debug" else "posts"
    val commentsFolder: String get() = if (!isRelease) "comments_debug" else "comments"
    val chatsFolder: String get() = if (!isRelease) "chats_debug" else "chats"
    internal val eventsFolder: String get() = if (!isRelease) "events_debug" else "events"
    internal val chatsAvatarFolder: String get() = if (!isRelease) "chats_avatar_debug" else "chats_avatar"


    // Uses the main bucket when signed in (anonymously if needed), otherwise falls back to the default bucket
    private fun getCurrentStorage(action: (FirebaseStorage) -> Unit) {

        // An existing session, anonymous or not, goes straight to the main bucket, and the action
        // runs synchronously.
        if (FirebaseAuth.getInstance().currentUser != null) {
            action(mainStorage)
        } else FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener {
            // The complete listener fires on both outcomes, so the action runs once after the
            // sign-in task ends: main bucket on success with a user, default bucket otherwise.
            if (it.isSuccessful && FirebaseAuth.getInstance().currentUser != null) {
                action(mainStorage)
            } else {
                // The event carries the exception message, which is null when the task succeeded
                // but left no current user.
                AnalyticsManager.getInstance(App.appContext)?.sendGeneralEvent("Fail: Firebase Auth", "none", hashMapOf("Error" to it.exception?.localizedMessage))
                action(defaultStorage)
            }
        }.addOnFailureListener {
            // This listener only logs; on a failed sign-in the complete listener above still picks
            // the default bucket.
            AnalyticsManager.getInstance(App.appContext)?.sendGeneralEvent("Fail: Firebase Auth", "none", hashMapOf("Error" to it.localizedMessage))
        }
    }

    /**
     *  Images
     */
    fun uploadProfileImage(uri: Uri?, listener: CompletionImageListener) {
        // The name is a random UUID followed by the epoch millis, with no separator and no
        // extension (36 characters, then 13 digits), so names do not repeat between uploads.
        val fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString()
        // The jpeg content type is set whatever CompressionManager returns.
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()

        // A null uri is not an error: the listener gets onSuccess(null), meaning no image, and
        // nothing is uploaded.
        uri?.let {
            try {
                // When sign-in is needed, this lambda runs later on a task callback, after this
                // try block has already returned.
                getCurrentStorage { storage ->
                    val file = CompressionManager.compressAvatar(App.appContext, uri)?.readBytes()
                    // The target path is usersFolder/fileName in whichever bucket
                    // getCurrentStorage chose.
                    val storageRef = storage.getReference(usersFolder)?.child(fileName)

                    // A null result from the compression call becomes onError(null), so the
                    // listener gets an error with no message.
                    file?.let {
                        storageRef?.putBytes(file, metadata)?.addOnCompleteListener { uploadCompleted ->
                            if (uploadCompleted.isSuccessful) {
                                // The URL is requested only after the bytes are stored, chaining
                                // two tasks into one listener callback.
                                storageRef.downloadUrl.addOnCompleteListener { downloadCompleted ->
                                    if (downloadCompleted.isSuccessful) {
                                        // The result is the download Uri the caller keeps to show
                                        // the image later.
                                        listener.onSuccess(downloadCompleted.result)
                                    } else {
                                        listener.onError(downloadCompleted.exception?.localizedMessage)
                                    }
                                }
                            } else {
                                listener.onError(uploadCompleted.exception?.localizedMessage)
                            }
                        }
                    } ?: listener.onError(null)
                }
            } catch (e: Throwable) {
                // A thrown error is reported through onError.
                listener.onError(e.localizedMessage)
            }
        } ?: listener.onSuccess(null)
    }
    /**
     * Same flow as uploadProfileImage, also into usersFolder, but the bytes come from
     * compressPostImage instead of compressAvatar.
     */
    fun uploadProfileCover(uri: Uri?, listener: CompletionImageListener) {
        val fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString()
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()

        uri?.let {
            try {
                getCurrentStorage { storage ->
                    val file = CompressionManager.compressPostImage(App.appContext, uri)?.readBytes()
                    val storageRef = storage.getReference(usersFolder)?.child(fileName)

                    file?.let {
                        storageRef?.putBytes(file, metadata)?.addOnCompleteListener { uploadCompleted ->
                            if (uploadCompleted.isSuccessful) {
                                storageRef.downloadUrl.addOnCompleteListener { downloadCompleted ->
                                    if (downloadCompleted.isSuccessful) {
                                        listener.onSuccess(downloadCompleted.result)
                                    } else {
                                        listener.onError(downloadCompleted.exception?.localizedMessage)
                                    }
                                }
                            } else {
                                listener.onError(uploadCompleted.exception?.localizedMessage)
                            }
                        }
                    } ?: listener.onError(null)
                }
            } catch (e: Throwable) {
                listener.onError(e.localizedMessage)
            }
        } ?: listener.onSuccess(null)
    }

    /**
     * Same flow as uploadProfileImage with compressAvatar, but the file goes under
     * chatsAvatarFolder.
     */
    fun uploadChatAvatar(uri: Uri?, listener: CompletionImageListener) {
        val fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString()
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()

        uri?.let {
            try {
                getCurrentStorage { storage ->
                    val file = CompressionManager.compressAvatar(App.appContext, uri)?.readBytes()
                    val storageRef = storage.getReference(chatsAvatarFolder)?.child(fileName)

                    file?.let {
                        storageRef?.putBytes(file, metadata)?.addOnCompleteListener { uploadCompleted ->
                            if (uploadCompleted.isSuccessful) {
                                storageRef.downloadUrl.addOnCompleteListener { downloadCompleted ->
                                    if (downloadCompleted.isSuccessful) {
                                        listener.onSuccess(downloadCompleted.result)
                                    } else {
                                        listener.onError(downloadCompleted.exception?.localizedMessage)
                                    }
                                }
                            } else {
                                listener.onError(uploadCompleted.exception?.localizedMessage)
                            }
                        }
                    } ?: listener.onError(null)
                }
            } catch (e: Throwable) {
                listener.onError(e.localizedMessage)
            }
        } ?: listener.onSuccess(null)
    }

    /**
     * Same flow as uploadProfileCover with compressPostImage, stored under eventsFolder.
     */
    fun uploadEventPhoto(uri: Uri?, listener: CompletionImageListener) {
        val fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString()
        val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()

        uri?.let {
            try {
                getCurrentStorage { storage ->
                    val file = CompressionManager.compressPostImage(App.appContext, uri)?.readBytes()
                    val storageRef = storage.getReference(eventsFolder)?.child(fileName)

                    file?.let {
                        storageRef?.putBytes(file, metadata)?.addOnCompleteListener { uploadCompleted ->
                            if (uploadCompleted.isSuccessful) {
                                storageRef.downloadUrl.addOnCompleteListener { downloadCompleted ->
                                    if (downloadCompleted.isSuccessful) {
                                        listener.onSuccess(downloadCompleted.result)
                                    } else {
                                        listener.onError(downloadCompleted.exception?.localizedMessage)
                                    }
                                }
                            } else {
                                listener.onError(uploadCompleted.exception?.localizedMessage)
                            }
                        }
                    } ?: listener.onError(null)
                }
            } catch (e: Throwable) {
                listener.onError(e.localizedMessage)
            }
        } ?: listener.onSuccess(null)
    }


    /**
     *  Other
     */

    fun uploadCommentMedia(attachment: Attachment, listener: UploadingListener?) {
        // Unlike the image methods, this path reports progress and takes a nullable listener, so
        // every callback goes through ?. and nothing is reported when the listener is null. The
        // 2000 ms retry limit set next stays on the shared instance, so later uploads from any
        // method on that bucket also stop retrying after 2 seconds.
        getCurrentStorage { storage ->
            storage.maxUploadRetryTimeMillis = 2000

            val metadata: StorageMetadata
            val fileName: String
            // The type is a lowercase string compared with the enum name; for example,
            // MediaType.VIDEO gives "video". Only that type gets the .mp4 suffix and video/mp4,
            // and every other type is named and tagged as jpeg.
            if (attachment?.type == MediaType.VIDEO.name.toLowerCase()) {
                fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString() + ".mp4"
                metadata = StorageMetadata.Builder().setContentType("video/mp4").build()

            } else {
                fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString()
                metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
            }


            // A missing fileUri ends in onError(null) without touching storage.
            if (attachment?.fileUri != null) {
                try {

                    val file: ByteArray?
                    if (attachment?.type == MediaType.PHOTO.name.toLowerCase()) {
                        // Only photos pass through compressPostImage; any other type is read whole
                        // from its path into memory.
                        file = CompressionManager.compressPostImage(App.appContext, attachment?.fileUri)?.readBytes()
                    } else {
                        // toPath turns the Uri into a filesystem path. File(path) and readBytes
                        // throw if the path is null or unreadable, and the catch below turns that
                        // into onError(null).
                        val path = attachment?.fileUri?.toPath()
                        val videoFile = File(path)
                        file = videoFile.readBytes()
                    }


                    // Only a null result from the photo branch can reach the elvis branch, since
                    // readBytes on a File returns a non-null array.
                    file?.let {

                        val commentStorage = storage.getReference(commentsFolder)
                        // Files are grouped per user as commentsFolder/userId/fileName.
                        val userStorage = commentStorage?.child(SharedPreferenceManager.userId.toString())
                        val storageRef = userStorage?.child(fileName)

                        storageRef
                                ?.putBytes(file, metadata)
                                ?.addOnProgressListener { taskSnapshot ->
                                    if (taskSnapshot.error != null) {
                                        listener?.onError(null)
                                    } else {
                                        // This is the percentage of bytes sent, as a Double:
                                        // 512,000 of 2,048,000 bytes gives 25.0. This listener may
                                        // fire several times before completion.
                                        listener?.onProgress((100.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount)
                                    }
                                }
                                ?.addOnCompleteListener { uploadCompleted ->
                                    if (uploadCompleted.isSuccessful) {
                                        // The download URL is requested only once the upload task
                                        // succeeded.
                                        storageRef.downloadUrl.addOnCompleteListener { downloadCompleted ->
                                            if (downloadCompleted.isSuccessful) {
                                                // The attachment is passed back unchanged, so the
                                                // caller can match the URL to the item it queued.
                                                listener?.onComplete(downloadCompleted.result, attachment)
                                            } else {
                                                listener?.onError(downloadCompleted.exception?.localizedMessage)
                                            }
                                        }
                                    } else {
                                        listener?.onError(uploadCompleted.exception?.localizedMessage)
                                    }
                                }
                    } ?: listener?.onError(null)

                } catch (e: Throwable) {
                    // Any thrown error, including a failed file read, is reported without its
                    // message.
                    listener?.onError(null)
                }
            } else {
                listener?.onError(null)
            }

        }

    }

    /**
     * Same flow as uploadCommentMedia, including the shared retry limit, but it adds audio and
     * stores under chatsFolder.
     */
    fun uploadChatMedia(postUpload: Attachment, listener: UploadingListener?) {
        getCurrentStorage { storage ->
            storage.maxUploadRetryTimeMillis = 2000

            val metadata: StorageMetadata
            val fileName: String
            // Video gets .mp4 and video/mp4, audio gets .m4a and audio/m4a, and every other type
            // falls through to a bare name tagged image/jpeg.
            when {
                postUpload?.type == MediaType.VIDEO.name.toLowerCase() -> {
                    fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString() + ".mp4"
                    metadata = StorageMetadata.Builder().setContentType("video/mp4").build()
                }
                postUpload?.type == MediaType.AUDIO.name.toLowerCase() -> {
                    fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString() + ".m4a"
                    metadata = StorageMetadata.Builder().setContentType("audio/m4a").build()


                }
                else -> {
                    fileName = UUID.randomUUID().toString() + System.currentTimeMillis().toString()
                    metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
                }
            }

            if (postUpload?.fileUri != null) {
                try {
                    val file: ByteArray?

                    if (postUpload?.type == MediaType.PHOTO.name.toLowerCase()) {
                        // Photos are the only type passed to compressPostImage; video, audio and
                        // any other type are read as raw bytes from their path.
                        file = CompressionManager.compressPostImage(App.appContext, postUpload?.fileUri)?.readBytes()
                    } else {
                        val path = postUpload?.fileUri?.toPath()
                        val videoFile = File(path)
                        file = videoFile.readBytes()
                    }

                    file?.let {

                        val chatsStorage = storage.getReference(chatsFolder)
                        // The path is chatsFolder/userId/fileName, one folder per user.
                        val userStorage = chatsStorage?.child(SharedPreferenceManager.userId.toString())
                        val storageRef = userStorage?.child(fileName)


                        storageRef
                                ?.putBytes(file, metadata)
                                ?.addOnProgressListener { taskSnapshot ->
                                    if (taskSnapshot.error != null) {
                                        listener?.onError(null)
                                    } else {
                                        // Same percentage as in uploadCommentMedia: 3 MB of 4 MB
                                        // sent gives 75.0.
                                        listener?.onProgress((100.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount)
                                    }
                                }
                                ?.addOnCompleteListener { uploadCompleted ->
                                    if (uploadCompleted.isSuccessful) {
                                        storageRef.downloadUrl.addOnCompleteListener { downloadCompleted ->
                                            if (downloadCompleted.isSuccessful) {
                                                // Returns the download URL together with the same
                                                // Attachment object.
                                                listener?.onComplete(downloadCompleted.result, postUpload)
                                            } else {
                                                listener?.onError(downloadCompleted.exception?.localizedMessage)
                                            }
                                        }
                                    } else {
                                        listener?.onError(uploadCompleted.exception?.localizedMessage)
                                    }
                                }
                    } ?: listener?.onError(null)

                } catch (e: Throwable) {
                    // Errors thrown while building or reading the bytes are reported as
                    // onError(null).
                    listener?.onError(null)
                }
            } else {
                listener?.onError(null)
            }

        }
    }

    //////////////////////////////////////////////////////////////
    /**
     * DELETE
     */
    //////////////////////////////////////////////////////////////
    fun deleteFile(url: String?) {
        // Storage is resolved first, so even a null or empty url can trigger anonymous sign-in
        // before being ignored.
        getCurrentStorage { storage ->
            url?.let {
                if (url.isNotEmpty()) {
                    // getReferenceFromUrl throws IllegalArgumentException for a URL it cannot map
                    // to this instance's bucket; that case yields null and is skipped.
                    val fileRef = try { storage.getReferenceFromUrl(it) } catch (e: IllegalArgumentException) { null }
                    // Both listeners are empty, so callers get no result and a failed delete goes
                    // unreported.
                    fileRef?.delete()?.addOnSuccessListener { }?.addOnFailureListener {  }
                }
            }
        }
    }

}
