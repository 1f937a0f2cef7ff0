/*
 * Previews a gallery file taken with the camera or picked from the library before it is posted as
 * a story. newInstance stores the file and its source in the arguments. onViewCreated builds the
 * presenter and then initUI chooses between photo and video. A photo attachment is built and
 * loaded at once, while a video attachment is built on an IO thread and then played in a loop. The
 * attachment is kept on the presenter, and publishStory starts an upload only once it exists. The
 * source sets the back button's label and where confirming the close alert leads.
 */
package com.veltaza.feedc.screens.livestream.publish

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.screens.livestream.StreamActivity
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.scalableVideoView.ScalableVideoView
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class PublishStoryFragment : BaseFragment<StreamActivity, PublishStoryPresenter>(), PublishStoryView {

    enum class StorySource {
        CAMERA,
        LIBRARY
    }

    /**
     * With no source stored, neither branch runs and the label keeps whatever the layout gives it.
     */
    override fun initTextFieldsRemote() {
        if (arguments?.getSerializable(PARENT_SCREEN) == StorySource.CAMERA) {
            requireView().findViewById<TextView>(R.id.repeat_text)?.text = K.string.backToCamera()
        } else if (arguments?.getSerializable(PARENT_SCREEN) == StorySource.LIBRARY) {
            requireView().findViewById<TextView>(R.id.repeat_text)?.text = K.string.backToLibrary()
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_story_publish
    }

    interface PublishStoryListener {
        fun onStoryPublishStarted()
        fun onStoryPublishProgress(progress: Int)
        fun onStoryPublishFinished(model: PostModel)
        fun onStoryPublishError(message: String)
    }

    /**
     * Set only by newInstance and not saved in the arguments, so a fragment rebuilt from its
     * arguments alone has no listener.
     */
    private var publishStoryListener: PublishStoryListener? = null

    /**
     * Kept so onDestroyView can cancel video preparation that is still running.
     */
    private var videoAttachmentDisposable: Disposable? = null

    companion object {
        const val FILE_EXTRA = "file"
        const val PARENT_SCREEN = "parent_screen"
        fun newInstance(file: GalleryFile?, storySource: StorySource?, publishStoryListener: PublishStoryListener?): PublishStoryFragment {
            val fragment = PublishStoryFragment()
            fragment.publishStoryListener = publishStoryListener
            val args = Bundle()
            args.putParcelable(FILE_EXTRA, file)
            // A null source stores no key. The label is then left unset, and confirming the close
            // alert pops the fragment.
            storySource?.let { args.putSerializable(PARENT_SCREEN, it) }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { PublishStoryPresenter(it, this) }
        presenter?.file = arguments?.getParcelable<GalleryFile?>(FILE_EXTRA)
        // Without an image URI there is nothing to preview, so the fragment pops itself and
        // returns before super.onViewCreated and initUI run.
        if (presenter?.file?.imageUri == null) {
            parentActivity?.popFragment(0)
            return
        }
        super.onViewCreated(view, savedInstanceState)

        // Each fade is a quarter of the screen height; for example, a 2000 px screen gives 500 px.
        requireView().findViewById<View>(R.id.top_fade)?.setHeightPX((getScreenHeight() * 0.25f).toInt())
        requireView().findViewById<View>(R.id.bottom_fade)?.setHeightPX((getScreenHeight() * 0.25f).toInt())
        requireView().findViewById<LinearLayout>(R.id.repeat)?.setOnClickListener {
            DialogsManager.showAlert(parentActivity,
                K.string.areYouSureCloseStoriesAlertTitle(),
                K.string.areYouSureCloseStoriesAlertSubtitle(),
                K.string.yes(),
                K.string.no(),
                {
                    // Confirming with a library source reopens the library; a camera source or no
                    // source pops back.
                    if (arguments?.getSerializable(PARENT_SCREEN) == StorySource.LIBRARY) {
                        parentActivity?.onLibraryClicked({})
                    } else {
                        parentActivity?.popFragment(0)
                    }
                })
        }

        initUI()

    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        requireView().findViewById<ScalableVideoView>(R.id.videoView)?.start()
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()
        requireView().findViewById<ScalableVideoView>(R.id.videoView)?.pause()
    }

    private fun initUI() {
        // The assertion holds because onViewCreated returned early when there was no file or no
        // image URI.
        val file = presenter?.file!!
        context?.let { context ->
            val isVideoFile = FileUtils.isVideoFile(context, file.imageUri)
            val isImageFile = FileUtils.isImageFile(context, file.imageUri)
            // The image check runs first, so a file that passes both checks is treated as a photo.
            // A file that passes neither shows nothing and leaves the attachment null.
            if (isImageFile) {
                requireView().findViewById<ScalableVideoView>(R.id.videoView)?.gone()
                requireView().findViewById<ImageView>(R.id.imageView)?.visible()
                presenter?.attachment = FileUtils.createMediaModelFromGalleryFile(context, file, MediaType.PHOTO)
                ImageUtils.loadImage(requireView().findViewById<ImageView>(R.id.imageView), presenter?.attachment?.fileUri)
            } else if (isVideoFile) {
                requireView().findViewById<ScalableVideoView>(R.id.videoView)?.visible()
                requireView().findViewById<ImageView>(R.id.imageView)?.gone()
                showLoader()
                // Build the video attachment off the main thread, then start looping playback
                videoAttachmentDisposable = Completable.fromCallable {
                    presenter?.attachment = FileUtils.createMediaModelFromGalleryFile(context, file, MediaType.VIDEO)
                    presenter?.attachment
                }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Action {
                        // Playback is set up only after the attachment exists. On error the loader
                        // is simply hidden, and the attachment may still be unset.
                        requireView().findViewById<ScalableVideoView>(R.id.videoView)?.setDataSource(context, file.imageUri!!)
                        requireView().findViewById<ScalableVideoView>(R.id.videoView)?.isLooping = true
                        // Once prepared, the video rewinds to the start and plays, and only then
                        // does the loader go away.
                        requireView().findViewById<ScalableVideoView>(R.id.videoView)?.prepareAsync { mp ->
                            requireView().findViewById<ScalableVideoView>(R.id.videoView)?.seekTo(0)
                            requireView().findViewById<ScalableVideoView>(R.id.videoView)?.start()
                            hideLoader()
                        }
                    }, Consumer<Throwable> { hideLoader() })
            }
        }
    }

    override fun onDestroyView() {
        // Disposing first keeps a pending callback from touching the view after it has been torn
        // down.
        videoAttachmentDisposable?.dispose()
        super.onDestroyView()
        requireView().findViewById<ScalableVideoView>(R.id.videoView)?.release()
    }

    fun publishStory(title: String) {
        // If there is no attachment yet, because the file type was not recognized or the video is
        // still being prepared, nothing happens and the listener is not told. This also guards the
        // presenter's non-null assertion.
        presenter?.attachment?.run {
            publishStoryListener?.onStoryPublishStarted()
            presenter?.publishStory(title)
        }
    }

    override fun showLoader() {
        super.showLoader()
        requireView().findViewById<ProgressBar>(R.id.loader)?.visible()
    }

    override fun hideLoader() {
        super.hideLoader()
        requireView().findViewById<ProgressBar>(R.id.loader)?.gone()
    }

}
