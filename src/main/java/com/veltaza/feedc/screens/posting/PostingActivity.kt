/*
 * Runs the post composer screen: a title field, a posting widget that holds text fields, media
 * lists and polls, an animated gallery panel, and a popup of mention and hashtag suggestions. User
 * edits reach the activity through the title watcher and the widget's content callback, and go to
 * onPostingContentChanged, which schedules debounced draft saves or attachment uploads on the
 * presenter. The presenter reports back through the PostingView methods (loader, draft state,
 * progress, suggestions, edit data). The posting type and presenter must be set before
 * super.onCreate. The selected media pair is shared by the media menu, crop flow and activity
 * results.
 */
package com.veltaza.feedc.screens.posting

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.disableRepeatClicks
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.showSoftKeyboard
import com.veltaza.feedc.extensions.addFilters
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.highlightStaticLinksWithoutSetText
import com.veltaza.feedc.extensions.setDrawablesByResID
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.extensions.tryToCancel
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.isVisible
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.screenHeight
import com.veltaza.feedc.extensions.screenWidth
import com.veltaza.feedc.extensions.transitionDuration
import com.veltaza.feedc.extensions.animationDuration
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.PostingType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.screens.autocomplete.AutoCompleteAdapter
import com.veltaza.feedc.screens.feed.new_api.drafts.DraftListActivity
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.gallery.GalleryAdapter
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.mentions.MentionsEditText
import com.veltaza.feedc.utils.mentions.SuggestionsResult
import com.veltaza.feedc.utils.mentions.interfaces.SuggestionsResultListener
import com.veltaza.feedc.utils.mentions.interfaces.SuggestionsVisibilityManager
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken
import com.veltaza.feedc.utils.mentions.tokenization.interfaces.QueryTokenReceiver
import com.veltaza.feedc.utils.ui.EmojiFilter
import com.veltaza.feedc.utils.videotrimmer.trimer.VideoTrimActivity
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.screen_posting.*

import java.util.Timer

/**
 * Acts as the presenter's view, the widget's media listener and the mention system's query
 * receiver and suggestion sink, so most callbacks from those collaborators land in this one class.
 */
class PostingActivity : BaseActivity<PostingPresenter>(), PostingView, OnPostingMediaListener, QueryTokenReceiver,
        SuggestionsResultListener, SuggestionsVisibilityManager {
    /**
     * Shared by openGallery and hideGallery; each returns early while it is running, so only one
     * open or close animation plays at a time.
     */
    private var galleryAnimation: ValueAnimator? = null
    /**
     * Suggestion popup built in initPopup and shown or dismissed only through displaySuggestions;
     * dismissed and cleared in onDestroy.
     */
    private var popup: PopupWindow? = null
    /**
     * Read from the intent in onCreate before super.onCreate; EDIT turns off draft saving,
     * cropping, server video removal and the draft-list button.
     */
    private lateinit var postingType: PostingType
    /**
     * Together with selectedMediaList, tracks the one media item whose menu is open; selectMedia
     * sets or clears both at the same time.
     */
    private var selectedMedia: PostLink? = null
    /**
     * RecyclerView that holds selectedMedia; crop and trim results are applied to its adapter, so
     * it must still be set when those results return.
     */
    private var selectedMediaList: RecyclerView? = null
    private var suggestAdapter: AutoCompleteAdapter? = null
    /**
     * Cleared while initEditMode fills the fields, so the text-change callbacks that setText fires
     * do not schedule a draft save.
     */
    private var saveDraftAvailable = true
    /**
     * Main-looper handler used to debounce draft saves; tryToUploadPost nulls it, after which
     * tryToSaveDraft's safe calls schedule nothing more.
     */
    private var draftSavingHandler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the "saving" animation runs; showSavingDraft uses it as a guard and
     * showSavedDraft cancels and clears it.
     */
    private var dotsAnimationTimer: Timer? = null
    private var galleryAdapter: GalleryAdapter? = null

    companion object {
        /**
         * Intent extra keys read in onCreate, plus the result extra this screen sets when the user
         * leaves with content.
         */
        const val POSTING_TYPE_EXTRA = "posting_type"
        const val POST_EXTRA_JSON = "post"
        const val EDIT_POST_ID_EXTRA = "edit_post_id"
        const val REQUEST_CODE = 3425
        const val IMAGE_DATA = "image_uri"
        const val VIDEO_DATA = "video_uri"
        const val IS_OLD_DRAFT = "is_old_draft"
        const val SHOW_DRAFT_SNACKBAR = "show_draft_snackbar"
    }

    /**
     * Applies the localized labels. In EDIT mode the button reads "edit" and the crop and
     * draft-list buttons are hidden. The title gets an emoji filter and a 100-character limit, and
     * the "0/100" counter starts at that same limit. empty_space is sized to a quarter of the
     * screen height, e.g. 1920 px gives 480 px. It is shown only while the keyboard is up.
     */
    override fun initTextFieldsRemote() {
        cancel_button?.text = K.string.close()
        if (postingType == PostingType.EDIT) {
            posting_next?.text = K.string.edit()
            crop_icon?.gone()
            draft_list_button?.gone()
        } else {
            posting_next?.text = K.string.publish()
        }
        draft_state_button?.gone()
        draft_list_button?.text = K.string.drafts()
        draft_state_button?.text = "${K.string.saving()}   "
        posting_title?.hint = K.string.createPostTitlePlaceholder()
        posting_title?.addFilters(
            arrayListOf<InputFilter>(
                EmojiFilter(),
                InputFilter.LengthFilter(100)
            )
        )
        make_cover_label?.text = K.string.makeCover()
        title_chars_counter?.text = "0/100"
        empty_space?.setHeightPX((screenHeight / 4f).toInt())
    }

    /**
     * The presenter and postingType are set before super.onCreate so they are ready when the base
     * class initializes. The intent must carry POSTING_TYPE_EXTRA, because the non-null cast fails
     * on a missing extra.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        presenter = PostingPresenter(this, this)
        postingType = intent.getSerializableExtra(POSTING_TYPE_EXTRA) as PostingType
        presenter?.isOldDraftedPost = intent?.getBooleanExtra(IS_OLD_DRAFT, false) ?: false
        super.onCreate(savedInstanceState)

        draft_list_button?.setOnClickListener { NavigationManager.getInstance(this).navigateToDraftListPopup() }

        // Turns link tracking on for the current text field; addLinkToText turns it off only for
        // the length of its own edit.
        handleInputLinks(true)
        posting_widget?.setOnMediaListener(this)
        posting_widget?.setQueryTokenReceiver(this)
        posting_widget?.setSuggestionVisibilityManager(this)
        posting_widget?.setH2ParagraphSelectionListener(HeaderIconToggle(this))
        posting_widget?.setLinkDetectorListener(LinkPreviewHandler(this))
        // The media menu starts hidden and appears only after selectMedia selects an item.
        hideSelectedMediaMenu()

        // Toggles the gallery panel; closing from here is animated, not forced.
        attachments_icon?.setOnClickListener {
            if (galleryView?.visibility == View.VISIBLE) {
                hideGallery(false)
            } else {
                openGallery()
            }
        }
        poll_icon?.setOnClickListener { createPoll() }
        // Passes the current selection range to handleTitle; the listener returns early when there
        // is no current text field. htmlTextArr holds the selection start.
        header_icon?.setOnClickListener {
            val htmlTextArr = posting_widget?.currentTextField?.selectionStart ?: return@setOnClickListener
            val selectionEnd = posting_widget?.currentTextField?.selectionEnd ?: return@setOnClickListener
            posting_widget?.handleTitle(htmlTextArr, selectionEnd)
        }
        gallery?.setOnClickListener {
            NavigationManager.getInstance(this).navigateToGallery(
                6,
                GalleryActivity.MODE_IMAGE_AND_VIDEO
            )
        }
        posting_next?.setOnClickListener {
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Taped Post", "Create Post", null)
            tryToUploadPost()
        }
        cancel_button?.setOnClickListener { onBackPressed() }
        // Tapping empty space around the widget focuses the last text field and moves the cursor
        // to its end.
        posting_widget?.parent?.let {
            (it as? View)?.setOnClickListener {
                posting_widget?.lastTextField?.let {
                    showSoftKeyboard(it)
                    it.setSelection(it.length())
                }

            }
        }

        // Hides the gallery panel at once, without animation, when the keyboard appears, so the
        // two are never open together. empty_space is visible only while the keyboard is shown.
        setKeyboardListener { isVisible ->
            if (isVisible) {
                hideGallery(true)
                empty_space?.visible()
            } else {
                empty_space?.gone()
            }
        }

        AnalyticsManager.getInstance(this)?.sendGeneralEvent("Posting view opened", "Create Post", null)
        initPopup()

        // An EDIT with a post id asks the presenter for the post. Every other case is delayed by
        // the transition duration and then runs the action that matches the posting type.
        if (postingType == PostingType.EDIT && intent?.getStringExtra(EDIT_POST_ID_EXTRA) != null) {
            val editPostID = intent?.getStringExtra(EDIT_POST_ID_EXTRA)
            presenter?.getPostForEdit(editPostID)
        } else {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    when (postingType) {
                        PostingType.GALLERY -> openGallery()
                        PostingType.H2 -> {
                            val htmlTextArr = posting_widget?.currentTextField?.selectionStart ?: return@postDelayed
                            val selectionEnd = posting_widget?.currentTextField?.selectionEnd ?: return@postDelayed
                            posting_widget?.handleTitle(htmlTextArr, selectionEnd)
                        }
                        PostingType.MENTION -> {
                            // MENTION starts the text with "@" and focuses the field.
                            posting_widget?.currentTextField?.append("@")
                            posting_widget?.currentTextField?.requestFocus()
                        }
                        PostingType.POLL -> createPoll()
                        // Source order is image extra, then video extra, then a JSON post. With no
                        // JSON extra, Gson returns null for the null string and the keyboard opens
                        // on the title.
                        PostingType.POST, PostingType.EDIT -> {
                            val imageUri: Uri? = intent?.getParcelableExtra(IMAGE_DATA)
                            val videoUri: Uri? = intent?.getParcelableExtra(VIDEO_DATA)
                            if (imageUri != null) {
                                loadPostImage(GalleryFile().apply {
                                    this.imageUri = imageUri
                                    this.mediaType = MediaType.PHOTO.name.toLowerCase()
                                })
                            } else if (videoUri != null) {
                                loadPostVideo(GalleryFile().apply {
                                    this.imageUri = videoUri
                                    this.mediaType = MediaType.VIDEO.name.toLowerCase()
                                }, isCompressionEnable = false)
                            } else {
                                val post = JsonUtils.GSON.fromJson(
                                    intent?.getStringExtra(POST_EXTRA_JSON),
                                    PostModel::class.java
                                )
                                if (post != null) {
                                    // initEditMode runs synchronously, so the loader is shown only
                                    // while the fields are filled.
                                    showLoader()
                                    initEditMode(post)
                                    hideLoader()
                                } else {
                                    showSoftKeyboard(posting_title)
                                }
                            }
                        }
                        else -> {}
                    }
                },
                resources.transitionDuration.toLong()
            )
        }

        // Keeps the counter in step with the title, e.g. 42 characters shows "42/100", and treats
        // every title edit as a content change.
        posting_title?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                title_chars_counter?.text =
                    TextUtils.concat(editable?.length?.toString(), "/", "100")
                onPostingContentChanged()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

        })
        // The widget passes the changed attachment when there is one, and that attachment is
        // uploaded instead of starting a draft save.
        posting_widget?.setPostingWidgetContentChanged { attachment -> onPostingContentChanged(attachment) }
    }

    /**
     * Does nothing in EDIT mode. Otherwise the presenter is always asked to create the server
     * draft. If any title, raw text, media or poll exists, the draft list is hidden and either a
     * debounced draft save or an upload of the given attachment starts. With everything empty, the
     * draft-list button returns and the state label hides. Example: typing "a" into an empty title
     * leads to a save scheduled 2 s later.
     */
    private fun onPostingContentChanged(attachment: PostLink? = null) {
        if (postingType != PostingType.EDIT) {
            presenter?.tryToCreatePostDraftOnServer()
            if (getPostTitle().isNotEmpty() || getPostRawText().isNotEmpty() ||
                getPostMediaList().isNotEmpty() || getPostPolls().isNotEmpty()) {
                draft_list_button?.gone()
                if (attachment == null) {
                    tryToSaveDraft()
                } else {
                    presenter?.tryToUploadAttachment(attachment)
                }
            } else {
                draft_state_button?.gone()
                draft_list_button?.visible()
            }
        }
    }

    /**
     * Hides the gallery with animation and closes the keyboard, then waits keyboard_fade_time
     * before scrolling. This lets the layout settle, so the poll view's top is known. A top of 0
     * or below skips the scroll.
     */
    private fun createPoll() {
        val pollCreationView = posting_widget?.createPoll()
        hideGallery(false)
        hideSoftKeyboard()
        Handler(Looper.getMainLooper()).postDelayed(
            {
                if (pollCreationView != null && pollCreationView.top > 0) {
                    content?.smoothScrollTo(0, pollCreationView.top)
                }
            },
            resources.getInteger(R.integer.keyboard_fade_time).toLong()
        )
    }

    /**
     * Inserts " @ " at the cursor and puts the cursor right after the "@". Example: cursor at 5 in
     * "Hello world" gives "Hello @  world" with the cursor at 7. A selection of -1 (no cursor)
     * changes nothing. It then scrolls to the field in 200 ms.
     */
    fun startMention(it: MentionsEditText) {
        val selection = it.selectionStart
        if (selection > -1) {
            val mentionsText = it.mentionsText
            val before = mentionsText.subSequence(0, selection)
            val after = mentionsText.subSequence(selection, mentionsText.length)
            it.setText(TextUtils.concat(before, " @ ", after))
            it.setSelection(selection + 2)
            showSoftKeyboard(it)
            content?.smoothScrollTo(0, it.y.toInt(), 200)
        }
    }

    /**
     * Builds a non-focusable popup around a ListView, so the text field keeps focus and input
     * while suggestions show. Elevation is set only on API 21 and up. Tapping a row inserts the
     * mention, clears the list, hides the popup and focuses the text field again.
     */
    fun initPopup() {
        val popUpContents = ListView(this)
        popup = PopupWindow(popUpContents, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        popUpContents.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= 21) {
            popup?.elevation = resources.dp2px(4f).toFloat()
        }
        popup?.isOutsideTouchable = true
        popup?.setBackgroundDrawable(resources.getDrawableByID(R.drawable.round_corners_10_background_with_border))

        suggestAdapter = AutoCompleteAdapter(this, R.layout.item_autocomplete_user)
        popUpContents.adapter = suggestAdapter
        popUpContents.setOnItemClickListener { atView, _, position, _ ->
            disableRepeatClicks()
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Taped suggested Tags", "Create Post", null)
            val mention = suggestAdapter?.getItem(position)
            if (mention != null) {
                posting_widget?.insertMention(mention)
                suggestAdapter?.clear()
                displaySuggestions(false)
                posting_widget?.currentTextField?.requestFocus()
            }
        }
    }

    /**
     * An explicit token with keywords requests mentions. Otherwise a word that starts with "#" and
     * has more than one character requests hashtags without the prefix, e.g. "#fun" queries "fun"
     * and a lone "#" queries nothing. The returned list is always empty; results come back later
     * through setSuggestion.
     */
    override fun onQueryReceived(queryToken: QueryToken): MutableList<String> {
        val query = queryToken.keywords
        if (query.isNotEmpty() && queryToken.isExplicit) {
            presenter?.getMentions(query)
        } else {
            val word = queryToken.tokenString
            if (word != null && word.startsWith("#") && word.length > 1) {
                presenter?.getHashTags(word.removePrefix("#"))
            }
        }
        return arrayListOf()
    }

    /**
     * Replaces the adapter contents with the new result and shows the popup only when the result
     * is not empty.
     */
    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        suggestAdapter?.clear()
        val suggestions = result.suggestions as MutableCollection<Mention>
        suggestAdapter?.addAll(suggestions)
        displaySuggestions(!suggestions.isEmpty())
    }

    /**
     * The popup first gets the largest height available below the current field, or WRAP_CONTENT
     * when there is no field. After the list lays out, it shrinks to the list's real height if
     * that is smaller, e.g. a 800 px maximum with 300 px of rows becomes 300 px. The resize is
     * skipped if the popup closed in the meantime.
     */
    override fun displaySuggestions(display: Boolean) {
        if (display) {
            popup?.height = if (posting_widget?.currentTextField != null) popup?.getMaxAvailableHeight(posting_widget?.currentTextField!!) ?: ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.WRAP_CONTENT
            popup?.showAsDropDown(posting_widget?.currentTextField)
            popup?.contentView?.post {
                val y = if(popup != null && popup?.contentView != null) popup?.contentView?.height!! else 0
                if (y < popup?.height ?: 0) {
                    if (popup != null && popup?.isShowing!!) {
                        popup?.update(ViewGroup.LayoutParams.WRAP_CONTENT, y)
                    }
                }
            }
        } else {
            popup?.dismiss()
        }
    }

    override fun isDisplayingSuggestions(): Boolean {
        return popup != null && popup!!.isShowing
    }

    /**
     * Puts the post's id and partition key on the presenter, so later saves and edits target that
     * post. Draft saving is blocked while the title and widget are filled and allowed again
     * afterwards. If saveDraftAvailable were not restored, no draft would ever save.
     */
    override fun initEditMode(editablePost: PostModel?) {
        presenter?.createPostID = editablePost?.id
        presenter?.createPartKey = editablePost?.partitionKey
        saveDraftAvailable = false
        posting_title?.setText(editablePost?.title ?: "")
        posting_widget?.setEditablePost(editablePost)
        saveDraftAvailable = true
    }

    /**
     * Shows the error with only a cancel button; the last lambda closes the screen.
     */
    override fun showEditableError(error: String) {
        DialogsManager.showAlert(
            this,
            error,
            null,
            null,
            K.string.cancel(),
            null,
            { finish() })
    }

    /**
     * Wraps presenter results in a SuggestionsResult; the bucket argument is passed empty.
     */
    override fun setSuggestion(items: List<Mention>, queryToken: QueryToken?) {
        onReceiveSuggestionsResult(SuggestionsResult(queryToken, items), "")
    }

    /**
     * Inverts the flag: true means links typed in the current field are tracked.
     */
    fun handleInputLinks(isHandle: Boolean) {
        posting_widget?.currentTextField?.ignoreLinksTracking = !isHandle
    }

    override fun showLoader() {
        loader?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        loader?.gone()
        super.hideLoader()
    }

    /**
     * Trimmed, so a title of only spaces counts as empty for validation, the draft check and back
     * navigation.
     */
    override fun getPostTitle(): String {
        return posting_title?.text?.toString()?.trim() ?: ""
    }

    override fun getPostHtmlText(): String {
        return posting_widget?.getHtmlText() ?: ""
    }

    override fun getPostRawText(): String {
        return posting_widget?.rawText ?: ""
    }

    override fun getPostMediaList(): List<PostLink> {
        return posting_widget?.allMediaList ?: listOf()
    }

    /**
     * The title is passed to the widget when polls are collected.
     */
    override fun getPostPolls(): List<Poll> {
        return posting_widget?.getAllPolls(getPostTitle()) ?: listOf()
    }

    /**
     * runOnUiThread runs the update on the main thread even when the presenter reports progress
     * from another thread.
     */
    override fun updateUploadingProgress(attachmentId: String?, progress: Int) {
        runOnUiThread(Runnable { posting_widget?.updateUploadingProgress(attachmentId, progress) })
    }

    /**
     * Skipped in EDIT mode, while saveDraftAvailable is false, or once the handler is nulled. Any
     * pending save is cancelled first, so rapid edits merge: edits at 0 s, 1 s and 1.5 s give one
     * save at 3.5 s. force still posts to the looper instead of calling directly. Content is read
     * when the runnable runs, not when it is scheduled.
     */
    override fun tryToSaveDraft(force: Boolean, withLocalCallback: Boolean) {
        if (postingType != PostingType.EDIT && saveDraftAvailable) {
            draftSavingHandler?.removeCallbacksAndMessages(null)
            if (force) {
                draftSavingHandler?.post {
                    presenter?.savePostToDraft(
                        getPostTitle(), getPostHtmlText(), getPostMediaList().toMutableList(),
                        getPostPolls().toMutableList(), withLocalCallback
                    )
                }
            } else {
                draftSavingHandler?.postDelayed({
                    presenter?.savePostToDraft(
                        getPostTitle(), getPostHtmlText(), getPostMediaList().toMutableList(),
                        getPostPolls().toMutableList(), withLocalCallback
                    )
                }, 2000)
            }
        }
    }

    override fun showSavingDraft() {
        // The timer guard keeps repeated calls from starting a second dots animation.
        if (dotsAnimationTimer != null) return
        try {
            // The state label is shown only when the draft-list button is not visible, because
            // both share the same purpose in the toolbar.
            if (!draft_list_button.isVisible()) draft_state_button?.visible()
            draft_state_button?.text = "${K.string.saving()}   "
            draft_state_button?.setDrawablesByResID(0)
            dotsAnimationTimer = Timer()
            // Runs the dots task from time 0 and repeats it every animationDuration milliseconds
            // until showSavedDraft cancels it. Any failure here is swallowed, which leaves the
            // label as it was.
            dotsAnimationTimer?.schedule(SavingDraftTimerTask(this), 0, resources.animationDuration)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * Stops the dots animation and clears the timer, so the next showSavingDraft can start a new
     * one, then shows the check icon and "saved".
     */
    override fun showSavedDraft() {
        dotsAnimationTimer?.tryToCancel()
        dotsAnimationTimer = null
        if (!draft_list_button.isVisible()) draft_state_button?.visible()
        draft_state_button?.setDrawableSize(16f, 12f)
        draft_state_button?.setDrawablesByResID(R.drawable.ic_done)
        draft_state_button?.text = K.string.saved()
    }

    /**
     * Validates in this order: a title is required (with an error), then polls must be valid
     * (returning without a message here), then at least one of text, media or poll must exist.
     * Example: title "Trip" with one photo and no text passes. Pending draft saves are then
     * cancelled and the handler dropped, so no draft write can follow the publish. EDIT calls
     * editPost; every other type posts mutable copies of the lists.
     */
    private fun tryToUploadPost() {
        val rawText = getPostRawText()
        val htmlText = getPostHtmlText()
        val title = getPostTitle()
        val mediaList = getPostMediaList()
        val pollList = getPostPolls()
        val isText = TextUtils.isEmpty(rawText).not()
        val isMedia = mediaList.isNotEmpty()
        val isPoll = pollList.isNotEmpty()

        if (TextUtils.isEmpty(title)) {
            showError(K.string.createPostAddTitle())
            return
        } else if (isPoll && posting_widget?.isValidPolls(pollList) != true) {
            return
        } else if (!isText && !isMedia && !isPoll) {
            showError(K.string.errorPostMinChar())
            return
        }
        draftSavingHandler?.removeCallbacksAndMessages(null)
        draftSavingHandler = null

        if (postingType == PostingType.EDIT) {
            presenter?.editPost(title, htmlText, mediaList, pollList)
        } else {
            presenter?.post(title, htmlText, mediaList.toMutableList(), pollList.toMutableList())
        }
    }

    private fun openCamera() {
        // Navigation happens only from the callback passed to the permission request.
        PermissionManager.requestCameraPermission(this) {
            NavigationManager.getInstance(this)?.navigateToCamera(NavigationManager.CameraMode.MODE_IMAGE_AND_VIDEO)
        }
    }

    /**
     * Resizes the list in the widget and mirrors the selected URIs into the gallery grid's
     * selection.
     */
    override fun onMediaListSelected(recyclerView: RecyclerView?, fileUris: List<Uri>) {
        posting_widget?.resizeMedialist(recyclerView)
        galleryAdapter?.updateGallerySelection(fileUris)
    }

    /**
     * Looks up the media before removing it, because the lookup by local id would fail afterwards.
     * An emptied list is taken out of the widget. The upload is stopped. An uploaded video is
     * removed from the server except in EDIT mode. The content-change call schedules a delayed
     * save, and the forced save that follows cancels it and saves at once.
     */
    override fun onMediaRemoved(recyclerView: RecyclerView?, attachmentID: String?) {
        val adapter = recyclerView?.adapter as PostingMediaAdapter?
        val mediaToRemove = adapter?.findMediaForLocalID(attachmentID)
        adapter?.remove(attachmentID)
        if (recyclerView?.adapter?.itemCount == 0) {
            posting_widget?.removeMediaList(recyclerView)
        }
        presenter?.stopAttachmentUploading(attachmentID)
        if (mediaToRemove?.linkType == MediaType.VIDEO.value && mediaToRemove.uploadID != null) {
            if (postingType != PostingType.EDIT) {
                presenter?.removeVideoFromServer(mediaToRemove.uploadID!!)
            }
        }
        onPostingContentChanged()
        tryToSaveDraft(true)
    }

    /**
     * Refuses to run while an animation plays or when the panel is missing or already open. When
     * the cursor field is the widget's last view, a new media list is added first. Without library
     * permission the denied view with an access button is shown instead of the grid. The panel
     * grows from 0 to three quarters of the screen width, e.g. 1080 px wide gives 810 px, and the
     * gallery button appears when the animation ends.
     */
    override fun openGallery() {
        if (galleryAnimation != null && galleryAnimation!!.isRunning) return
        if (galleryView == null || galleryView?.visibility == View.VISIBLE) return
        if (posting_widget?.currentTextField == posting_widget?.lastView) posting_widget?.addNewMediaList()
        hideSoftKeyboard(false)
        attachments_icon?.setBackgroundResource(R.drawable.round_corners_28_white_alpha_24)
        if (PermissionManager.isLibraryPermissionEnabled(this)) {
            initGalleryGrid()
            denied_gallery_permission_view?.gone()
        } else {
            denied_gallery_permission_view?.visible()
            denied_gallery_permission_text?.text = K.string.allowAccessPhotoLibrary()
            denied_gallery_permission_button?.text = K.string.allowAccess()
            denied_gallery_permission_button?.setOnClickListener(GalleryClickListener(this))
        }
        galleryAnimation = ValueAnimator.ofInt(0, (screenWidth / 4f * 3f).toInt())
        galleryAnimation?.duration = resources.getInteger(R.integer.animation_time).toLong()
        galleryAnimation?.addUpdateListener { valueAnimator ->
            galleryView?.visible()
            galleryView?.setHeightPX(valueAnimator.animatedValue as Int)
        }
        galleryAnimation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                gallery?.visible()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

        })
        galleryAnimation?.start()
    }

    /**
     * Builds a 4-column grid. A picked file is added as a compressible video or as an image
     * depending on its detected type, and a file of neither type is ignored. Unpicking maps the
     * URI back to its attachment id in the current media list and reuses onMediaRemoved. A camera
     * cell opens the camera after the permission check.
     */
    fun initGalleryGrid() {
        gallery_list?.layoutManager = GridLayoutManager(this, 4)
        gallery_list?.setHasFixedSize(true)
        galleryAdapter = GalleryAdapter(this, object : GalleryAdapter.OnImageSelectedListener {
            override fun onImageSelected(file: GalleryFile?) {
                if (file == null || file.imageUri == null) return
                if (FileUtils.isVideoFile(this@PostingActivity, file.imageUri)) {
                    loadPostVideo(file, isCompressionEnable = true)
                } else if (FileUtils.isImageFile(this@PostingActivity, file.imageUri)) {
                    loadPostImage(file)
                }
                AnalyticsManager.getInstance(this@PostingActivity)?.sendGeneralEvent("Media from gallery", "Create Post", null)
            }

            override fun onImageRemoved(uri: Uri?) {
                val currentMediaList = posting_widget?.getCurrentMediaList()
                val removedMedia = (currentMediaList?.adapter as? PostingMediaAdapter)?.mediaList?.firstOrNull { it.fileUri == uri }
                onMediaRemoved(currentMediaList, removedMedia?.attachmentId)
            }

            override fun onCameraClicked() {
                openCamera()
            }
        })
        gallery_list?.adapter = galleryAdapter
        galleryAdapter?.init(
            null,
            null,
            true,
            {
                // Refresh the media list only when the cursor is at the start or end of the text field
                val selectionEnd = posting_widget?.currentTextField?.selectionEnd
                val textLength = posting_widget?.currentTextField?.text?.length
                if (selectionEnd == textLength || selectionEnd == 0) {
                    (posting_widget?.getCurrentMediaList()?.adapter as? PostingMediaAdapter)?.notifyGallery()
                }
            })
        gallery_list?.setSpaceBetweenItems(2f, 2f, 2f, 2f)
    }

    /**
     * Same guards as openGallery. Any open media selection is toggled off first, which also hides
     * the media menu. isForce hides the panel at once, as when the keyboard appears. Otherwise the
     * height animates from three quarters of the screen width down to 0 and the panel is hidden at
     * the end.
     */
    override fun hideGallery(isForce: Boolean) {
        if (galleryAnimation != null && galleryAnimation!!.isRunning) return
        if (galleryView?.visibility != View.VISIBLE) return
        if (selectedMedia != null) selectMedia(selectedMediaList, selectedMedia!!)
        attachments_icon?.setBackgroundResource(0)
        gallery?.gone()
        if (isForce) {
            galleryView?.gone()
        } else {
            galleryAnimation = ValueAnimator.ofInt((screenWidth / 4f * 3f).toInt(), 0)
            galleryAnimation?.duration = resources.getInteger(R.integer.animation_time).toLong()
            galleryAnimation?.addUpdateListener { valueAnimator ->
                galleryView?.visible()
                galleryView?.setHeightPX(valueAnimator.animatedValue as Int)
            }
            galleryAnimation?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    galleryView?.gone()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}

            })
            galleryAnimation?.start()
        }
    }

    override fun showSelectedMediaMenu() {
        media_menu?.visible()
    }

    override fun hideSelectedMediaMenu() {
        media_menu?.gone()
    }

    /**
     * Works as a toggle. If another item is selected, it is toggled off first by calling this
     * method on it. Because the wide-icon handlers reselect the same media in a new view, that
     * call turns it off, and the toggle below turns it back on in the new list. While an item is
     * selected, the menu shows its cover state and chooses the wide action by list size: a
     * one-item list is joined with concatDivs, otherwise makeMediaDiv splits it out.
     */
    override fun selectMedia(recyclerView: RecyclerView?, media: PostLink) {
        if (recyclerView != selectedMediaList || selectedMedia != media) {
            if (selectedMedia != null) selectMedia(selectedMediaList, selectedMedia!!)
        }
        (recyclerView?.adapter as? PostingMediaAdapter)?.notifyGallery()
        media.isSelected = !media.isSelected
        if (media.isSelected) {
            selectedMedia = media
            selectedMediaList = recyclerView
            val indexOf = posting_widget?.indexOfChild(selectedMediaList)
            // A list that is not the widget's first child focuses the text field before it, so
            // typing goes above the media.
            if (indexOf != null && indexOf > 0) {
                posting_widget?.getPrevTextField(indexOf)?.requestFocus()
            }
            showSelectedMediaMenu()
            if (selectedMedia != null && selectedMedia!!.isCover) {
                make_cover_label?.setBackgroundResource(R.drawable.round_corners_28_white_alpha_24)
            } else {
                make_cover_label?.setBackgroundResource(0)
            }
            if (selectedMediaList != null && selectedMediaList!!.adapter != null && selectedMediaList?.adapter?.itemCount == 1) {
                wide_icon?.setBackgroundResource(R.drawable.round_corners_28_white_alpha_24)
                wide_icon?.setOnClickListener {
                    val view = posting_widget?.concatDivs(media, recyclerView)
                    if (view != null) selectMedia(view, media)
                }
            } else {
                wide_icon?.setBackgroundResource(0)
                wide_icon?.setOnClickListener {
                    val view = posting_widget?.makeMediaDiv(media, recyclerView)
                    if (view != null) selectMedia(view, media)
                }
            }
        } else {
            selectedMedia = null
            selectedMediaList = null
            hideSelectedMediaMenu()
        }

        // Redraws the list so the changed isSelected flag shows.
        recyclerView?.adapter?.notifyDataSetChanged()

        // These handlers are set again on each call and read the selection fields when clicked,
        // not when set.
        crop_icon?.setOnClickListener {
            cropMedia(selectedMediaList, selectedMedia)
        }
        close_media_menu?.setOnClickListener {
            if (selectedMedia != null) {
                selectMedia(selectedMediaList, selectedMedia!!)
            }
        }
        // Toggles the cover on or off for the selected item and then refreshes the label's
        // highlight from the new state.
        make_cover_label?.setOnClickListener {
            if (selectedMedia != null && selectedMedia!!.isCover) {
                posting_widget?.deselectCover()
            } else {
                posting_widget?.selectCover(selectedMedia)
            }
            if (selectedMedia != null && selectedMedia!!.isCover) {
                make_cover_label?.setBackgroundResource(R.drawable.round_corners_28_white_alpha_24)
            } else {
                make_cover_label?.setBackgroundResource(0)
            }
        }
    }

    /**
     * Does nothing in EDIT mode. Photos go to the image crop flow and videos to the trim screen.
     * Both results come back in onActivityResult and are applied to selectedMediaList's adapter.
     */
    override fun cropMedia(recyclerView: RecyclerView?, media: PostLink?) {
        if (postingType != PostingType.EDIT) {
            if (media != null && media.linkType == MediaType.PHOTO.value) {
                ImageUtils.cropPostImage(this, media.fileUri)
            } else if (media != null && media.linkType == MediaType.VIDEO.value) {
                NavigationManager.getInstance(this)?.navigateToTrimVideo(media.fileUri, false)
            }
        }
    }

    /**
     * FileUtils builds the attachment model; a null model adds nothing.
     */
    private fun loadPostImage(file: GalleryFile) {
        val image = FileUtils.createMediaModelFromGalleryFile(this, file, MediaType.PHOTO)
        if (image != null) addAttachment(image)
    }

    private fun loadPostVideo(file: GalleryFile, isCompressionEnable: Boolean) {
        val video = FileUtils.createMediaModelFromGalleryFile(this, file, MediaType.VIDEO)
        if (video != null) addAttachment(video)
    }

    /**
     * When the cursor is strictly inside the text, the field is split there first so the media
     * lands between the two parts. Example: "Hello world" with the cursor at 5 splits into "Hello"
     * and " world". A cursor at the end, or no selection, just adds the media.
     */
    override fun addAttachment(media: PostLink) {
        val textField = posting_widget?.currentTextField
        if (textField != null && textField.selectionEnd >= 0 &&
            textField.selectionEnd < textField.length()) {
            val before = textField.mentionsText.subSequence(0, textField.selectionEnd)
            val after = textField.mentionsText.subSequence(textField.selectionEnd, textField.length())
            posting_widget?.setBreakLine(before, after)
        }
        posting_widget?.addAttachment(media)
    }

    override fun addLink(attachment: PostLink?) {
        attachment?.let {
            addAttachment(it)
        }
    }

    /**
     * Turns the preview back into plain text. Link tracking is off during the edit. toEnd rebuilds
     * the field with the URL, padded by spaces, appended and highlighted; otherwise the URL is
     * inserted at a valid cursor. The preview attachment then goes through the normal removal
     * path, and the URL is dropped from the widget's link array.
     */
    override fun addLinkToText(
        url: String?,
        toEnd: Boolean,
        recyclerView: RecyclerView?,
        attachement: PostLink?
    ) {
        handleInputLinks(false)
        if (toEnd) {
            val text = posting_widget?.currentTextField?.text
            posting_widget?.currentTextField?.setText("")
            posting_widget?.currentTextField?.append(TextUtils.concat(text, " ${url} "))
            posting_widget?.currentTextField?.highlightStaticLinksWithoutSetText()
            posting_widget?.currentTextField?.requestFocus()
        } else {
            val cursorPosition = posting_widget?.currentTextField?.selectionStart
            if (cursorPosition != null && cursorPosition > -1) {
                posting_widget?.currentTextField?.text?.insert(cursorPosition, url ?: "")
                posting_widget?.currentTextField?.requestFocus()
            }
        }
        handleInputLinks(true)
        onMediaRemoved(recyclerView, attachmentID = attachement?.attachmentId)
        posting_widget?.removeLinkFromArray(url)
    }

    /**
     * The cropped media is treated as a changed attachment, so it is uploaded instead of starting
     * a draft save.
     */
    override fun onMediaCropped(recyclerView: RecyclerView?, media: PostLink) {
        onPostingContentChanged(media)
    }

    /**
     * Handles results from the camera, crop, trim, gallery and draft-list screens; each branch
     * needs RESULT_OK. Camera photos have their orientation normalized before they are added.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CameraActivity.REQUEST_CODE && data?.data != null && resultCode == Activity.RESULT_OK) {
            if (FileUtils.isVideoFile(this, data.data)) {
                loadPostVideo(GalleryFile().apply {
                    this.imageUri = data.data
                }, isCompressionEnable = false)
            } else if (FileUtils.isImageFile(this, data.data)) {
                ImageUtils.normalizePhotoOrientation(this, data.data)
                loadPostImage(GalleryFile().apply {
                    this.imageUri = data.data
                })
            }
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Take a Media", "Create Post", null)
        }
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            ImageUtils.normalizePhotoOrientation(this, UCrop.getOutput(data!!))
            (selectedMediaList?.adapter as? PostingMediaAdapter)?.onImageCropped(UCrop.getOutput(data))
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Edit Photo", "Create Post", null)
        }
        if (requestCode == VideoTrimActivity.VIDEO_TRIM_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            (selectedMediaList?.adapter as? PostingMediaAdapter)
                ?.onVideoCropped(
                    data?.getParcelableExtra(VideoTrimActivity.VIDEO_URI_EXTRA),
                    data?.getBooleanExtra(VideoTrimActivity.COMPRESSION_MODE_EXTRA, true) ?: true)
            AnalyticsManager.getInstance(this)?.sendGeneralEvent("Edit video", "Create Post", null)
        }
        // A non-empty gallery pick first removes the current media list, then adds each file by
        // its detected type. Entries without a URI are skipped.
        if (requestCode == GalleryActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val selectedImages = data?.getParcelableArrayListExtra<GalleryFile>(GalleryActivity.SELECTED_MEDIA)
            if (selectedImages != null && selectedImages.isNotEmpty()) {
                posting_widget?.removeMediaList(posting_widget?.getCurrentMediaList())
                selectedImages.forEach { galleryFile ->
                    if (galleryFile != null && galleryFile.imageUri != null) {
                        if (FileUtils.isVideoFile(this, galleryFile.imageUri)) {
                            loadPostVideo(galleryFile, isCompressionEnable = true)
                        } else if (FileUtils.isImageFile(this, galleryFile.imageUri)) {
                            loadPostImage(galleryFile)
                        }
                        AnalyticsManager.getInstance(this)?.sendGeneralEvent("Media from gallery", "Create Post", null)
                    }
                }
            }
        }
        // A draft chosen from the list is loaded like a post being edited and marked as an old
        // draft on the presenter.
        if (requestCode == DraftListActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val post = data?.getParcelableExtra<PostModel>("result_post")
            if (post != null) {
                presenter?.isOldDraftedPost = true
                initEditMode(post)
            }
        }
        // Because selectMedia toggles, calling it on the still-selected item deselects it and
        // hides the menu after any result.
        if (selectedMedia != null) {
            selectMedia(selectedMediaList, selectedMedia!!)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Closes the keyboard before finishing, then plays a slide-down exit in place of the default
     * transition.
     */
    override fun finish() {
        hideSoftKeyboard()
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }

    /**
     * With an empty trimmed title, empty raw text and no media, the screen closes directly.
     * Otherwise a confirmation appears, with upload-specific wording while an attachment is still
     * uploading. On "yes", a non-EDIT screen returns RESULT_OK with SHOW_DRAFT_SNACKBAR set and
     * finishes, and the default back handling then runs in every case.
     */
    override fun onBackPressed() {
        val rawText = posting_widget?.rawText
        val postTitle = posting_title?.text?.toString()?.trim() ?: ""
        val list = posting_widget?.allMediaList ?: arrayListOf()
        if (TextUtils.isEmpty(postTitle) && TextUtils.isEmpty(rawText) && list.isEmpty()) {
            super.onBackPressed()
        } else {
            var title: String? = null
            var text: String = K.string.newPostCancelAlert()
            if (presenter?.isAttahmentUploading() == true) {
                title = K.string.newPostCancelUploadingAlertTitle()
                text = K.string.newPostCancelUploadingAlertText()
            }
            DialogsManager.showAlert(this,
                title = title,
                message = text,
                positiveButtontext = K.string.yes(),
                negativeButtontext = K.string.no(),
                onPositiveButtonClicked = {
                    if (postingType != PostingType.EDIT) {
                        val resultIntent = Intent()
                        resultIntent.putExtra(SHOW_DRAFT_SNACKBAR, true)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                    super.onBackPressed()
                })
        }
    }

    /**
     * Stops all running uploads and drops the references to adapters, the popup and the selection
     * before the base teardown.
     */
    override fun onDestroy() {
        galleryAdapter = null
        galleryAnimation = null
        popup?.dismiss()
        popup = null
        suggestAdapter = null
        selectedMedia = null
        selectedMediaList = null
        presenter?.stopAllUploadRequests()
        AnalyticsManager.getInstance(this).sendGeneralEvent("Close Posting view", "Create Post", null)
        super.onDestroy()
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_posting
    }
}
