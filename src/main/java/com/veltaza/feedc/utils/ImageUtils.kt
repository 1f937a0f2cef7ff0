/*
 * Loads images into optional ImageViews through one shared Glide request manager and hands each
 * decoded Bitmap, or null, to an optional callback; it also opens UCrop screens for avatars and
 * post images and fixes photo orientation from EXIF. loadImage and loadAvatar differ only in the
 * error resource they pass to the shared loader. loadImageThumbnail tries the content resolver's
 * thumbnail on Android Q and later, on an io thread, and falls back to that loader on error or on
 * older versions. normalizePhotoOrientation reads the EXIF orientation, passes the bitmap through
 * rotateBitmap and writes a changed result back to the same Uri through FileUtils.
 */
package com.veltaza.feedc.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import android.widget.ImageView

import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.yalantis.ucrop.UCrop

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException

object ImageUtils {
    /**
     * Built from App.appContext on first use and only assigned in getRequestManager, so every load
     * and clear goes through the same manager.
     */
    private var requestManager: RequestManager? = null

    private fun getRequestManager(): RequestManager {
        if(requestManager == null) requestManager = Glide.with(App.appContext)
        return requestManager!!
    }

    /**
     * Null views are ignored; otherwise any pending Glide request into the view is cancelled.
     */
    fun clearResources(imageView: ImageView?) {
        if(imageView != null) getRequestManager().clear(imageView)
    }

    fun loadImageThumbnail(
        context: Context,
        imageView: ImageView?,
        image: Uri?,
        cancellationSignal: CancellationSignal,
        imageLoadedFunc: ((Bitmap?) -> Unit)? = null
    ) {
        // The background colour replaces whatever the view showed before, even when the Uri is
        // null.
        imageView?.setImageResource(R.color.controlsBackground)

        // A null Uri never calls imageLoadedFunc.
        image?.let {
            val resolver = context.contentResolver

            // ContentResolver.loadThumbnail exists only from API 29, so older devices go straight
            // to Glide.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Single
                    .fromCallable {
                        // Read only the image bounds to request a thumbnail of the original size
                        val options = BitmapFactory.Options()
                        // With inJustDecodeBounds set, decodeStream returns no bitmap and only
                        // fills outWidth and outHeight, which then size the thumbnail request.
                        options.inJustDecodeBounds = true
                        options.inSampleSize = 2
                        resolver?.openInputStream(image)?.use { stream -> BitmapFactory.decodeStream(stream, null, options) }
                        // Runs on the io scheduler because it blocks; any exception it throws goes
                        // to the error handler below.
                        resolver.loadThumbnail(image, Size(options.outWidth, options.outHeight), cancellationSignal)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        // Once cancelled, the result is dropped, so neither the callback nor the
                        // view is touched.
                        if(cancellationSignal.isCanceled) return@subscribe

                        imageLoadedFunc?.invoke(it)
                        imageView?.setImageBitmap(it)
                    },{
                        if(cancellationSignal.isCanceled) return@subscribe

                        // Any failure retries the full image through Glide with the same view and
                        // callback.
                        loadImage(imageView, image, imageLoadedFunc)
                    })
            } else loadImage(imageView, image, imageLoadedFunc)
        }
    }

    /**
     * Shared loader: errorResID is shown when Glide fails and when image is null. imageLoadedFunc
     * gets the bitmap on success and null when image is null; a failed load calls it with null
     * only in the no-view case, since the view target does not override onLoadFailed.
     */
    private fun loadImageWithErrorResID(
        imageView: ImageView?,
        image: Any?,
        errorResID: Int,
        imageLoadedFunc: ((Bitmap?) -> Unit)? = null
    ) {
        imageView?.setImageDrawable(null)
        val target = if(imageView != null) object : ImageViewTarget<Bitmap>(imageView) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                super.onResourceReady(resource, transition)

                imageLoadedFunc?.invoke(resource)
            }

            // Null resources are skipped, so a null passed here leaves the current bitmap in the
            // view instead of blanking it.
            override fun setResource(resource: Bitmap?) {
                if(resource != null) imageView.setImageBitmap(resource)
            }
        } else object : CustomTarget<Bitmap>() {
            /**
             * No view holds the bitmap, so there is nothing to release.
             */
            override fun onLoadCleared(placeholder: Drawable?) { }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)

                imageLoadedFunc?.invoke(null)
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                imageLoadedFunc?.invoke(resource)
            }
        }

        val requestManager = getRequestManager()

        if(image != null) {
            var requestBuilder = requestManager
                .asBitmap()
                .load(image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.color.controlsBackground)

            // Only view loads get a preview at 10% of the target size first, for example 100x80
            // for a 1000x800 target; callback-only loads fetch just the full bitmap.
            if(target is ImageViewTarget<*>) requestBuilder = requestBuilder.thumbnail(0.1F)

            requestBuilder.error(errorResID).into(target)
        } else {
            // Clearing cancels any earlier request, so a late result cannot replace the error
            // resource set next.
            imageLoadedFunc?.invoke(null)
            clearResources(imageView)

            imageView?.setImageResource(errorResID)
        }
    }

    fun loadImage(
        imageView: ImageView?,
        image: Any?,
        imageLoadedFunc: ((Bitmap?) -> Unit)? = null
    ) {
        loadImageWithErrorResID(imageView, image, R.color.controlsBackground, imageLoadedFunc)
    }

    fun loadAvatar(
        imageView: ImageView?,
        avatar: Any?,
        imageLoadedFunc: ((Bitmap?) -> Unit)? = null
    ) {
        // Avatars fall back to the image_placeholder drawable instead of the plain background
        // colour.
        loadImageWithErrorResID(imageView, avatar, R.drawable.image_placeholder, imageLoadedFunc)
    }

    /**
     * The source is copied into a new internal image file so UCrop gets a file Uri, and the JPEG
     * result goes to a second new internal file. The crop is fixed at 1:1 with a circular dimmed
     * layer and no frame, grid or bottom controls, and UCrop returns its result to the given
     * activity.
     */
    fun cropAvatar(
        activity: Activity,
        sourceUri: Uri?
    ) {
        sourceUri?.let {
            // The copy finishes on the calling thread before UCrop starts.
            val uCrop = UCrop
                .of(Uri.fromFile(FileUtils.copy(activity, sourceUri, FileUtils.createInternalFile(activity, FileUtils.FileType.IMAGE))), Uri.fromFile(FileUtils.createInternalFile(activity, FileUtils.FileType.IMAGE)))
                .withAspectRatio(1F, 1F)
            val options = UCrop.Options()
            options.setCircleDimmedLayer(true)
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setCropFrameStrokeWidth(0)
            options.setShowCropGrid(false)
            options.setShowCropFrame(false)
            options.setHideBottomControls(true)
            options.setToolbarColor(activity.resources.getColor(android.R.color.white))
            options.setStatusBarColor(activity.resources.getColor(R.color.primary))
            options.setActiveWidgetColor(activity.resources.getColor(R.color.primary))

            uCrop.withOptions(options).start(activity)
        }
    }

    /**
     * Uses the same copy-then-crop flow as cropAvatar, but starts from the source's aspect ratio,
     * allows free-style cropping and shows a 4 px white frame.
     */
    fun cropPostImage(activity: Activity, sourceUri: Uri?) {
        sourceUri?.let {
            val uCrop = UCrop
                .of(Uri.fromFile(FileUtils.copy(activity, sourceUri, FileUtils.createInternalFile(activity, FileUtils.FileType.IMAGE))), Uri.fromFile(FileUtils.createInternalFile(activity, FileUtils.FileType.IMAGE))).useSourceImageAspectRatio()

            val options = UCrop.Options()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setCropFrameStrokeWidth(4)
            options.setCropFrameColor(activity.resources.getColor(android.R.color.white))
            options.setShowCropGrid(false)
            options.setFreeStyleCropEnabled(true)
            options.setShowCropFrame(true)
            options.setHideBottomControls(true)
            options.setToolbarColor(activity.resources.getColor(android.R.color.white))
            options.setStatusBarColor(activity.resources.getColor(R.color.primary))
            options.setActiveWidgetColor(activity.resources.getColor(R.color.primary))

            uCrop.withOptions(options).start(activity)
        }
    }

    /**
     * Maps an EXIF orientation to a rotation and/or mirror matrix. Normal, undefined and unknown
     * values return the same instance untouched; every other value returns a new bitmap, for
     * example ROTATE_90 turns 400x300 into 300x400.
     */
    private fun rotateBitmap(bitmap: Bitmap?, orientation: Int): Bitmap? {
        val matrix = Matrix()

        when(orientation) {
            ExifInterface.ORIENTATION_NORMAL -> { return bitmap}
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1F, 1F)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180F)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Transpose is a 90-degree turn followed by a horizontal mirror; transverse below
                // does the same with -90 degrees.
                matrix.setRotate(90F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90F)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90F)
            else -> return bitmap
        }

        return try {
            val newBitmap = bitmap?.let { Bitmap.createBitmap(it, 0, 0, bitmap.width, bitmap.height, matrix, true)}
            // The input is recycled after a successful rotation, so callers must use only the
            // returned bitmap. If createBitmap throws OutOfMemoryError, the input is not recycled
            // and null is returned.
            bitmap?.recycle()

            newBitmap
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()

            null
        }
    }

    fun normalizePhotoOrientation(context: Context, photoUri: Uri?) {
        photoUri?.let {
            try {
                val inputStream = context.contentResolver.openInputStream(photoUri)

                if(inputStream != null) {
                    // EXIF is read from its own stream, closed by use, while the full bitmap is
                    // decoded separately from a second open of the Uri.
                    val exif = inputStream.use { stream -> ExifInterface(stream) }
                    val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                    val imageBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, photoUri)
                    val rotatedImageBitmap = rotateBitmap(imageBitmap, rotation)

                    // rotateBitmap returns the same instance when nothing changes, so the file is
                    // rewritten only after a rotation or mirror.
                    if(imageBitmap != rotatedImageBitmap) FileUtils.saveBitmapToFile(context, rotatedImageBitmap, photoUri)
                }
            } catch (e : IOException) {
                // Only IOException is caught here.
                e.printStackTrace()
            }
        }

    }
}
