/*
 * Hosts the live-stream posting popup inside a plain container activity, building it from a
 * StreamPreview extra in the launching intent and showing it on create. When the popup is
 * dismissed, a confirmation alert either finishes the activity or calls initPopup again, which
 * builds and shows a fresh popup. Gallery picks come back through onActivityResult and are handed
 * to whichever popup is held at that moment.
 */
package com.veltaza.feedc.screens.livestream.posting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.StreamPreview
import com.veltaza.feedc.screens.gallery.GalleryActivity

class PostingStreamActivity : BaseActivity<BasePresenter<*>>() {

    /**
     * Replaced on every initPopup call and cleared in onDestroy; a gallery result that arrives
     * while it is null is dropped.
     */
    private var popup: PostingStreamPopup? = null

    override fun getLayoutResource(): Int = R.layout.activity_fragment_container

    override fun initTextFieldsRemote() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPopup()
    }

    fun initPopup() {
        popup = PostingStreamPopup.newInstance(intent?.getParcelableExtra<StreamPreview>(PostingStreamPopup.STREAM_PREVIEW_EXTRA)).apply {
            // The dismiss listener is attached only after the popup is shown, because dialog is
            // null until then.
            onShowListener = {
                // Dismissing the popup asks for confirmation: "yes" closes the screen, "no" shows the popup again
                dialog?.setOnDismissListener {
                    // The fragment's own dismiss handling still runs, so the dismissed popup is removed.
                    onDismiss(it)
                    DialogsManager.showAlert(this@PostingStreamActivity, null, K.string.newPostCancelAlert(), K.string.yes(), K.string.no(), {
                        finish()
                    }, {
                        // The old popup is not reused: a new instance built from the same intent
                        // extra replaces the field, so anything set on the dismissed one is not
                        // carried over.
                        initPopup()
                    })
                }
            }
            show(supportFragmentManager)
        }
    }

    override fun onDestroy() {
        popup = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and other request codes are ignored.
        if (requestCode == GalleryActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Null when data or the extra is missing; passed through unchanged.
            val result = data?.getParcelableArrayListExtra<GalleryFile>(GalleryActivity.SELECTED_MEDIA)
            popup?.setThumbnailFromGallery(result)
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the closing transition uses the stay and fade_out
        // animations.
        overridePendingTransition(R.anim.stay, R.anim.fade_out)
    }
}
