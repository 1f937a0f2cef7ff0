/*
 * Screen that trims a video with the K4LVideoTrimmer view and returns the result to its caller.
 * onCreate reads the source path and a compression flag from the intent, registers this activity
 * as the trimmer's video and trim listener, and finishes at once if no path arrived. Trimmer
 * callbacks then drive the UI. The loader stays until the video is prepared, and a processing
 * dialog appears when trimming starts and follows compression progress. Finally getResult hands
 * back the output file's Uri with the same compression flag.
 */
package com.veltaza.feedc.utils.videotrimmer.trimer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ProgressBar
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnK4LVideoListener
import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnTrimVideoListener
import com.veltaza.feedc.utils.videotrimmer.utils.Progress
import com.veltaza.feedc.utils.view.UploadingDialog
import java.io.File

class VideoTrimActivity : BaseActivity<BasePresenter<BaseView>>(), OnTrimVideoListener,
    OnK4LVideoListener {

    companion object {
        val VIDEO_TRIM_REQUEST_CODE : Int = 5789
        val VIDEO_URI_EXTRA = "video_uri"
        val COMPRESSION_MODE_EXTRA = "COMPRESSION_MODE_EXTRA"
        val MAX_VIDEO_DURATION = 86400
    }

    private var path : String? = null

    private var processingProgressDialog : UploadingDialog? = null
    private var enableCompression : Boolean = true

    /**
     * Looked up on every access, and null when the layout lacks the id, hence the safe calls
     * below.
     */
    private val trimmer : K4LVideoTrimmer?
        get() = findViewById(R.id.trimmer)

    private val loader : ProgressBar?
        get() = findViewById(R.id.loader)


    override fun initTextFieldsRemote() {
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        showLoader()
        // Defaults to compression on when the caller sends no flag.
        intent.getBooleanExtra(VideoTrimActivity.COMPRESSION_MODE_EXTRA , true).let {
            enableCompression = it
        }
        intent.getStringExtra(VIDEO_URI_EXTRA).let { it ->
            path = it
        }

        trimmer?.let {
            it.setVideoInformationVisibility(true)
        }
        trimmer?.setOnK4LVideoListener(this)
        trimmer?.setOnTrimVideoListener(this)
        trimmer?.setMaxDuration(MAX_VIDEO_DURATION)
        trimmer?.setDestinationPath("${getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.absolutePath}${File.separator}")

        if (path != null) {
            trimmer?.setVideoPath(Uri.parse(path))
        } else {
            finish()
        }
    }

    override fun getLayoutResource(): Int = R.layout.activity_video_trim

    override fun showLoader() {
        super.showLoader()
        loader?.visible()
    }

    override fun hideLoader() {
        super.hideLoader()
        loader?.gone()
    }

    override fun onDestroy() {
        hideProcessingDialog()
        trimmer?.destroy()
        super.onDestroy()
    }

    override fun onVideoPrepared() {
        // runOnUiThread keeps the view work on the main thread, whichever thread the trimmer calls
        // from.
        runOnUiThread {
            hideLoader()
        }
    }

    override fun onTrimStarted() {
        runOnUiThread{
            showProcessingDialog(K.string.processing())
        }
    }

    private fun showProcessingDialog(message: String)  {
        // No dialog is created once the activity is finishing; otherwise each call replaces the
        // stored dialog with a new one.
        if (!isFinishing) {
            processingProgressDialog = UploadingDialog(this).apply {
                show()
            }
            processingProgressDialog?.setTitle(message)
        }
    }

    private fun hideProcessingDialog()  {
        processingProgressDialog?.dismiss()
    }

    override fun onError(message: String) {
        runOnUiThread{
            hideProcessingDialog()
            showError(message)
        }
    }

    /**
     * Deletes the file named by the incoming path, then returns the output as a file Uri together
     * with the compression flag.
     */
    override fun getResult(outputFile : String) {
        File(path).delete()
        val intent = Intent().apply {
            putExtra(VIDEO_URI_EXTRA, Uri.fromFile(File(outputFile)))
                putExtra(COMPRESSION_MODE_EXTRA, enableCompression)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Finishing without setResult leaves the caller with the default cancelled result.
     */
    override fun cancelAction() {
       finish()
    }

    override fun onCompressionProgressChange(progress: Progress?) {
        // Progress is dropped when it is null or before any dialog exists.
        progress?.let { _progress ->
            processingProgressDialog?.let {
                it.updateProgress(_progress.value, _progress.maxValue)
            }
        }
    }

}
