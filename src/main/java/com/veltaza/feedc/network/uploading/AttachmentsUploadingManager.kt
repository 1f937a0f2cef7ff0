/*
 * Uploads post attachments in three ways: videos as resumable byte-range chunks, local images as
 * multipart bodies, and images by remote URL. For video, uploadVideo copies the content URI into
 * an internal file. It then reuses the attachment's upload id or requests a new one, optionally
 * creating the post through createPostVideo first. uploadVideoToUrlChunks then stores ChunkModel
 * ranges on the attachment, and sendRequest PUTs them one at a time, calling itself from each
 * OkHttp callback. The single object-wide videoRetriesCount counts consecutive failures across id
 * requests and chunk uploads, and the third failure in a row clears the attachment's upload state
 * and reports onError.
 */
package com.veltaza.feedc.network.uploading

import android.os.CancellationSignal
import com.veltaza.feedc.application.App
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.ChunkModel
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.utils.FileUtils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

object AttachmentsUploadingManager {

    /**
     * Consecutive-failure counter shared by every video upload, since the object is a singleton,
     * so parallel uploads count against one limit. It returns to 0 after any success or after
     * giving up.
     */
    private var videoRetriesCount: Int = 0

    /**
     * Callbacks for one upload; onProgress receives a percentage from 0 to 100. OkHttp callbacks
     * reach it on OkHttp's threads, and Rx-driven callbacks reach it on the main thread.
     */
    interface AttachmentsUploadingListener {
        fun onComplete(uploadedUrl: String?, attachment: PostLink)

        fun onProgress(progress: Double)

        fun onError(error: String?, throwable: Throwable? = null)
    }

    /**
     * Every chunk of one video is PUT to this same URL, with the upload id as the last path
     * segment.
     */
    private fun getVideoUploadUrl(uploadId: String) = "${PostsNetworkManager.baseUrl}video-uploads/v2/attachments/uploads/$uploadId"

    private fun getImageUploadFromBodyUrl() = "${PostsNetworkManager.baseUrl}images/post/fromBody"

    private fun getImageUploadLinkFromUrl() = "${PostsNetworkManager.baseUrl}images/post/fromUrl"

    /**
     * Creates the post for an upload id through PostingRepository. completeCallback runs only when
     * the success payload is a JsonObject; any other payload calls neither callback. If the signal
     * is already canceled, nothing is subscribed.
     */
    fun createPostVideo(postModel: PostModel, uploadID: String?, attachment: PostLink, completeCallback: () -> Unit, errorCallback: (Throwable) -> Unit, cancellationSignal: CancellationSignal? = null) {
        val observer = object : BaseRequestObserver() {

            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    completeCallback()
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                errorCallback(error)
            }
        }

        if (cancellationSignal?.isCanceled == true) {
            return
        }

        // subscribeOn(io) runs the request off the main thread, and observeOn delivers the
        // observer callbacks on the main thread.
        PostingRepository.createPostVideo(postModel, uploadID, attachment)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * Asynchronous and callback-driven; it returns before any network work. If there is no fileUri
     * or the video is already uploaded, it completes immediately with the existing attachment.url.
     * Otherwise it copies the file and then either resumes with the known upload id or asks the
     * server for a new one. Retries re-enter this method, so the file is copied again each time.
     */
    fun uploadVideo(attachment: PostLink, postModel: PostModel? = null, uploadingListener: AttachmentsUploadingListener?, cancellationSignal: CancellationSignal? = null) {
        if (attachment.fileUri != null && attachment.isVideoUploaded.not()) {
            FileUtils.copyAsync(App.getAppContext(), attachment.fileUri!!, FileUtils.createInternalFile(App.getAppContext(), FileUtils.FileType.VIDEO)) { file ->
                if (cancellationSignal?.isCanceled == true) {
                    return@copyAsync
                }

                if (file != null) {
                    var chunksCancelationSignal: CancellationSignal? = null

                    // A known upload id means a resumed upload. The chunkList kept on the
                    // attachment lets sending continue from the first unsent chunk without asking
                    // for a new id.
                    if (attachment.uploadID != null) {
                        // A fresh signal per chunk run; the outer signal's cancel listener
                        // forwards cancellation to it.
                        chunksCancelationSignal = CancellationSignal()
                        cancellationSignal?.setOnCancelListener {
                            chunksCancelationSignal?.cancel()
                        }
                        uploadVideoToUrlChunks(attachment.uploadID, getVideoUploadUrl(attachment.uploadID!!), attachment, file, uploadingListener, chunksCancelationSignal)
                    } else {
                        // Handles the response to the new-upload-id request. Both the missing-id
                        // case and transport errors retry by calling uploadVideo again with the
                        // same arguments.
                        val observer = object : BaseRequestObserver() {
                            override fun onRequestSuccess(json: Any) {
                                if (json !is JsonObject) {
                                    return
                                }

                                // No upload id in the response: retry, giving up after three attempts
                                if (!json.has("data") || !json.get("data").asJsonObject.has("upload_id")) {
                                    // Example: the first two responses without an id leave the
                                    // count at 1 and 2 and retry. The third makes it 3, which is
                                    // above 2, so the state is reset and onError(null) fires.
                                    videoRetriesCount++

                                    if (videoRetriesCount > 2) {
                                        videoRetriesCount = 0
                                        attachment.uploadID = null
                                        attachment.isVideoUploaded = false
                                        attachment.chunkList.clear()

                                        uploadingListener?.onError(null)
                                    } else {
                                        uploadVideo(attachment, postModel, uploadingListener, cancellationSignal)
                                    }
                                    return
                                }
                                // A valid id ends the failure streak before chunks begin.
                                videoRetriesCount = 0
                                val uploadId: String

                                val dataObject = json.get("data").asJsonObject
                                uploadId = dataObject["upload_id"].asString

                                // With a post model, chunks are sent only after the post is
                                // created with this id. A failure there reports onError without
                                // touching the retry counter.
                                if (postModel != null) {
                                    createPostVideo(postModel, uploadId, attachment, {
                                        attachment.uploadID = uploadId
                                        // Assigning the captured var matters because the cancel
                                        // listener below reads it when cancel happens. A later
                                        // cancel therefore reaches this new signal.
                                        chunksCancelationSignal = CancellationSignal()

                                        uploadVideoToUrlChunks(uploadId, getVideoUploadUrl(uploadId), attachment, file, uploadingListener, chunksCancelationSignal)
                                    }, {
                                        uploadingListener?.onError(it.localizedMessage)
                                    }, cancellationSignal)
                                } else {
                                    attachment.uploadID = uploadId
                                    chunksCancelationSignal = CancellationSignal()

                                    uploadVideoToUrlChunks(uploadId, getVideoUploadUrl(uploadId), attachment, file, uploadingListener, chunksCancelationSignal)
                                }
                            }

                            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                                // Transport or server error on the id request follows the same
                                // three-attempt rule, but passes the throwable to onError.
                                videoRetriesCount++

                                if (videoRetriesCount > 2) {
                                    videoRetriesCount = 0

                                    uploadingListener?.onError(error.localizedMessage, error)
                                } else {
                                    uploadVideo(attachment, postModel, uploadingListener, cancellationSignal)
                                }
                            }
                        }

                        // Canceling disposes the pending id request and stops any chunk run
                        // already started from it.
                        cancellationSignal?.setOnCancelListener {
                            observer.dispose()
                            chunksCancelationSignal?.cancel()
                        }

                        if (cancellationSignal?.isCanceled == true) {
                            return@copyAsync
                        }

                        // The id is requested with an empty parameter map. If instance is null, no
                        // request is made and the listener gets no callback.
                        PostsNetworkManager.instance?.generateNewVideoTempFile(HashMap())?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
                    }
                } else {
                    // The copy produced no file, so the upload state is cleared and the error is
                    // reported without a message.
                    attachment.uploadID = null
                    attachment.isVideoUploaded = false
                    attachment.chunkList.clear()

                    uploadingListener?.onError(null)
                }
            }
        } else {
            // Nothing to send; the attachment's existing url is treated as the upload result.
            attachment.isVideoUploaded = true

            uploadingListener?.onComplete(attachment.url, attachment)
        }
    }

    /**
     * Builds the chunk list only when it is empty and the video is not yet uploaded. A non-empty
     * list left by an earlier attempt is reused, so a retry resumes rather than restarting.
     */
    private fun uploadVideoToUrlChunks(uploadId: String?, uploadUrl: String, attachment: PostLink, file: File, uploadingListener: AttachmentsUploadingListener?, cancellationSignal: CancellationSignal? = null) {
        if (attachment.chunkList.isEmpty() && attachment.isVideoUploaded.not()) {
            // Split the file into byte ranges of the configured chunk size
            val fileLength = file.length()
            // The preference value is scaled by 1000 × 1024. For example, 5 gives 5,120,000 bytes
            // per chunk.
            val chunkSize = (SharedPreferenceManager.chunkSize * 1000).toLong() * 1024
            // Ceiling division: a 12,000,000-byte file with 5,120,000-byte chunks gives 2 full
            // chunks plus 1 partial, so 3. An empty file gives 0 chunks, and sendRequest then
            // completes at once.
            val chunks = (fileLength / chunkSize) + if (fileLength % chunkSize != 0L) 1 else 0
            val chunkList = ArrayList<ChunkModel>()

            var counter = 0L
            while (counter < chunks) {
                val chunkStart = (chunkSize * counter)
                // The pre-increment moves counter to the next chunk inside this expression, and
                // the end offset is inclusive. For the example this yields 0–5119999,
                // 5120000–10239999 and 10240000–11999999, with the last chunk at 1,760,000 bytes.
                val chunkEnd = (minOf(chunkSize * ++counter, fileLength) - 1)

                val chunkModel = ChunkModel().apply {
                    this.chunkStart = chunkStart
                    this.chunkEnd = chunkEnd
                    this.summarySize = fileLength
                    this.chunkSize = chunkEnd - chunkStart + 1
                    // Every chunk stores the total count so progress can still be computed after
                    // earlier chunks are removed.
                    this.maxChunkCount = chunks
                }

                chunkList.add(chunkModel)
            }

            attachment.chunkList = chunkList
        }

        if (cancellationSignal?.isCanceled == true) {
            return
        }

        sendRequest(file, uploadUrl, uploadId, attachment, uploadingListener, cancellationSignal)
    }

    /**
     * Always sends the head of chunkList. A successful response removes that chunk and recurses,
     * so chunks go out strictly in order, one request at a time. Reaching an empty list marks the
     * video uploaded and fires onComplete.
     */
    private fun sendRequest(file: File, uploadUrl: String, uploadId: String?, attachment: PostLink, uploadingListener: AttachmentsUploadingListener?, cancellationSignal: CancellationSignal? = null) {
        if (attachment.chunkList.isNotEmpty()) {
            val firstChunk = attachment.chunkList.first()
            val chunkEnd = firstChunk.chunkEnd
            val chunkStart = firstChunk.chunkStart
            val chunkSize = firstChunk.chunkSize
            val totalSize = firstChunk.summarySize
            val maxChunkCount = firstChunk.maxChunkCount
            // Only this chunk's bytes are loaded into memory: skip to the chunk start, then fill a
            // buffer of the chunk's size.
            val inputStream = FileInputStream(file)
            val buffer = ByteArray(chunkSize.toInt())
            inputStream.skip(chunkStart)
            inputStream.read(buffer)
            inputStream.close()

            val headers: MutableMap<String, String> = HashMap()
            // Inclusive byte range over the whole file, for example "bytes 0-5119999/12000000" for
            // the first chunk.
            headers["Content-Range"] = "bytes $chunkStart-$chunkEnd/$totalSize"
            headers["Content-type"] = "video/mp4"

            val request = Request.Builder()
                    .url(uploadUrl)
                    .headers(Headers.of(headers))
                    .put(ProgressableRequestBody(RequestBody.create(MediaType.parse("video/mp4"), buffer), object : ProgressableRequestBody.Listener {
                        override fun onRequestProgress(bytesWritten: Long, byteTotalSize: Long) {
                            val progress = (bytesWritten.toDouble() / byteTotalSize.toDouble()) * 100
                            // Completed chunks are the total minus the remaining list size; the
                            // chunk in flight is still in the list. Example: with 3 chunks, the
                            // second at 50% gives processed 1, so 33.3 + 16.7 = 50.
                            uploadingListener?.onProgress(getAverageProgress(progress, (maxChunkCount - attachment.chunkList.size).toInt(), maxChunkCount.toInt()))
                        }
                    }))
                    .build()

            val call = NetworkManager.getHttpClient().newCall(request)

            // Checked before enqueueing each chunk. A cancel while a chunk is in flight lets that
            // chunk finish but stops the chain at the next call.
            if (cancellationSignal?.isCanceled == true) {
                return
            }

            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // The body is not read, so it is closed at once to release the connection.
                    response.body()?.close()
                    // 308 counts as success alongside 200 and 201, and any of the three advances
                    // to the next chunk.
                    if (response.code() == 200 || response.code() == 201 || response.code() == 308) {
                        attachment.chunkList.remove(firstChunk)
                        videoRetriesCount = 0
                        sendRequest(file, uploadUrl, uploadId, attachment, uploadingListener, cancellationSignal)
                    } else {
                        // The same chunk is retried. The third consecutive failure discards the
                        // chunks and upload id, so the next uploadVideo starts over with a new id.
                        videoRetriesCount++

                        if (videoRetriesCount > 2) {
                            videoRetriesCount = 0
                            attachment.uploadID = null
                            attachment.isVideoUploaded = false
                            attachment.chunkList.clear()

                            uploadingListener?.onError(null)
                        } else {
                            sendRequest(file, uploadUrl, uploadId, attachment, uploadingListener, cancellationSignal)
                        }
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Network failure uses the same counter and limit as a bad status code, but
                    // passes the exception on.
                    videoRetriesCount++

                    if (videoRetriesCount > 2) {
                        videoRetriesCount = 0
                        attachment.uploadID = null
                        attachment.isVideoUploaded = false
                        attachment.chunkList.clear()

                        uploadingListener?.onError(e.localizedMessage, e)
                    } else {
                        sendRequest(file, uploadUrl, uploadId, attachment, uploadingListener, cancellationSignal)
                    }
                }
            })
        } else {
            // Every chunk has been accepted; the counter is reset so the next upload starts with a
            // clean streak.
            attachment.isVideoUploaded = true
            videoRetriesCount = 0

            uploadingListener?.onComplete(attachment.url, attachment)
        }
    }

    /**
     * Each finished chunk contributes an equal share of 100, plus the current chunk's percent
     * scaled by 1/size. A size of 0 is treated as a single chunk.
     */
    private fun getAverageProgress(progress: Double, processed: Int, size: Int): Double {
        return if (size == 0) {
            (processed * 100.0) + progress / 1
        } else {
            (processed * (100.0 / size)) + progress / size
        }
    }

    /**
     * Copies the image into an internal file and POSTs it as multipart form data. A random UUID
     * serves as both the name field and the file name.
     */
    fun uploadImage(attachment: PostLink, uploadingListener: AttachmentsUploadingListener, cancellationSignal: CancellationSignal? = null) {
        if (attachment.fileUri != null) {
            // Reported before the copy starts, so the caller sees the upload as begun.
            uploadingListener.onProgress(0.0)

            FileUtils.copyAsync(App.getAppContext(), attachment.fileUri!!, FileUtils.createInternalFile(App.getAppContext(), FileUtils.FileType.IMAGE)) { file ->
                if (file != null) {
                    val requestId = UUID.randomUUID().toString()

                    val nameBodyPart = MultipartBody.Part.createFormData("name", requestId)

                    val mediaBodyPart = MultipartBody.Part.createFormData("image", requestId,
                            ProgressableRequestBody(RequestBody.create(null, file), object : ProgressableRequestBody.Listener {
                                override fun onRequestProgress(bytesWritten: Long, byteTotalSize: Long) {
                                    val progress = (bytesWritten.toDouble() / byteTotalSize.toDouble()) * 100
                                    uploadingListener.onProgress(progress)
                                }
                            }))


                    val request = Request.Builder()
                            .url(getImageUploadFromBodyUrl())
                            .post(MultipartBody.Builder()
                                    .setType(MediaType.parse("multipart/form-data"))
                                    .addPart(nameBodyPart)
                                    .addPart(mediaBodyPart)
                                    .build())
                            .build()

                    val call = NetworkManager.getHttpClient()?.newCall(request)

                    // Set before enqueue so a later cancel aborts the call. OkHttp then delivers
                    // onFailure, which reports onError.
                    cancellationSignal?.setOnCancelListener {
                        call?.cancel()
                    }

                    if (cancellationSignal?.isCanceled == true) {
                        return@copyAsync
                    }

                    call?.enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            // Success requires one of these codes and an image key in the JSON
                            // body. The listener gets 100% just before onComplete.
                            if (response.code() == 200 || response.code() == 201 || response.code() == 308) {
                                try {
                                    val jsonObject = JSONObject(response.body()?.string())
                                    if (jsonObject.has("image")) {
                                        val url = jsonObject["image"] as? String
                                        uploadingListener.onProgress(100.0)
                                        uploadingListener.onComplete(url, attachment)
                                    }
                                } catch (throwable: Throwable) {
                                    // Covers an unreadable body or invalid JSON.
                                    uploadingListener.onError(throwable.localizedMessage, throwable)
                                }
                            } else {
                                // On a non-success code the body is closed unread, and the HTTP
                                // reason phrase becomes the error text.
                                response.body()?.close()
                                uploadingListener.onError(response.message())
                            }
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            uploadingListener.onError(e.localizedMessage, e)
                        }
                    })
                } else {
                    uploadingListener.onError(null)
                }
            }
        } else {
            uploadingListener.onError(null)
        }
    }

    /**
     * Sends the image's URL string as the image form field instead of file bytes. Its response
     * handling matches uploadImage, except that no 100% progress is reported.
     */
    fun uploadImageFromUrl(attachment: PostLink, uploadingListener: AttachmentsUploadingListener, cancellationSignal: CancellationSignal? = null) {
        if (attachment.image != null) {
            val nameBodyPart = MultipartBody.Part.createFormData("name", UUID.randomUUID().toString())
            val imageBodyPart = MultipartBody.Part.createFormData("image", attachment.image!!)

            val request = Request.Builder()
                    .url(getImageUploadLinkFromUrl())
                    .post(MultipartBody.Builder()
                            .setType(MediaType.parse("multipart/form-data"))
                            .addPart(nameBodyPart)
                            .addPart(imageBodyPart)
                            .build())
                    .build()

            val call = NetworkManager.getHttpClient()?.newCall(request)

            cancellationSignal?.setOnCancelListener {
                call?.cancel()
            }

            if (cancellationSignal?.isCanceled == true) {
                return
            }

            // Progress 0 is reported only once the call is about to be enqueued, after the cancel
            // check.
            uploadingListener.onProgress(0.0)

            call?.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (response.code() == 200 || response.code() == 201 || response.code() == 308) {
                        try {
                            val jsonObject = JSONObject(response.body()?.string())
                            if (jsonObject.has("image")) {
                                val url = jsonObject["image"] as? String
                                uploadingListener.onComplete(url, attachment)
                            }
                        } catch (throwable: Throwable) {
                            uploadingListener.onError(throwable.localizedMessage, throwable)
                        }
                    } else {
                        response.body()?.close()
                        uploadingListener.onError(response.message())
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    uploadingListener.onError(e.localizedMessage, e)
                }
            })
        } else {
            // Without an image URL nothing is sent, and the upload completes with a null url.
            uploadingListener.onComplete(null, attachment)
        }
    }
}
