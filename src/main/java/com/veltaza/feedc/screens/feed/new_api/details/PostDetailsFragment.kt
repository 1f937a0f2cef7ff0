/*
 * Shows one post's detail screen: a list whose row 0 is the post, followed by a comment widget
 * cell, comments and similar posts loaded page by page, plus a bottom bar for writing a comment
 * with @-mentions, #-hashtags and up to six photo or video attachments. onViewCreated wires the
 * presenters, both lists, the suggestion popup and the keyboard listener. The presenter then calls
 * back through the PostDetailsView methods, such as setPostDetails, addCommentList and addComment,
 * to fill the adapter. The handleScrolling flag and the presenter's replyCommentID and
 * isEditComment fields carry the state of the comment being written between the input handlers and
 * clearCommentInput. The inline gallery panel opens and closes through one shared ValueAnimator,
 * so one open or close animation runs at a time.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.facebook.CallbackManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.NewCommentEvent
import com.veltaza.feedc.eventbus.PostUpvotedEvent
import com.veltaza.feedc.eventbus.RemovePostEvent
import com.veltaza.feedc.extensions.addFilter
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.disableRepeatClicks
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.highlightStaticLinksWithoutSetText
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.showSoftKeyboard
import com.veltaza.feedc.extensions.smoothScrollToItemStart
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.models.CommentCell
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.Paragraph
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.PostUserModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.veltaza.feedc.models.enums.SocialTagType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.network.uploading.PostUploadingListener
import com.veltaza.feedc.network.uploading.PostUploadingManager
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.screens.autocomplete.AutoCompleteAdapter
import com.veltaza.feedc.screens.autocomplete.AutoCompletePresenter
import com.veltaza.feedc.screens.autocomplete.AutoCompleteView
import com.veltaza.feedc.screens.comments.listeners.OnCommentClickListener
import com.veltaza.feedc.screens.feed.new_api.adapters.FeedlPaginationScrollListener
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedFragment
import com.veltaza.feedc.screens.feed.new_api.listeners.BlockerWidgetListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnCommentWidgetClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostDetailsClickListener
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.gallery.GalleryAdapter
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.screens.posting.OnPostingMediaListener
import com.veltaza.feedc.screens.posting.PostingMediaAdapter
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.mentions.MentionsEditText
import com.veltaza.feedc.utils.mentions.SuggestionsResult
import com.veltaza.feedc.utils.mentions.interfaces.SuggestionsResultListener
import com.veltaza.feedc.utils.mentions.interfaces.SuggestionsVisibilityManager
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken
import com.veltaza.feedc.utils.mentions.tokenization.impl.WordTokenizer
import com.veltaza.feedc.utils.mentions.tokenization.impl.WordTokenizerConfig
import com.veltaza.feedc.utils.mentions.tokenization.interfaces.QueryTokenReceiver
import com.veltaza.feedc.utils.ui.NonScrollbaleSpannedGridLayoutManager
import com.veltaza.feedc.utils.view.BackButton
import com.veltaza.feedc.utils.view.SpeedyRecyclerView

import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the view for PostDetailsPresenter and AutoCompletePresenter, and as the listener for
 * the adapter's post, comment and widget callbacks, the mention tokenizer, the attachment strip,
 * pagination and uploads. Most callbacks only route to the presenter, the adapter or the
 * navigation helpers inherited from BaseFeedFragment.
 */
class PostDetailsFragment: BaseFeedFragment<PostDetailsActivity, PostDetailsPresenter>(), PostDetailsView,
	OnPostDetailsClickListener, AutoCompleteView, QueryTokenReceiver,  SuggestionsResultListener, SuggestionsVisibilityManager,
	OnPostingMediaListener, OnCommentWidgetClickListener, PostUploadingListener, FeedlPaginationScrollListener.PaginationListener,
	OnCommentClickListener, BlockerWidgetListener {

	/**
	 * While true, every scroll of the feed list rechecks whether the bottom bar should show (see
	 * initList). Opening the keyboard sets it to false so the bar stays put while a comment is
	 * written. Only clearCommentInput sets it back to true.
	 */
	var handleScrolling = true

	/**
	 * The view is looked up on every call, so this returns null before the view exists or after it
	 * is destroyed. Callers therefore use safe calls.
	 */
	override fun getFeedListView(): RecyclerView? = view?.findViewById<SpeedyRecyclerView>(R.id.feeds)

	/**
	 * Facebook callback manager shared by onFacebookClicked and onActivityResult. A login result
	 * reaches it only because onActivityResult forwards every result here.
	 */
	private val callbackManager = CallbackManager.Factory.create()

	/**
	 * Sets the comment field's hint from K.string and caps the field's input at 5000 characters.
	 */
	override fun initTextFieldsRemote() {
		view?.findViewById<MentionsEditText>(R.id.post_view_comment)?.hint = K.string.writeAComment()
		view?.findViewById<MentionsEditText>(R.id.post_view_comment)?.addFilter(InputFilter.LengthFilter(5000))
	}

	private var autoCompletePresenter: AutoCompletePresenter? = null
	/**
	 * A typed handle on the same adapter that the base class's adapter field holds (initList sets
	 * both). It is used for the calls specific to post details.
	 */
	private var feedAdapter: PostDetailsAdapter? = null
	private var paginator: FeedlPaginationScrollListener? = null
	/**
	 * Dropdown of mention and hashtag suggestions anchored to the comment field. initPopup builds
	 * it and onDestroyView dismisses it.
	 */
	private var popup: PopupWindow? = null
	private var suggestAdapter: AutoCompleteAdapter? = null
	/**
	 * Holds the media attached to the comment being written. Its item count drives the
	 * six-attachment cap, the gallery limit and resizeMedialist.
	 */
	var commentAttachmentsAdapter : PostingMediaAdapter? = null
	/**
	 * Created only when showCreateAttachments finds library permission granted, so it may stay
	 * null.
	 */
	private var galleryAdapter: GalleryAdapter? = null
	/**
	 * One animator reused for opening and closing the gallery panel. Both show and hide do nothing
	 * while it runs, so two animations never set the panel height at the same time.
	 */
	private var galleryAnimation: ValueAnimator? = null

	override fun getLayoutResource(): Int = R.layout.screen_new_post_view

	/**
	 * Unregisters from upload callbacks and stops the popup and the panel animator before the view
	 * goes away. Without this they could still reach views through requireView after the view is
	 * destroyed.
	 */
	override fun onDestroyView() {
		PostUploadingManager.removeListener(this)
		popup?.dismiss()
		galleryAnimation?.cancel()
		context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Close Post View", "Post View", null) }
		super.onDestroyView()
	}

	companion object {
		/**
		 * Packs the post id, the open mode and an optional already-loaded post into the arguments.
		 * onViewCreated reads them back under the same keys, and an empty id makes the screen
		 * close at once.
		 */
		fun newInstance(postID: String, mode: PostViewOpenMode = PostViewOpenMode.NONE, postModel: PostModel? = null): PostDetailsFragment {
			val fragment = PostDetailsFragment()
			val bundle = Bundle()
			bundle.putString("post_id", postID)
			bundle.putSerializable("mode", mode)
			bundle.putParcelable("post", postModel)
			fragment.arguments = bundle
			return fragment
		}
	}

	/**
	 * The presenters are created and postID is set before super.onViewCreated, so the base class
	 * already sees them. With no post id the screen backs out and nothing else is wired. After
	 * that the two lists must exist before a prefilled post is added, and the loader is shown
	 * before the full details are requested.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		presenter = context?.let { PostDetailsPresenter(it, this) }
		autoCompletePresenter = context?.let { AutoCompletePresenter(it, this) }
		val postID = arguments?.getString("post_id")
		if(TextUtils.isEmpty(postID)){
			navigateBack()
			return
		}
		presenter?.postID = postID
		super.onViewCreated(view, savedInstanceState)
		PostUploadingManager.addListener(this)
		initList()
		initCommentMediaAttachmentsList()

		// A post handed in by the caller is shown at once as a prefill, which adds only the post
		// cell. The full request that follows later calls setPostDetails with prefill set to
		// false, and that call builds the rest of the screen.
		var prefillPost = arguments?.getParcelable<PostModel>("post")
		prefillPost?.let {
			setPostDetails(it, true)
		}
		view.findViewById<ProgressBar>(R.id.loader)?.visible()
		presenter?.getPostDetails()
		view.findViewById<BackButton>(R.id.back)?.setOnClickListener { navigateBack() }
		// The gallery icon toggles the panel. Closing it this way takes the animated path, because
		// isForce is false.
		view.findViewById<ImageView>(R.id.gallery_icon)?.setOnClickListener {
			val galleryView = requireView().findViewById<FrameLayout>(R.id.galleryView)
			if(galleryView?.isVisible == true){
				hideCreateAttachments(false)
			}else{
				showCreateAttachments()
			}
		}
		view.findViewById<FrameLayout>(R.id.header)?.setOnClickListener {  scrollUp() }
		// Raw hashtags in the field are passed through replaceRawHahstagsIntoMention before the
		// mention text is read. The comment is sent only when the adapter already holds a main
		// post with an id; otherwise the tap only logs the analytics event. Attachments default to
		// an empty list.
		view.findViewById<ImageView>(R.id.send)?.setOnClickListener {
			AnalyticsManager.getInstance(it.context)?.sendGeneralEvent("Comments Button Taped", "Post View", null)
			PostingRepository.replaceRawHahstagsIntoMention(view.findViewById(R.id.post_view_comment))
			val mainPost =  feedAdapter?.getMainPost()
			mainPost?.id?.let { postID ->
				presenter?.comment(view.findViewById<MentionsEditText>(R.id.post_view_comment)?.getMentionsText(), commentAttachmentsAdapter?.mediaList ?: emptyList(), postID)
			}
		}
		view.findViewById<ImageView>(R.id.clear_button)?.setOnClickListener { clearCommentInput() }
		initPopup()
		// Tokens that begin with '@' count as explicit mention queries. Tokens that begin with '#'
		// are picked out separately in onQueryReceived.
		val tokenizationConfig = WordTokenizerConfig.Builder()
			.setThreshold(0)
			.setMaxNumKeywords(0)
			.setExplicitChars("@")
			.build()
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.setTokenizer(WordTokenizer(tokenizationConfig))
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.setQueryTokenReceiver(this)
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.setSuggestionsVisibilityManager(this)
		// Each time link tracking fires, static links in the current text are highlighted again
		// without replacing the text.
		view.findViewById<MentionsEditText>(R.id.post_view_comment)?.initTrackingLinks {
			view.findViewById<MentionsEditText>(R.id.post_view_comment)?.highlightStaticLinksWithoutSetText()
		}

		// Attached only while the keyboard is shown, through the keyboard listener below.
		val scrollListener = object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				parentActivity?.hideSoftKeyboard()
			}
		}
		// While the keyboard is open, scrolling the list closes it
		parentActivity?.setKeyboardListener {
			// Opening the keyboard also stops the bar check on scroll and closes the gallery panel
			// without animation, so the panel does not stay open under the keyboard.
			if(it){
				handleScrolling = false
				hideCreateAttachments(true)
				getFeedListView()?.addOnScrollListener(scrollListener)
			}else{
				getFeedListView()?.removeOnScrollListener(scrollListener)
			}
		}
		view.findViewById<MentionsEditText>(R.id.post_view_comment)?.onFocusChangeListener = CommentFocusListener(this)
	}

	/**
	 * Builds the suggestion dropdown: a ListView backed by suggestAdapter inside a PopupWindow
	 * created non-focusable (the last constructor argument), so the comment field keeps keyboard
	 * focus while suggestions are shown.
	 */
	fun initPopup(){
		val listView = ListView(context).apply { layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
		popup = PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)

		// PopupWindow elevation exists only from Lollipop on, so older devices skip the shadow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popup?.elevation = resources.dp2px(4f).toFloat()
		popup?.isOutsideTouchable = true

		popup?.setBackgroundDrawable(resources.getDrawableByID(R.drawable.round_corners_10_background_with_border))
		suggestAdapter = context?.let { AutoCompleteAdapter(it, R.layout.item_autocomplete_user) }

		listView.adapter = suggestAdapter
		// A chosen suggestion is inserted as a white-text mention. The list is then emptied, the
		// popup closed, and focus returned to the field so typing continues there.
		listView.setOnItemClickListener { _, _, position, _ ->

			parentActivity?.disableRepeatClicks()
			context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Taped suggested Tags", "Post View", null) }
			val selectedMention = suggestAdapter?.getItem(position)
			selectedMention?.let {
				requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.insertMention(it.apply { setTextColor(Color.WHITE) })
				suggestAdapter?.clear()
				displaySuggestions(false)
				requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.requestFocus()
			}
		}
	}

	/**
	 * An explicit '@' token with keywords starts a mention lookup. Otherwise a token that starts
	 * with '#' and is longer than one character starts a hashtag lookup with the '#' removed:
	 * '#ab' queries 'ab', while a bare '#' queries nothing. Results reach the popup through
	 * setSuggestion rather than through this return value, which is always empty.
	 */
	override fun onQueryReceived(queryToken: QueryToken): List<String> {
		val keywords = queryToken.keywords
		if (keywords.isNotEmpty() && queryToken.isExplicit) {
			autoCompletePresenter?.getMentions(keywords)
		}else if (queryToken.tokenString?.startsWith("#") == true && (queryToken.tokenString?.length ?: 0) > 1){
			autoCompletePresenter?.getHashTags(queryToken.tokenString?.removePrefix("#") ?: "")
		}
		return mutableListOf()
	}

	/**
	 * Replaces the adapter contents with the new suggestions. The popup shows only when at least
	 * one suggestion arrived; an empty result hides it.
	 */
	override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
		suggestAdapter?.clear()
		val mentions = result.suggestions as MutableCollection<Mention>
		suggestAdapter?.addAll(mentions)
		displaySuggestions(mentions.isNotEmpty())
	}

	/**
	 * First sizes the popup to the largest height the window allows for the comment field, then
	 * shows it as a dropdown. Once laid out, it shrinks the popup to the list's measured height
	 * when that is smaller: a 600 px allowance with 180 px of rows ends up 180 px tall.
	 */
	override fun displaySuggestions(display: Boolean) {
		if (display) {
			popup?.height = popup?.getMaxAvailableHeight(requireView().findViewById<MentionsEditText>(R.id.post_view_comment)!!) ?: ViewGroup.LayoutParams.WRAP_CONTENT
			popup?.showAsDropDown(requireView().findViewById<MentionsEditText>(R.id.post_view_comment))
			popup?.contentView?.post {
				val pos = IntArray(2)
				this@PostDetailsFragment.requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.getLocationOnScreen(pos)
				val contentViewHeight = popup?.contentView?.height?:0
				val dialogHeight = popup?.height?:0
				if (contentViewHeight < dialogHeight) {

					// POPUP has swallowed some suggestion items
					// Let's resize it again.
					if (popup?.isShowing == true) popup?.update(this@PostDetailsFragment.requireView().findViewById<MentionsEditText>(R.id.post_view_comment), 0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, contentViewHeight)
				}
			}
		} else {
			popup?.dismiss()
		}
	}

	/**
	 * Tells the mentions field whether the popup is currently on screen.
	 */
	override fun isDisplayingSuggestions(): Boolean = popup?.isShowing == true

	/**
	 * Entry point for AutoCompletePresenter results. Wrapping them lets mention and hashtag
	 * lookups reach the popup by the same path, with an empty bucket name.
	 */
	override fun setSuggestion(items: List<Mention>, queryToken: QueryToken?) {
		onReceiveSuggestionsResult(SuggestionsResult(queryToken, items), "")
	}

	/**
	 * Sets up the attachment preview strip. Its height is not set here but by resizeMedialist,
	 * each time the selection changes.
	 */
	private fun initCommentMediaAttachmentsList(){
		// 12-span grid whose tile sizes come from CommentMediaSpanSize.
		requireView().findViewById<RecyclerView>(R.id.comment_attachments)?.layoutManager = NonScrollbaleSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, spans = 12)
				.apply { spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup(CommentMediaSpanSize) }

		commentAttachmentsAdapter = context?.let { PostingMediaAdapter(it, this) }
		requireView().findViewById<RecyclerView>(R.id.comment_attachments)?.adapter = commentAttachmentsAdapter

		requireView().findViewById<RecyclerView>(R.id.comment_attachments)?.setSpaceBetweenItems(2f, 2f,2f, 2f, true)
	}

	/**
	 * The usable width is the screen width minus 128 dp, and one tile is a quarter of that width
	 * minus 12 dp. No items gives height 0 and hides the strip; 1 to 3 items give one row plus 4
	 * dp; 4 or more give two rows plus 8 dp. For example, at 3 px per dp on a 1080 px screen: 1080
	 * − 384 = 696, tile = (696 − 36) / 4 = 165, one row = 177 px, two rows = 354 px.
	 */
	fun resizeMedialist(){
		var mediaListAttachmentsHeight : Int

		val screenWidth = getScreenWidth() - resources.dp2px(128f)
		when(requireView().findViewById<RecyclerView>(R.id.comment_attachments)?.adapter?.itemCount){
			0 -> mediaListAttachmentsHeight = 0
			1 -> mediaListAttachmentsHeight = (((screenWidth - resources.dp2px(12f)) * (1f / 4f)) + resources.dp2px(4f)).toInt()
			2, 3 -> mediaListAttachmentsHeight = (((screenWidth - resources.dp2px(12f)) * (1f / 4f)) + resources.dp2px(4f)).toInt()
			else -> mediaListAttachmentsHeight = ((((screenWidth - resources.dp2px(12f)) * (1f / 4f)) * 2f) + resources.dp2px(8f)).toInt()
		}

		if(mediaListAttachmentsHeight == 0){
			requireView().findViewById<RecyclerView>(R.id.comment_attachments)?.gone()
		}else{
			requireView().findViewById<RecyclerView>(R.id.comment_attachments)?.visible()
		}
		requireView().findViewById<RecyclerView>(R.id.comment_attachments)?.setHeightPX(mediaListAttachmentsHeight)
	}

	override fun onMediaRemoved(recyclerView: RecyclerView?, attachmentID: String?) {
		commentAttachmentsAdapter?.remove(attachmentID)
	}

	/**
	 * Receives the URIs now attached, marks the same items as selected in the inline gallery, and
	 * resizes the strip to the new count.
	 */
	override fun onMediaListSelected(recyclerView: RecyclerView?, fileUris: List<Uri>) {
		galleryAdapter?.updateGallerySelection(fileUris)
		resizeMedialist()
	}

	/**
	 * Opens the panel only when no panel animation runs and the panel is hidden. It first hides
	 * the keyboard, then builds the gallery grid or shows the permission prompt. The height then
	 * animates from 0 to three quarters of the screen width, for example 0 to 810 px on a 1080 px
	 * screen.
	 */
	override fun showCreateAttachments() {
		if(galleryAnimation?.isRunning != true){
			requireView().findViewById<FrameLayout>(R.id.galleryView)?.let {
				if(!it.isVisible){
					this@PostDetailsFragment.parentActivity?.hideSoftKeyboard(false)
					if(PermissionManager.isLibraryPermissionEnabled(parentActivity)){
						initGalleryGrid()
						requireView().findViewById<LinearLayout>(R.id.denied_gallery_permission_view)?.gone()
					}else{
						requireView().findViewById<LinearLayout>(R.id.denied_gallery_permission_view)?.visible()
						requireView().findViewById<TextView>(R.id.denied_gallery_permission_text)?.text = K.string.allowAccessPhotoLibrary()
						requireView().findViewById<TextView>(R.id.denied_gallery_permission_button)?.text = K.string.allowAccess()
						requireView().findViewById<TextView>(R.id.denied_gallery_permission_button)?.setOnClickListener(CreateAttachmentsClickListener(this))
					}
					galleryAnimation = ValueAnimator.ofInt(0, (3 * (getScreenWidth() / 4f)).toInt())
					galleryAnimation?.duration = resources.getInteger(R.integer.animation_time).toLong()
					galleryAnimation?.addUpdateListener {
						// visible() runs on every frame because the panel starts out gone, with
						// its height at 0.
						requireView().findViewById<FrameLayout>(R.id.galleryView)?.visible()
						requireView().findViewById<FrameLayout>(R.id.galleryView)?.setHeightPX(it.animatedValue as Int)
					}
					galleryAnimation?.start()
				}
			}
		}
	}

	/**
	 * Builds a 4-column photo grid with the camera tile enabled. Each time the panel opens with
	 * permission, the grid and galleryAdapter are built anew. When the adapter's init finishes,
	 * its callback calls notifyGallery on the attachment adapter.
	 */
	fun initGalleryGrid(){
		context?.let {
			requireView().findViewById<RecyclerView>(R.id.gallery_list)?.layoutManager = GridLayoutManager(it, 4)
			requireView().findViewById<RecyclerView>(R.id.gallery_list)?.setHasFixedSize(true)

			val listener = PostDetailsGalleryListener(it, this)
			galleryAdapter = GalleryAdapter(it, listener)
			requireView().findViewById<RecyclerView>(R.id.gallery_list)?.adapter = galleryAdapter
			galleryAdapter?.init(bucketId = null, mode = GalleryActivity.MODE_PHOTO, isCameraEnabled = true){
				commentAttachmentsAdapter?.notifyGallery()
			}
			requireView().findViewById<RecyclerView>(R.id.gallery_list)?.setSpaceBetweenItems(2f,2f, 2f,2f)
		}
	}

	/**
	 * With isForce the panel disappears at once, as the keyboard listener requires. Otherwise the
	 * height animates from three quarters of the screen width back to 0, and the panel is set gone
	 * when the animation ends. Both paths are skipped while any panel animation is running, so a
	 * hide asked for during an open has no effect.
	 */
	override fun hideCreateAttachments(isForce: Boolean) {
		if(galleryAnimation?.isRunning != true){
			requireView().findViewById<FrameLayout>(R.id.galleryView)?.let {
				if(it.isVisible){
					if(isForce){
						it.gone()
					}else{
						galleryAnimation = ValueAnimator.ofInt((3 * (getScreenWidth() / 4f)).toInt(), 0)
						galleryAnimation?.duration = resources.getInteger(R.integer.animation_time).toLong()
						galleryAnimation?.addUpdateListener {
							requireView().findViewById<FrameLayout>(R.id.galleryView)?.visible()
							requireView()?.findViewById<FrameLayout>(R.id.galleryView)?.setHeightPX(it.animatedValue as Int)
						}
						galleryAnimation?.addListener(object: Animator.AnimatorListener{
							override fun onAnimationRepeat(animation: Animator) {}

							override fun onAnimationEnd(animation: Animator) {
								requireView()?.findViewById<FrameLayout>(R.id.galleryView)?.gone()
							}

							override fun onAnimationCancel(animation: Animator) {}

							override fun onAnimationStart(animation: Animator) {}
						})
						galleryAnimation?.start()
					}
				}
			}
		}
	}

	/**
	 * The full gallery screen may return at most 6 minus the current attachment count; with 2
	 * attached it allows 4. Navigation happens only after library permission is granted.
	 */
	override fun openGallery() {
		parentActivity?.hideSoftKeyboard()
		PermissionManager.requestLibraryPermission(parentActivity, onPermissionGranted = {
			NavigationManager.getInstance(parentActivity!!).navigateToGallery(6 - (commentAttachmentsAdapter?.itemCount ?: 0), GalleryActivity.MODE_PHOTO)
		})
	}

	/**
	 * Opens the camera in image mode once camera permission is granted. A captured result is
	 * handled in onActivityResult when it comes back with CameraActivity.REQUEST_CODE.
	 */
	override fun openCamera() {
		this.parentActivity?.hideSoftKeyboard()
		PermissionManager.requestCameraPermission(parentActivity, onPermissionGranted = {
			NavigationManager.getInstance(parentActivity!!).navigateToCamera(NavigationManager.CameraMode.MODE_IMAGE)
		})
	}

	/**
	 * Turns the gallery file into a PostLink of the given media type. When that conversion returns
	 * null, nothing is attached.
	 */
	override fun addImage(file: GalleryFile?) {
		context?.let { FileUtils.createMediaModelFromGalleryFile(it, file, MediaType.PHOTO)?.let { addAttachment(it) } }
	}

	override fun addVideo(file: GalleryFile?, isCompressEnable: Boolean) {
		context?.let { FileUtils.createMediaModelFromGalleryFile(it, file, MediaType.VIDEO)?.let { addAttachment(it) } }
	}

	/**
	 * Enforces the six-attachment cap: an add while six items are already attached is silently
	 * dropped.
	 */
	override fun addAttachment(attachment: PostLink) {
		if((commentAttachmentsAdapter?.itemCount ?: 0) < 6) commentAttachmentsAdapter?.add(attachment)
	}

	override fun onMediaCropped(recyclerView: RecyclerView?, media: PostLink) {
	}

	override fun cropMedia(recyclerView: RecyclerView?, media: PostLink?) {
	}

	override fun updateCommentTranslation(comment: Comment) {
		feedAdapter?.updateCommentTranslation(comment)
	}

	/**
	 * Leaves through the activity's back handling, so it behaves like a press of the system back
	 * button.
	 */
	override fun navigateBack() {
		parentActivity?.onBackPressed()
	}

	/**
	 * Shows the option labels built by the presenter in a bottom sheet. CommentOptionClickListener
	 * receives the same labels together with the comment.
	 */
	override fun showCommentOptions(strings: MutableList<String>, comment: Comment?) {
		parentActivity?.let {
			DialogsManager.showOptionsBottomSheet(it, strings.toTypedArray(), onOptionClicked = CommentOptionClickListener(it, this, strings, comment))
		}
	}

	/**
	 * Puts the input into edit mode. clearCommentInput runs first and sets isEditComment to false
	 * and replyCommentID to null, so the two flags have to be set after it. The presenter then
	 * holds the id of the comment being edited, the comment's HTML is converted into the field,
	 * and the cursor moves to the end.
	 */
	fun editComment(comment: Comment?) {
		context?.let { context ->
			clearCommentInput()
			presenter?.isEditComment = true
			presenter?.replyCommentID = comment?.id
			HTMLUtils.convertFromHtmlToEditText(context, comment?.text, requireView().findViewById(R.id.post_view_comment))
			parentActivity?.showSoftKeyboard(requireView().findViewById(R.id.post_view_comment))
			requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.setSelection(requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.length() ?: 0)
		}
	}

	fun removeComment(comment: Comment?) {
		feedAdapter?.removeComment(comment)
	}

	/**
	 * Returns the bar to its idle layout: reply and edit state cleared, attachments and text
	 * removed, the send, clear and gallery icons hidden, like and share shown, and the field
	 * centered. handleScrolling goes back on so scrolling drives the bar again. With force,
	 * checkIfNeedHideTabBar also runs once 300 ms later, without waiting for a scroll.
	 */
	override fun clearCommentInput(force: Boolean) {
		handleScrolling = true
		presenter?.replyCommentID = null
		presenter?.isEditComment = false
		commentAttachmentsAdapter?.clear()
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.setText("")
		requireView().findViewById<ImageView>(R.id.clear_button)?.gone()
		requireView().findViewById<ImageView>(R.id.gallery_icon)?.gone()
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.gravity = Gravity.CENTER
		requireView().findViewById<ImageView>(R.id.send)?.gone()
		requireView().findViewById<FrameLayout>(R.id.like_button)?.visible()
		requireView().findViewById<FrameLayout>(R.id.share_button)?.visible()
		// Despite its name, this holds the field's parent view. Its RelativeLayout params are
		// changed in place so the container stretches between the clear button and the gallery
		// icon.
		val layoutParams = requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.parent as? View
		(layoutParams?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
			this.addRule(RelativeLayout.START_OF, R.id.gallery_icon)
			this.addRule(RelativeLayout.END_OF, R.id.clear_button)
			this.width = RelativeLayout.LayoutParams.MATCH_PARENT
		}
		parentActivity?.hideSoftKeyboard()
		hideCreateAttachments(false)
		if(force){
			Handler(Looper.getMainLooper()).postDelayed({
				checkIfNeedHideTabBar()
			}, 300)
		}
	}

	override fun updateComment(commentId: String?, text: String?) {
		feedAdapter?.updateComment(commentId, text)
	}

	/**
	 * Empty reply pages are ignored, so the adapter never receives an empty batch.
	 */
	override fun addReplies(comments: MutableList<Comment>, parentId: String?, parentPosition: Int) {
		if(comments.isNotEmpty()) feedAdapter?.addReplies(comments, parentId, parentPosition)
	}

	/**
	 * Empty pages are not added. When the screen was opened in COMMENTS mode and nextPageIndex is
	 * 1, the list also scrolls to item 1, the first cell after the post at 0, after a 500 ms
	 * delay.
	 */
	override fun addCommentList(commentList: MutableList<Comment>, nextPageIndex: Int) {
		if(commentList.isNotEmpty()) feedAdapter?.addCommentList(commentList, nextPageIndex)
		if(nextPageIndex == 1 && arguments?.getSerializable("mode") as? PostViewOpenMode == PostViewOpenMode.COMMENTS){
			Handler(Looper.getMainLooper()).postDelayed({ getFeedListView()?.smoothScrollToItemStart(1) }, 500)
		}
	}

	/**
	 * Shared by the presenter's callback and onNewCommentEvent. Each added comment also sends a
	 * COMMENT interaction event for the main post.
	 */
	override fun addComment(commentItem: Comment) {
		feedAdapter?.addComment(commentItem)
		presenter?.sendPostInteractionAnalytics(NewAnalyticsManager.PostInteractionType.COMMENT, feedAdapter?.getMainPost())
	}

	/**
	 * When SharedPreferenceManager.isOnline() is false, the unauthorized popup shows and no vote
	 * is sent. An upvote, but not its removal, also gives the enable-notifications prompt a chance
	 * to appear.
	 */
	override fun onCommentWidgetVoteClicked(post: PostModel?, vote: Boolean) {
		if(!SharedPreferenceManager.isOnline()) {
			parentActivity?.let { DialogsManager.showUnauthorizedPopup(it) }
			return
		}
		if (vote){
			presenter?.upvotePost(post)
			tryToShowEnableNotifications()
		}else presenter?.removeUpvotePost(post)
	}

	override fun onCommentWidgetShareClicked(post: PostModel?) {
		onPostShareClicked(post)
	}

	/**
	 * Same isOnline gate as voting. Otherwise it opens the keyboard on the comment field.
	 */
	override fun onCommentWidgetClicked() {
		if(!SharedPreferenceManager.isOnline()) {
			parentActivity?.let { DialogsManager.showUnauthorizedPopup(it) }
			return
		}
		parentActivity?.showSoftKeyboard(requireView().findViewById(R.id.post_view_comment))
	}

	/**
	 * Installs a linear list with a PostDetailsAdapter that receives this fragment for each of its
	 * six listener parameters, and stores it in both feedAdapter and the base adapter. Two scroll
	 * listeners follow: one rechecks the bottom bar while handleScrolling is true, the other is
	 * the paginator for similar posts. Pagination starts with hasMore false at page 0 until the
	 * presenter calls setPaginationParams.
	 */
	private fun initList() {
		val linearLayoutManager = LinearLayoutManager(context)
		getFeedListView()?.layoutManager = linearLayoutManager
		feedAdapter = context?.let { PostDetailsAdapter(it,this, this, this, this,
				this,this) }
		adapter = feedAdapter
		getFeedListView()?.adapter = adapter
		getFeedListView()?.addOnScrollListener(object: RecyclerView.OnScrollListener(){
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				if(handleScrolling) checkIfNeedHideTabBar()
			}
		})

		paginator = FeedlPaginationScrollListener(linearLayoutManager, this)
		setPaginationParams(false, 0)
		getFeedListView()?.addOnScrollListener(paginator!!)
	}

	/**
	 * Requests the next page of similar posts and shows a loading footer. stopLoadingMoreItems
	 * removes that footer.
	 */
	override fun startLoadingMoreItems(nextPageIndex: Int) {
		presenter?.getSimilarPosts(nextPageIndex)
		adapter?.addFooter()
	}

	override fun stopLoadingMoreItems() {
		adapter?.removeFooter()
	}

	/**
	 * Forwards to the paginator. Before initList has created it, the call does nothing.
	 */
	override fun setPaginationParams(hasMore: Boolean, pageIndex: Int) {
		paginator?.setPageToken(hasMore, pageIndex)
	}

	/**
	 * While online, the bottom bar shows only while the comment widget cell lies below the last
	 * visible row. With the widget at 1 and the last visible row at 0 the bar shows; once row 1
	 * scrolls into view the bar becomes invisible but keeps its space. With no adapter the widget
	 * position counts as 0. When not online the bar is always hidden.
	 */
	private fun checkIfNeedHideTabBar() {
		if(SharedPreferenceManager.isOnline()){
			(getFeedListView()?.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
				val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
				if ((feedAdapter?.getCommentWidgetPosition() ?: 0) > lastVisibleItemPosition) {
					view?.findViewById<LinearLayout>(R.id.bottom_layout)?.visible()
				} else {
					view?.findViewById<LinearLayout>(R.id.bottom_layout)?.invisible()
				}
			}
		}else{
			view?.findViewById<LinearLayout>(R.id.bottom_layout)?.invisible()
		}
	}

	/**
	 * Every call inserts the post cell at index 0, and prefillModel tells the adapter which kind
	 * of call it was. A prefill call stops there. The full call also appends the comment widget
	 * cell, fills the bar's like and share counts and handlers, and rechecks the bar after 500 ms.
	 */
	override fun setPostDetails(postDetail: PostModel, prefill: Boolean) {
		feedAdapter?.prefillModel = prefill
		adapter?.add(FeedCell().apply {
			type = FeedCellType.POST_DETAILS
			marginTopDp = 0f
			marginBottomDp = 0f
			post = postDetail
		}, 0)
		if(!prefill){
			feedAdapter?.add(FeedCell().apply {
				type = FeedCellType.COMMENT_WIDGET
				marginTopDp = 0f
				marginBottomDp = 0f
				post = postDetail
			})

			initLikes(postDetail)
			// A share count of 0 shows an empty label rather than "0".
			if (postDetail.shareCount > 0) requireView().findViewById<TextView>(R.id.share_count)?.text = postDetail.shareCount.bigNumberFormat() else requireView().findViewById<TextView>(R.id.share_count)?.text = ""
			requireView().findViewById<FrameLayout>(R.id.share_button)?.setOnClickListener { onCommentWidgetShareClicked(feedAdapter?.getMainPost()) }
			requireView().findViewById<ImageView>(R.id.options)?.setOnClickListener { onOptionsClicked(feedAdapter?.getMainPost()) }
			Handler(Looper.getMainLooper()).postDelayed({
				checkIfNeedHideTabBar()
			}, 500)
		}
	}

	/**
	 * Paints the bar's like state from the post and binds the click handler to that same post
	 * object. A tap first changes the count and isUpvoted locally, then sends the vote, then calls
	 * initLikes again to repaint: 41 likes, not upvoted, becomes 42 in green. A count of 0 shows
	 * blank.
	 */
	private fun initLikes(post: PostModel?){
		if ((post?.upvoteCount ?: 0) > 0) requireView().findViewById<TextView>(R.id.like_count)?.text = post?.upvoteCount?.bigNumberFormat() else requireView().findViewById<TextView>(R.id.like_count)?.text = ""
		if (post?.isUpvoted == true) {
			requireView().findViewById<ImageView>(R.id.ic_like)?.setImageColorResId(R.color.green)
			requireView().findViewById<TextView>(R.id.like_count)?.setTextColor(resources.getColor(R.color.green))
		}else{
			requireView().findViewById<ImageView>(R.id.ic_like)?.setImageColorResId(R.color.videoGalleryTextMain)
			requireView().findViewById<TextView>(R.id.like_count)?.setTextColor(resources.getColor(R.color.videoGalleryTextMain))
		}
		requireView().findViewById<FrameLayout>(R.id.like_button)?.setOnClickListener {
			if (!SharedPreferenceManager.isOnline()) {
				parentActivity?.let {
					DialogsManager.showUnauthorizedPopup(it)
				}
				return@setOnClickListener
			}
			if (post?.isUpvoted == true) {
				post.apply { this.upvoteCount--; this.isUpvoted = false }
				onCommentWidgetVoteClicked(post, false)
			}else{
				post?.apply { this.upvoteCount++ }
				post?.apply { this.isUpvoted = true }
				onCommentWidgetVoteClicked(post, true)
			}
			initLikes(post)
		}
	}

	override fun onPostDetailsUserClicked(post: PostModel?) {
		onPostUserClicked(post)
	}

	override fun onPostDetailsLocationClicked(post: PostModel?) {
		onPostLocationClicked(post)
	}

	override fun onPostDetailsPollVote(post: PostModel?, pollItemID: String?, pollID: String?) {
		onPostPollVote(post, pollItemID, pollID)
	}

	override fun onPostDetailsHashtagClicked(post: PostModel?, hashtag: String?) {
		navigateToHashtagFeed(hashtag)
	}

	override fun onPostDetailsPlaceClicked(post: PostModel?, placeID: String?) {
		navigateToPlaceFeed(placeID)
	}

	/**
	 * userID arrives as a String; a non-numeric id becomes null before it reaches
	 * navigateToUserFeed.
	 */
	override fun onPostDetailsUserClicked(post: PostModel?, userID: String?) {
		navigateToUserFeed(userID?.toLongOrNull())
	}

	override fun onPostDetailLinkClicked(post: PostModel?, linkUrl: String?, title: String?) {
		navigateToLink(linkUrl, title, post)
	}

	/**
	 * Opens the viewer over all media of the main post, not only the tapped links: the items with
	 * a URL from every MEDIA paragraph are flattened in order. The tapped item is matched by
	 * attachmentId, and an unmatched tap starts at 0. With paragraphs [A, B] and [C], tapping C
	 * opens at index 2. A tapped video goes to the video gallery instead. isStream is true for any
	 * URL whose extension is not ".mp4".
	 */
	override fun onPostDetailsAttachmentClicked(links: List<PostLink>, position: Int, itemView: View?) {
		parentActivity?.let { context ->
			val currentPost =  feedAdapter?.getMainPost()
			val array = arrayListOf<PostLink>()
			array.addAll(HTMLUtils.getParagraphsFromPost(currentPost).filter { it.type == Paragraph.ParagraphType.MEDIA }.map { it.media.filter {media -> media.url != null }}.flatten())
			val media = array.map { MediaViewerModel().apply {
				url = it.url!!
				mediaType = it.linkType
				isStream = FileUtils.getFileExtensionFromUrl(url!!) != ".mp4" } }
			val clickedItem = array.firstOrNull { it.attachmentId == links.getOrNull(position)?.attachmentId }
			val startIndex = Math.max(clickedItem?.let { array.indexOf(it) } ?: 0, 0)
			if(clickedItem != null && clickedItem.linkType == MediaType.VIDEO.value) navigateToVideoGallery(currentPost?.id, clickedItem)
			else NavigationManager.getInstance(context).navigateToMediaViewer(media, startIndex, itemView)
		}
	}

	/**
	 * Follow and unfollow go through onPostUserFollowClicked only when the user id exists. Only
	 * follows are reported to analytics, with userName falling back to displayName.
	 */
	override fun onPostDetailsFollowUserClicked(post: PostModel?, follow: Boolean) {
		post?.user?.userId?.let {  onPostUserFollowClicked(it, follow)
			if(follow){
				with(post.user){
					NewAnalyticsManager.sendFollowedUser(
							from = NewAnalyticsManager.FollowedFrom.POST_VIEW,
							userID = this?.userId,
							username = this?.userName ?:  this?.displayName,
							isRss = this?.isRss == true,
							isPopular = this?.isPopular == true,
							isVerified = this?.isVerified == true
					)
				}
			}
		}
	}

	override fun onCommentHashtagClicked(hashtag: String?) {
		hashtag?.let { navigateToHashtagFeed(it) }
	}

	override fun onCommentUsertagClicked(userID: Long?) {
		userID?.let { navigateToUserFeed(it) }
	}

	override fun onCommentPlaceTagClicked(placeID: String?) {
		navigateToPlaceFeed(placeID)
	}

	override fun onCommentLinkClicked(url: String?, title: String?) {
		navigateToLink(url, title)
	}

	override fun onCommentVoteClicked(comment: Comment?, type: String?) {
		presenter?.upvoteComment(comment)
	}

	override fun onCommentUnVoteClicked(comment: Comment?) {
		presenter?.removeUpvoteComment(comment)
	}

	override fun onCommentOptionsClicked(comment: Comment?, position: Int) {
		presenter?.handleCommentOptions(comment, feedAdapter?.getMainPost())
	}

	override fun onCommentAvatarClicked(userModel: PostUserModel?) {
		navigateToUserFeed(userModel?.userId)
	}

	override fun onCommentUserNameClicked(userModel: PostUserModel?) {
		navigateToUserFeed(userModel?.userId)
	}

	/**
	 * Starts a reply. The input is reset without the delayed bar check. The reply target is the
	 * comment's parentId when present, else its own id, so a reply to a reply attaches to that
	 * reply's parent. The author is put at the start as a white mention followed by a space, the
	 * cursor moves to the end, and the keyboard opens.
	 */
	override fun onCommentReplyClicked(comment: Comment?) {
		if(!SharedPreferenceManager.isOnline()) {
			parentActivity?.let { DialogsManager.showUnauthorizedPopup(it) }
			return
		}
		clearCommentInput(false)
		val mention = Mention()
		mention.title = comment?.user?.displayName
		mention.id = comment?.user?.userId?.toString()
		// The mention type is the lowercased enum name, "user".
		mention.type = SocialTagType.USER.name.toLowerCase()
		presenter?.replyCommentID = comment?.parentId ?: comment?.id
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.setSelection(0)
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.insertMentionWithoutToken(mention.apply { setTextColor(Color.WHITE) })
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.append(" ")
		requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.setSelection(requireView().findViewById<MentionsEditText>(R.id.post_view_comment)?.length() ?: 0)
		parentActivity?.showSoftKeyboard(requireView().findViewById(R.id.post_view_comment))
	}

	override fun onCommentMediaClicked(links: List<PostLink>, position: Int, itemView: View?) {
		// Links without a URL are dropped, so the start index is counted again among the kept
		// items. With links [a, no-url, c] and a tap at 2, the media list is [a, c], and counting
		// the URLs among the first two links gives 1, which points at c.
		val media = links.filter { it.url != null }.map { MediaViewerModel().apply {
			url = it.url!!
			mediaType = it.linkType
			isStream = FileUtils.getFileExtensionFromUrl(url!!) != ".mp4" } }
		// An out-of-range position, or one on an item without a URL, falls back to 0.
		val safePosition = if(position < 0 || links.size <= position || links[position].url == null) 0 else links.take(position).count { it.url != null }
		parentActivity?.let { NavigationManager.getInstance(it).navigateToMediaViewer(media, safePosition, itemView) }
	}

	override fun onCommentLoadMore(nextPageIndex: Int) {
		presenter?.getComments(nextPageIndex)
	}

	/**
	 * Asks for one page of replies under parentID. addReplies receives the result.
	 */
	override fun onCommentLoadReplies(nextPageIndex: Int, parentID: String?) {
		presenter?.getCommentReplies(parentID, nextPageIndex)
	}

	override fun onCommentCellRemove(cell: CommentCell) {
		feedAdapter?.removeCommentCell(cell)
	}

	/**
	 * The presenter fetches a fresh comment count, and updateCommentCount passes it on to the
	 * adapter.
	 */
	override fun requestCommentCount() {
		presenter?.requestNewCommentCount()
	}

	override fun updateCommentCount(commentCount: Int) {
		feedAdapter?.updateCommentCount(commentCount)
	}

	override fun onCommentTranslateClicked(comment: Comment?) {

	}

	/**
	 * The Facebook login goes through the presenter with the shared callbackManager. Its result
	 * comes back through onActivityResult.
	 */
	override fun onFacebookClicked() {
		parentActivity?.let { presenter?.loginWithFacebook(it, callbackManager) }
	}

	override fun onFeedcClicked() {
		parentActivity?.let { NavigationManager.getInstance(it).navigateToStartup() }

	}

	/**
	 * Shows this screen's own progress bar in addition to whatever the base loader does;
	 * hideLoader undoes both.
	 */
	override fun showLoader() {
		requireView().findViewById<ProgressBar>(R.id.loader)?.visible()
		super.showLoader()
	}

	override fun hideLoader() {
		requireView().findViewById<ProgressBar>(R.id.loader)?.gone()
		super.hideLoader()
	}

	/**
	 * Shows the error with only a cancel button. The dialog's callback navigates back, so the
	 * screen does not stay open without a post.
	 */
	override fun showPostDetailsError(errorMessage: String) {
		DialogsManager.showAlert(parentActivity, errorMessage, null, null, K.string.cancel(), null) {
			navigateBack()
		}
	}

	override fun onDraftPostComplete(post: PostModel?) {

	}

	/**
	 * Any upload start that PostUploadingManager reports to this listener closes the screen.
	 */
	override fun onPostUploadingStarted(post: PostModel, postingStatus: PostingRepository.PostingStatus) {
		navigateBack()
	}

	override fun onPostUploadingProgress(progress: Int) {

	}

	override fun onPostUploadingComplete(post: PostModel?) {

	}

	override fun onPostUploadingError(error: String?, throwable: Throwable?, post: PostModel?, postingStatus: PostingRepository.PostingStatus) {

	}

	/**
	 * After the base handling, an event for this screen's post repaints the bar from the adapter's
	 * main post.
	 */
	@Subscribe
	override fun onPostUpvotedEvent(event: PostUpvotedEvent) {
		super.onPostUpvotedEvent(event)
		if(event.postID == presenter?.postID){
			initLikes(feedAdapter?.getMainPost())
		}
	}

	/**
	 * Deletion of the post shown here closes the screen once the base handling has run.
	 */
	@Subscribe
	override fun onDeletePostEvent(event: RemovePostEvent) {
		super.onDeletePostEvent(event)
		if(event.postID == presenter?.postID){
			navigateBack()
		}
	}

	/**
	 * A new comment on this post is added through addComment, so it is also counted in the
	 * interaction analytics.
	 */
	@Subscribe
	fun onNewCommentEvent(event: NewCommentEvent){
		if(event.postID == presenter?.postID){
			event.comment?.let {
				addComment(it)
			}
		}
	}

	/**
	 * Every result goes to the Facebook callback manager first. A successful camera result is then
	 * sorted by its content: a video goes to addVideo, and an image has its orientation normalized
	 * before addImage. Any other content is ignored. Both paths are still bound by the six-item
	 * cap in addAttachment.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		callbackManager.onActivityResult(requestCode, resultCode, data)
		if(requestCode == CameraActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if(context?.let { FileUtils.isVideoFile(it, data?.data) } == true){
				addVideo(GalleryFile().apply { imageUri = data?.data }, false)
			}else if (context?.let { FileUtils.isImageFile(it, data?.data) } == true){
				context?.let { ImageUtils.normalizePhotoOrientation(it, data?.data) }
				addImage(file = GalleryFile().apply { imageUri = data?.data })
			}
		}
	}

	override fun addLinkToText(url: String?, toEnd: Boolean, recyclerView: RecyclerView?, attachement: PostLink?) {

	}

	override fun selectMedia(recyclerView: RecyclerView?, media: PostLink) {}
}
