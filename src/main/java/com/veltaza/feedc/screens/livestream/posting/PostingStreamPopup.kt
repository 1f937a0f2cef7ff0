/*
 * Bottom sheet for posting a live stream as a video link post. onViewCreated reads the
 * StreamPreview from its arguments and builds a PostLink in the presenter. The user can edit the
 * title, drag along the thumbnail strip or pick a gallery image, and each change edits that one
 * shared attachment and redraws the preview. The post button hands the attachment to the presenter
 * and closes the host activity.
 */
package com.veltaza.feedc.screens.livestream.posting

import android.os.Bundle
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.extensions.addFilters
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.getStatusBarHeight
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.StreamPreview
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.ui.EmojiFilter
import kotlinx.android.synthetic.main.activity_posting_stream.*

class PostingStreamPopup: BaseBottomSheetFragment<PostingStreamActivity, PostingStreamPresenter>(), PostingStreamView, OnPostingStreamListener {

    companion object{
        val STREAM_PREVIEW_EXTRA = "stream_preview"
        fun newInstance(stream: StreamPreview?): PostingStreamPopup {
            val popup = PostingStreamPopup()
            // The sheet takes the full screen height minus the status bar.
            val bundle = popup.createBundle(popupHeight = getScreenHeight() - App.appContext.resources.getStatusBarHeight())
            bundle.putParcelable(STREAM_PREVIEW_EXTRA, stream)
            popup.arguments = bundle

            return popup
        }
    }

    private var streamMediaHolder: StreamMediaHolder? = null

    var stream: StreamPreview? = null

    override fun getLayoutResource(): Int {
        return R.layout.activity_posting_stream
    }

    override fun initTextFieldsRemote() {
        toolbar_title?.text = K.string.shareStory().capitalize()
        posting_next?.text = K.string.post()
        posting_choose_thumbnail?.text = K.string.chooseThumbnail()
        posting_gallery_thumbnail?.text = K.string.fromLibrary()
        // Titles are capped at 100 characters and passed through EmojiFilter.
        posting_stream_title?.addFilters(arrayListOf<InputFilter>(EmojiFilter(), InputFilter.LengthFilter(100)))
        val location = LocationManager.getCurrentPlace()
        // The subtitle is left unchanged when there is no current place or the place has no name.
        location?.name?.let {
            toolbar_subtitle?.text = K.string.liveStreamWillApearOnFeed(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        stream = arguments?.getParcelable(STREAM_PREVIEW_EXTRA)
        // The presenter is created before super.onViewCreated runs, and stays null when there is
        // no parent activity.
        presenter = parentActivity?.let { PostingStreamPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        // A missing stream argument closes the host activity instead of showing an empty form.
        if (stream == null){
            parentActivity?.finish()
            return
        }

        posting_next?.setOnClickListener {
            // Posting needs a non-empty title, which only arrives through
            // onPostingStreamTitleChanged. A null or empty title shows a toast and keeps the popup
            // open, and a null attachment makes the tap do nothing.
            if (presenter?.streamAttachment != null) {
                if (presenter?.streamAttachment?.title?.isNotEmpty() == true){
                    presenter?.postStream()
                    parentActivity?.finish()
                }
                else
                    parentActivity?.let { Toast.makeText(it, K.string.addTitle(), Toast.LENGTH_SHORT).show() }
            }
        }

        val user = ConfigManager.getUserModel()
        ImageUtils.loadAvatar(avatar, user?.photo)

        streamMediaHolder = parentActivity?.let { StreamMediaHolder(it, streamView, this) }
        presenter?.streamID = stream?.id
        // The first attachment points at the stream URL as a video and uses the first thumbnail,
        // or null when the list is empty.
        presenter?.streamAttachment = PostLink().apply {
            url = stream?.streamUrl
            linkType = MediaType.VIDEO.value
            thumbnailUrl = stream?.thumbnails?.firstOrNull()
        }

        redrawStreamView()

        if (stream?.thumbnails?.isNotEmpty() == true){
            thumbnails_layout?.visible()
            ImageUtils.loadImage(selected_thumbnail, stream?.thumbnails?.firstOrNull())
            // Posted so the strip has been laid out and its width is known. Each frame gets an
            // equal share, e.g. 300 px across 5 thumbnails gives 60 px each.
            thumbnails?.post {
                val width = thumbnails?.width!!
                val imageWidth = width / stream!!.thumbnails!!.size
                stream?.thumbnails?.forEach {
                    val image = ImageView(parentActivity)
                    image.layoutParams = ViewGroup.LayoutParams(imageWidth, image.resources.dp2px(82f))
                    image.scaleType = ImageView.ScaleType.CENTER_CROP
                    thumbnails?.addView(image)
                    ImageUtils.loadImage(image, it)
                    // Selects the first frame again and clears any gallery file, so the URL is the
                    // only thumbnail source.
                    if (stream?.thumbnails?.indexOf(it) == 0) {
                        presenter?.streamAttachment?.thumbnailUrl = it
                        presenter?.streamAttachment?.fileUri = null
                        redrawStreamView()
                    }
                }
                // Dragging the selected thumbnail along the strip picks the frame under it
                selected_thumbnail?.setOnTouchListener { v, event ->
                    when (event.action){
                        MotionEvent.ACTION_MOVE -> {
                            // Maps the finger position to a frame: posX 130 with 60 px slots gives
                            // index 2, the third thumbnail. Positions below 0, or past the screen
                            // width minus 24 dp and the view's width, are ignored.
                            val posX = event.rawX - v.height / 2
                            if (posX < 0 || posX > getScreenWidth() - resources.dp2px(24f) -v.width)
                                return@setOnTouchListener false

                            v.x = posX
                            val screenNumber = (posX/imageWidth).toInt()
                            val url = stream?.thumbnails?.get(screenNumber)
                            ImageUtils.loadImage(selected_thumbnail, url)
                            presenter?.streamAttachment?.thumbnailUrl = url
                            presenter?.streamAttachment?.fileUri = null
                            redrawStreamView()
                        }
                        else -> return@setOnTouchListener true
                    }
                    // Move events end here returning false, while every other action has already
                    // returned true.
                    return@setOnTouchListener false
                }


                posting_gallery_thumbnail?.setOnClickListener {
                    parentActivity?.hideSoftKeyboard()
                    PermissionManager.requestLibraryPermission(parentActivity) {
                        parentActivity?.let {
                            // The flag tells setThumbnailFromGallery that the next gallery result
                            // is for this thumbnail, and one photo is requested.
                            selectStreamThumbnail = true
                            NavigationManager.getInstance(it).navigateToGallery(1, GalleryActivity.MODE_PHOTO)
                        }
                    }
                }
            }
        }
    }


    // Rebinds the preview holder to the current attachment and sizes it to the screen width minus
    // 48 dp, so it shows the latest thumbnail choice.
    fun redrawStreamView() {
        streamMediaHolder?.bind(presenter?.streamAttachment, 0, 1)
        streamView?.setHeightPX(getScreenWidth() - resources.dp2px(48f))
    }

    var selectStreamThumbnail = false
    // Applied only when the gallery was opened from this popup and returned at least one file,
    // whose first image replaces the URL thumbnail. The flag is reset on every call, so a later
    // unrelated result is ignored.
    fun setThumbnailFromGallery(list: List<GalleryFile>?){
        if (selectStreamThumbnail && list?.isNotEmpty() == true) {
            presenter?.streamAttachment?.let {
                it.thumbnailUrl = null
                it.fileUri = list[0].imageUri
            }
            redrawStreamView()
        }
        selectStreamThumbnail = false
    }

    // Stores the title directly on the attachment that postStream reads.
    override fun onPostingStreamTitleChanged(title: String?) {
        presenter?.streamAttachment?.title = title
    }
}
