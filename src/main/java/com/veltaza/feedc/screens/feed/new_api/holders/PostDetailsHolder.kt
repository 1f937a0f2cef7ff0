/*
 * Renders one post's detail header inside a RecyclerView item: the title, a subtitle, the author
 * row with a follow toggle, the body paragraphs and a votes/comments footer. bind stores the post
 * in the `post` field, which the click lambdas, the attachment listener, the blocker check and the
 * impression logic later read. It then fills the fixed views and calls generatePostContent and
 * generateVotersView. The body is rebuilt on each bind by clearing post_content and appending one
 * view per paragraph, with spacer views between them. When the user is offline and the post is
 * restricted, only the first paragraph is rendered, and a blocker overlay is shown and sized to
 * sit over it.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.highLightSocialTags
import com.veltaza.feedc.extensions.setParagraphSpacing
import com.veltaza.feedc.extensions.toRawTextWithMentions
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.viewsLingvo
import com.veltaza.feedc.extensions.votesLingvo
import com.veltaza.feedc.extensions.commentsLingvo
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.spToPx
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.screenWidth
import com.veltaza.feedc.extensions.screenWidthDP
import com.veltaza.feedc.extensions.screenHeightDP
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.extensions.setDrawableTintColor
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setHeightDP
import com.veltaza.feedc.extensions.setMarginsPx
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.models.Paragraph
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.PostUserModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.screens.attachments.AttachmentParentScreen
import com.veltaza.feedc.screens.feed.new_api.listeners.BlockerWidgetListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnFeedAttachmentClickListener
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPostDetailsClickListener
import com.veltaza.feedc.screens.feed.new_api.media.PostLinksAdapter
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.ui.LongClickLinkMovementMethod
import com.veltaza.feedc.utils.ui.NonScrollbaleSpannedGridLayoutManager
import com.veltaza.feedc.utils.view.PollView
import com.veltaza.feedc.utils.view.UnauthorizedView
import com.joooonho.SelectableRoundedImageView
import kotlin.math.min

/**
 * The attachment pool is handed to every media RecyclerView built here, so their item views can be
 * reused. A pool shared across holders can be passed in; otherwise each holder gets its own new
 * pool.
 */
class PostDetailsHolder(view: View,
						private val context: Context,
						val onPostClickListener: OnPostDetailsClickListener?,
						private val blockerWidgetListener: BlockerWidgetListener?,
						private val attachmentsViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()
) : BaseViewHolder(view) {

	/**
	 * Last post given to bind, or null before the first bind. Click listeners and
	 * onViewHolderAttached read this field rather than a captured copy.
	 */
	var post: PostModel? = null
	private val resources = context.resources

	/**
	 * With prefillModel true the body stays empty and the follow button is hidden; only the header
	 * and footer are filled.
	 */
	fun bind(post: PostModel?, prefillModel: Boolean) {
		this.post = post

		// A null post also counts as empty here, so the title is hidden.
		if (post?.title.isNullOrEmpty()) {
			containerView?.findViewById<AppCompatTextView>(R.id.post_title)?.gone()
		} else {
			containerView?.findViewById<AppCompatTextView>(R.id.post_title)?.visible()
			containerView?.findViewById<AppCompatTextView>(R.id.post_title)?.setTextAsync(post?.title)
		}

		val subtitle = getSubtitle(post)

		containerView?.findViewById<AppCompatTextView>(R.id.post_subtitle)?.setTextAsync(subtitle)

		ImageUtils.loadAvatar(containerView?.findViewById<SelectableRoundedImageView>(R.id.avatar), post?.user?.photoUrl)
		containerView?.findViewById<AppCompatTextView>(R.id.username)?.setTextAsync(post?.user?.displayName)
		containerView?.findViewById<AppCompatTextView>(R.id.username)?.verifyUser(
				post?.user?.isVerified == true,
				post?.user?.isPopular == true,
				post?.user?.isRss == true)

		// When both the author id and the current user id are null, they compare equal and the
		// button is hidden.
		if (!prefillModel && post?.user?.userId != ConfigManager.userModel?.id) {
			containerView?.findViewById<LinearLayout>(R.id.follow_button)?.visible()
			updateFollowingState(post?.user)
		} else containerView?.findViewById<LinearLayout>(R.id.follow_button)?.gone()

		// This runs after this.post is assigned, because tryAddBlocker reads the field rather than
		// the argument.
		generatePostContent(post, prefillModel)
		generateVotersView(post)

		containerView?.findViewById<AppCompatTextView>(R.id.post_subtitle)?.setOnClickListener {
			onPostClickListener?.onPostDetailsLocationClicked(post)
		}

		containerView?.findViewById<LinearLayout>(R.id.user_info)?.setOnClickListener { onPostClickListener?.onPostDetailsUserClicked(post) }

	}

	/**
	 * Joins only the parts that are present, putting " · " before a part only when text already
	 * precedes it. Example: viewCount 0, a place name "Park" and a createDate give "Park ·
	 * <relative time>". The sponsored label is added whenever the sponsored object is non-null,
	 * whatever it holds.
	 */
	private fun getSubtitle(post: PostModel?): String {
		val subtitleBuilder = StringBuilder()

		val viewCount = post?.viewCount ?: 0
		if (viewCount > 0) {
			subtitleBuilder.append("${viewCount.bigNumberFormat()} ${viewCount.viewsLingvo()}")
		}

		post?.location?.placeName?.let {
			if (subtitleBuilder.isNotEmpty()) subtitleBuilder.append(" · ")
			subtitleBuilder.append(it)
		}

		post?.createDate?.let {
			if (subtitleBuilder.isNotEmpty()) subtitleBuilder.append(" · ")
			subtitleBuilder.append(DateUtils.getRelativeTime(it))
		}

		post?.sponsored?.let {
			if (subtitleBuilder.isNotEmpty()) subtitleBuilder.append(" · ")
			subtitleBuilder.append(K.string.sponsored())
		}

		return subtitleBuilder.toString()
	}

	/**
	 * Styles the button from isFollowing and installs a click listener that flips the flag at
	 * once, calls this method again to restyle and replace the listener, then reports the new
	 * state. When offline, a click only shows the unauthorized popup, and only if the context is a
	 * BaseActivity.
	 */
	fun updateFollowingState(userModel: PostUserModel?) {
		if (userModel?.isFollowing == true) {
			containerView?.findViewById<LinearLayout>(R.id.follow_button)?.setBackgroundResource(R.drawable.round_corners_75_controls_background)

			containerView?.findViewById<ImageView>(R.id.follow_icon)?.setImageColorResId(R.color.textMain)
			containerView?.findViewById<AppCompatTextView>(R.id.follow_label)?.setTextColor(resources.getColor(R.color.textMain))

			containerView?.findViewById<ImageView>(R.id.follow_icon)?.setImageResource(R.drawable.ic_done)
			containerView?.findViewById<AppCompatTextView>(R.id.follow_label)?.setTextAsync(K.string.following())
			containerView?.findViewById<LinearLayout>(R.id.follow_button)?.setOnClickListener {

				if (!SharedPreferenceManager.isOnline) {
					(context as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
					return@setOnClickListener
				}

				// userModel is smart-cast to non-null here, since isFollowing == true was checked
				// above.
				userModel.isFollowing = false
				updateFollowingState(userModel)
				onPostClickListener?.onPostDetailsFollowUserClicked(post, false)
			}
		} else {
			containerView?.findViewById<LinearLayout>(R.id.follow_button)?.setBackgroundResource(R.drawable.round_corners_75_primary_button)
			containerView?.findViewById<ImageView>(R.id.follow_icon)?.setImageColorResId(R.color.whiteToBlack)
			containerView?.findViewById<AppCompatTextView>(R.id.follow_label)?.setTextColor(resources.getColor(R.color.whiteToBlack))

			containerView?.findViewById<ImageView>(R.id.follow_icon)?.setImageResource(R.drawable.ic_follow_user)
			containerView?.findViewById<AppCompatTextView>(R.id.follow_label)?.setTextAsync(K.string.follow())
			containerView?.findViewById<LinearLayout>(R.id.follow_button)?.setOnClickListener {

				if (!SharedPreferenceManager.isOnline) {
					(context as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
					return@setOnClickListener
				}

				// When userModel is null, the assignment is skipped, the button stays in the
				// follow style and the listener is still told true.
				userModel?.isFollowing = true
				updateFollowingState(userModel)
				onPostClickListener?.onPostDetailsFollowUserClicked(post, true)
			}
		}
	}

	/**
	 * Shows the blocker and returns true only when offline and the post is restricted. Otherwise
	 * it hides the blocker, so a reused holder does not keep one from an earlier post.
	 */
	private fun tryAddBlocker(): Boolean {
		if (!SharedPreferenceManager.isOnline && post?.isRestricted == true) {
			containerView?.findViewById<LinearLayout>(R.id.blockerView)?.visible()
			containerView?.findViewById<UnauthorizedView>(R.id.unauthorizedView)?.initView(context, K.string.unauthorizedPostTitle(),
				onConnectAccountClick = { blockerWidgetListener?.onFacebookClicked() },
				onLoginClick = { blockerWidgetListener?.onFeedcClicked() })

			return true
		}

		containerView?.findViewById<LinearLayout>(R.id.blockerView)?.gone()
		return false
	}

	/**
	 * Rendering stops after the first paragraph when tryAddBlocker returns true, because the
	 * return inside the inline forEachIndexed leaves this whole method.
	 */
	private fun generatePostContent(post: PostModel?, prefillModel: Boolean) {

		// Clearing comes before the prefill check, so a prefilled bind shows an empty body instead
		// of an earlier post's content.
		containerView?.findViewById<LinearLayout>(R.id.post_content)?.removeAllViews()
		if (prefillModel) return

		val paragraphs = HTMLUtils.getParagraphsFromPost(post)
		if (paragraphs.isNotEmpty()) {

			containerView?.findViewById<LinearLayout>(R.id.post_content)?.let { content ->
				content.setPaddingRelative(
					content.paddingStart,
					resources.dp2px(32f),
					content.paddingEnd,
					resources.dp2px(32f))
			}

			// Before every paragraph except the first, a spacer is added whose dp height depends
			// on the pair of types. Example: [TITLE, TEXT, MEDIA] gets 16dp before the TEXT and
			// 24dp before the MEDIA. MEDIA or POLL followed by TITLE gets 40dp.
			paragraphs.forEachIndexed { i, it ->
				if (i > 0) {
					val previous = paragraphs[i - 1]
					when {
						it.type == Paragraph.ParagraphType.TEXT && previous.type == Paragraph.ParagraphType.MEDIA ->
							addDivider(24f)
						it.type == Paragraph.ParagraphType.TEXT && previous.type == Paragraph.ParagraphType.TITLE ->
							addDivider(16f)
						it.type == Paragraph.ParagraphType.TITLE && previous.type == Paragraph.ParagraphType.TEXT ->
							addDivider(32f)
						it.type == Paragraph.ParagraphType.TITLE && previous.type == Paragraph.ParagraphType.MEDIA ->
							addDivider(40f)
						it.type == Paragraph.ParagraphType.TITLE && previous.type == Paragraph.ParagraphType.POLL ->
							addDivider(40f)
						it.type == Paragraph.ParagraphType.POLL && previous.type == Paragraph.ParagraphType.MEDIA ->
							addDivider(40f)
						it.type == Paragraph.ParagraphType.MEDIA ->
							addDivider(24f)
						else -> addDivider(24f)
					}
				}
				when (it.type) {
					Paragraph.ParagraphType.TEXT -> {
						containerView?.findViewById<LinearLayout>(R.id.post_content)?.addView(generateTextView(false, it.text?.trim() ?: ""))
					}
					Paragraph.ParagraphType.TITLE -> {
						containerView?.findViewById<LinearLayout>(R.id.post_content)?.addView(generateTextView(true, it.text?.trim() ?: ""))
					}
					Paragraph.ParagraphType.MEDIA -> {
						generateMediaList(it.media)?.let { mediaListView ->
							containerView?.findViewById<LinearLayout>(R.id.post_content)?.addView(mediaListView)
							// The RSS caption goes under the media only for RSS authors, and only
							// when at least one item is a photo or a video.
							if (post?.user?.isRss == true && it.media.count { it.linkType == MediaType.VIDEO.value || it.linkType == MediaType.PHOTO.value } > 0) {
								containerView?.findViewById<LinearLayout>(R.id.post_content)?.let {
									val genTextView = TextView(context)
									val dp8 = genTextView.resources.dp2px(8f)
									genTextView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
										topMargin = dp8
										leftMargin = dp8 * 3
									}
									genTextView.textSize = 10f
									genTextView.setTextColor(genTextView.resources.getColor(R.color.textDarkGray))
									genTextView.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue)
									genTextView.setCompoundDrawablesRelative(genTextView.resources.getDrawableByID(R.drawable.ic_rss_feed), null, null, null)
									genTextView.setDrawableSize(14f, 11f)
									genTextView.setDrawableTintColor(genTextView.resources.getColor(R.color.textDarkGray))
									genTextView.compoundDrawablePadding = dp8
									genTextView.text = K.string.photoRssGenerated()
									it.addView(genTextView)
								}
							}
						}
					}
					Paragraph.ParagraphType.POLL -> {
						it.poll?.let { poll ->
							containerView?.findViewById<LinearLayout>(R.id.post_content)?.let { parent ->
								val pollView = PollView(context)
								pollView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
									leftMargin = pollView.resources.dp2px(24f)
									rightMargin = pollView.resources.dp2px(24f)
								}
								// A vote is forwarded with the post, the chosen option id and the
								// poll id.
								pollView.pollVoteCallback = { option, updatedPoll -> onPostClickListener?.onPostDetailsPollVote(post, option.id, updatedPoll.id) }
								pollView.needExpandButton = false
								pollView.initPoll(poll, true, false, true)
								parent.addView(pollView)
							}
						}
					}
					else -> {
					}
				}

				// The blocker check runs after paragraph 0 has been added, so the preview measured
				// below is that paragraph's view.
				if (i == 0) {
					if (tryAddBlocker()) {
						// Only the first paragraph is shown as a preview under the blocker
						try {
							when (it.type) {
								Paragraph.ParagraphType.TEXT, Paragraph.ParagraphType.TITLE -> {
									val text = it.text?.trim() ?: ""
									// With no divider before index 0, the last child of
									// post_content is the text view just added for this paragraph.
									val lastView = containerView?.findViewById<LinearLayout>(R.id.post_content)
										?.getChildAt(containerView?.findViewById<LinearLayout>(R.id.post_content)?.childCount?.minus(1) ?: 0) as? AppCompatTextView

									val builder = text as CharSequence
									// Measures the text at screen width minus the 48dp of side
									// margins, using the view's paint and line spacing. Any
									// failure here, such as a null paint, falls through to the
									// catch, which uses the 150dp margin.
									val nativeLayout = StaticLayout(builder, lastView?.paint, screenWidth - resources.dp2px(48f), Layout.Alignment.ALIGN_NORMAL, lastView?.lineSpacingMultiplier ?: 1f, lastView?.lineSpacingExtra ?: 0f, true)
									// Longer than five lines: the view is clamped to five lines of
									// 1.5 × text size, matching generateTextView's line height.
									// The blocker's bottom margin is set to the same height.
									// Example: if spToPx(14f) gives 28px, then 28 × 1.5 × 5 =
									// 210px.
									if (nativeLayout.lineCount > 5) {
										val exactHeight = (resources.spToPx(if (it.type == Paragraph.ParagraphType.TITLE) 18f else 14f) * 1.5f * 5).toInt()
										lastView?.setHeightPX(exactHeight)
										containerView?.findViewById<LinearLayout>(R.id.blockerView)?.setMarginsPx(bottomPx = exactHeight)
									} else {
										// Five lines or fewer: the blocker margin equals the
										// measured text height, and the view keeps its natural
										// size.
										containerView?.findViewById<LinearLayout>(R.id.blockerView)?.setMarginsPx(bottomPx = nativeLayout.height)
									}
								}
								else -> {
									// A media or poll preview has no measurable text, so a fixed
									// 150dp margin is used.
									containerView?.findViewById<LinearLayout>(R.id.blockerView)?.setMarginsDp(bottomDP = 150f)
								}
							}
						} catch (ex: Throwable) {
							containerView?.findViewById<LinearLayout>(R.id.blockerView)?.setMarginsDp(bottomDP = 150f)
						}
						return
					}
				}
			}
		} else {
			tryAddBlocker()
		}
	}

	/**
	 * Inserts an empty spacer view of the given dp height into post_content.
	 */
	private fun addDivider(height: Float) {
		val divider = View(context)
		// After addView the LinearLayout has given the view layout params, so its height and
		// margins are set on params that already exist.
		containerView?.findViewById<LinearLayout>(R.id.post_content)?.addView(divider)
		divider.setHeightDP(height)
		divider.setMarginsDp(24f, 24f)
	}

	/**
	 * Builds a non-scrolling grid of attachments sized up front, because its height is set
	 * explicitly instead of being measured. A single photo is shown edge to edge with no side
	 * margins and a 0 last adapter argument; other lists get 24dp margins and 8dp.
	 */
	private fun generateMediaList(media: List<PostLink>): RecyclerView? {
		val isSinglePhoto = (media.size == 1 && media[0].linkType == MediaType.PHOTO.value)
		val recyclerView = RecyclerView(context)
		recyclerView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
			if (isSinglePhoto) {
				leftMargin = 0
				rightMargin = 0
			} else {
				leftMargin = recyclerView.resources.dp2px(24f)
				rightMargin = recyclerView.resources.dp2px(24f)
			}
		}

		recyclerView.setRecycledViewPool(attachmentsViewPool)
		val modelAdapter = PostLinksAdapter(recyclerView.context, AttachmentParentScreen.POST_VIEW,
			object : OnFeedAttachmentClickListener {
				override fun onFeedMediaAttachmentClicked(mediaList: List<PostLink>, position: Int, postID: String?, itemView: View?) {
					val link = mediaList.getOrNull(position)
					// Link items go to the link callback with the title, falling back to the URL,
					// after an analytics event. Every other type goes to the attachment callback.
					if (link != null && link.linkType == MediaType.LINK.value) {
						NewAnalyticsManager.sendClickedOnHyperlinkEvent(false, post?.user?.userName ?: "")
						onPostClickListener?.onPostDetailLinkClicked(post, link.url, link.title
							?: link.url)
					} else {
						onPostClickListener?.onPostDetailsAttachmentClicked(mediaList, position, itemView)
					}
				}

				override fun onFeedMoreAttachmentClicked(postID: String?) {}
			},
			6,
			if (isSinglePhoto) 0 else recyclerView.resources.dp2px(8f)
		)

		modelAdapter.setAttachments(media)
		recyclerView.adapter = modelAdapter
		recyclerView.setSpaceBetweenItems(2f, 2f, 2f, 2f, false)
		// Elvis binds tighter than <=, so zero or one item gets a one-column grid. Larger counts
		// use a 24-column spanned grid: 3 items at width 8 sit three across, and 5 items put two
		// at width 12 over three at width 8. With 6 or more, the first item is 16 × 12 and the
		// rest are 8 × 6.
		val layoutManager = if (recyclerView.adapter?.itemCount ?: 0 <= 1) {
			GridLayoutManager(recyclerView.context, 1)
		} else {
			val manager = NonScrollbaleSpannedGridLayoutManager(SpannedGridLayoutManager.Orientation.VERTICAL, 24)
			manager.spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup {
				when (recyclerView.adapter?.itemCount) {
					2 -> SpanSize(12, 10)
					3 -> SpanSize(8, 6)
					4 -> SpanSize(12, 10)
					5 -> if (it < 2) SpanSize(12, 10) else SpanSize(8, 6)
					else -> if (it == 0) SpanSize(16, 12) else SpanSize(8, 6)
				}
			}

			manager
		}
		recyclerView.layoutManager = layoutManager

		// A single photo with known dimensions keeps its aspect ratio. Landscape scales to the
		// full screen width in px: screenWidth 1080 with 1200×800 gives 720px. Portrait or square
		// works in dp, with the width capped at the screen width and the height capped at
		// screenHeightDP - 160.
		if (isSinglePhoto && media[0].width > 0 && media[0].height > 0) {
			val item = media[0]

			if (item.width > item.height) {
				recyclerView.setHeightPX(((screenWidth * item.height).toFloat() / item.width).toInt())
			} else {
				// Example: screenWidthDP 360 with a 600×900 photo gives 360 × 900 / 600 = 540dp
				// before the screen-height cap.
				val height = min(screenWidthDP.toFloat(), item.width.toFloat()) * item.height / item.width
				recyclerView.setHeightDP(min(height, screenHeightDP - 160f))
			}
		} else {
			// Other lists get a fixed height from the item count, based on the width inside the
			// 24dp side margins. Example at 2px per dp with maxWidth 1000px and 3 items: (1000 -
			// 24) × 0.25 + 8 = 252px. A single non-link item is three quarters of the width.
			val maxWidth = screenWidth - recyclerView.resources.dp2px(48f)
			val size: Float = when (recyclerView.adapter?.itemCount) {
				0 -> 0f
				1 -> {
					if (media[0].linkType != MediaType.LINK.value) {
						maxWidth * 0.75f
					} else {
						maxWidth * 0.29166666f + recyclerView.resources.dp2px(16f)
					}
				}
				2 -> ((maxWidth - recyclerView.resources.dp2px(8f)) * 0.41666666f + recyclerView.resources.dp2px(4f))
				3 -> ((maxWidth - recyclerView.resources.dp2px(12f)) * 0.25f + recyclerView.resources.dp2px(4f))
				4 -> (2 * ((maxWidth - recyclerView.resources.dp2px(8f)) * 0.41666666f) + recyclerView.resources.dp2px(8f))
				5 -> ((maxWidth - recyclerView.resources.dp2px(12f)) * 0.6666667f + recyclerView.resources.dp2px(8f))
				else -> ((maxWidth - recyclerView.resources.dp2px(12f)) * 0.75f + recyclerView.resources.dp2px(12f))
			}

			recyclerView.setHeightPX(size.toInt())
		}

		return recyclerView
	}

	/**
	 * Titles are 18sp bold and show plain text with mentions. Body text is 14sp, gets 12dp
	 * paragraph spacing and tappable hashtags, users, places and links, and uses the
	 * long-click-aware movement method so the spans respond.
	 */
	private fun generateTextView(isTitle: Boolean, text: CharSequence): TextView {
		return AppCompatTextView(context).apply {
			layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
				leftMargin = resources.dp2px(24f)
				rightMargin = resources.dp2px(24f)
			}

			textSize = if (isTitle) 18f else 14f
			// After the assignment above, the textSize getter returns pixels, so the line height
			// is 1.5 × the scaled size. The blocker code in generatePostContent relies on this
			// factor.
			TextViewCompat.setLineHeight(this, (textSize * 1.5f).toInt())
			typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, if (isTitle) Typeface.BOLD else Typeface.NORMAL)
			setTextColor(resources.getColor(R.color.textMain))
			if (isTitle) {
				setTextAsync(text.toRawTextWithMentions())
			} else {
				setTextAsync(text.setParagraphSpacing(resources.dp2px(12f))
					.highLightSocialTags(context,
						{ onPostClickListener?.onPostDetailsHashtagClicked(post, it) },
						userTagClickListener = { onPostClickListener?.onPostDetailsUserClicked(post, it) },
						placeTagClickListener = { onPostClickListener?.onPostDetailsPlaceClicked(post, it) },
						linkClickListener = { onPostClickListener?.onPostDetailLinkClicked(post, it, it) }
					))
				movementMethod = LongClickLinkMovementMethod.getInstance()
			}
		}
	}

	/**
	 * Empties and hides upvoters_list, then writes the votes and comments counts, leaving out any
	 * that are zero. Example: 12 upvotes and 0 comments give "12 <votes word>" with no separator.
	 */
	fun generateVotersView(post: PostModel?) {
		containerView?.findViewById<LinearLayout>(R.id.upvoters_list)?.removeAllViews()
		containerView?.findViewById<LinearLayout>(R.id.upvoters_list)?.gone()

		val footerBuilder = StringBuilder()

		val upvoteAmount = post?.upvoteCount ?: 0
		val commentsAmount = post?.commentAmount ?: 0
		if (upvoteAmount > 0) {
			footerBuilder.append("${upvoteAmount.bigNumberFormat()} ${upvoteAmount.votesLingvo()}")
		}

		if (commentsAmount > 0) {
			if (upvoteAmount > 0) footerBuilder.append(" · ")
			footerBuilder.append("${commentsAmount.bigNumberFormat()} ${commentsAmount.commentsLingvo()}")
		}

		containerView?.findViewById<AppCompatTextView>(R.id.upvoters_text)?.setTextAsync(footerBuilder.toString())

		checkIfNeedRemoveFooterView(post)
	}

	private fun checkIfNeedRemoveFooterView(post: PostModel?) {
		// Hidden only when upvoteCount is exactly 0, so comments alone do not show the footer. A
		// null post stays visible.
		if (post?.upvoteCount == 0) {
			containerView?.findViewById<LinearLayout>(R.id.upvoters_view)?.gone()
		} else {
			containerView?.findViewById<LinearLayout>(R.id.upvoters_view)?.visible()
		}
	}

	/**
	 * The impression is sent at most once per post object: the flag lives on the model, so
	 * attaching or binding the same model again skips it. A null flag also skips sending.
	 */
	override fun onViewHolderAttached() {
		super.onViewHolderAttached()
		post?.sponsored?.impressionUrl?.let { impressionUrl: String ->
			if (post?.isImpressionSent == false) {
				AnalyticsManager.getInstance(context)?.sendImpressionRequest(impressionUrl)
				post?.isImpressionSent = true
			}
		}
	}
}
