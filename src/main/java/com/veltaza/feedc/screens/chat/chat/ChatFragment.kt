/*
 * Runs one chat conversation screen. It binds a reversed RecyclerView of messages, a mention-aware
 * text field, an attachment panel that slides open and closed, and a hold-to-record voice button,
 * and it passes user actions to ChatPresenter, which updates the screen through the ChatView
 * methods below. Lifecycle hooks enter and leave the chat on SocketManager and register with the
 * default EventBus, whose main-thread subscribers pass typing, read receipts, edits, removals, new
 * messages and avatar changes to the presenter or the adapter. Several fields are shared across
 * methods: isRecord, touchPressed, the edit pair isEditMessage/messageId, and galleryAnimation.
 * presenter and waveHelper must be assigned in onViewCreated before init runs.
 */
package com.veltaza.feedc.screens.chat.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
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
import androidx.core.animation.doOnEnd
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.arasthel.spannedgridlayoutmanager.SpanSize
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.PaginationScrollListener
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.ChangeChatAvatarEvent
import com.veltaza.feedc.eventbus.EditMessagesEvent
import com.veltaza.feedc.eventbus.ErrorChatEvent
import com.veltaza.feedc.eventbus.MessageTypingEvent
import com.veltaza.feedc.eventbus.NewMessagesEvent
import com.veltaza.feedc.eventbus.OnlineEvent
import com.veltaza.feedc.eventbus.ReadReceiptEvent
import com.veltaza.feedc.eventbus.RemoveMessagesEvent
import com.veltaza.feedc.extensions.autoScrollToPosition
import com.veltaza.feedc.extensions.disableRepeatClicks
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.highlightStaticLinksWithoutSetText
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.setHeightDP
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.setWidthDP
import com.veltaza.feedc.extensions.showSoftKeyboard
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Chat
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.MediaViewerModel
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.Message
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.network.parser.HTMLUtils
import com.veltaza.feedc.screens.attachments.OnAttachmentClickListener
import com.veltaza.feedc.screens.autocomplete.AutoCompleteAdapter
import com.veltaza.feedc.screens.chat.chat.adapter.BaseMessageHolder
import com.veltaza.feedc.screens.chat.chat.adapter.MessageAdapter
import com.veltaza.feedc.screens.chat.chat.helper.WaveHelper
import com.veltaza.feedc.screens.chat.listeners.AudioMessageListener
import com.veltaza.feedc.screens.chat.listeners.OnChatInviteClickListener
import com.veltaza.feedc.screens.chat.listeners.OnMessageClickListener
import com.veltaza.feedc.screens.chat.messenger.group.ChatPhotoAdapter
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.utils.AudioManager
import com.veltaza.feedc.utils.DateUtils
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
import com.veltaza.feedc.utils.ui.CountUpTimer
import com.veltaza.feedc.utils.ui.NonScrollbaleSpannedGridLayoutManager
import com.veltaza.feedc.utils.view.BackButton
import com.veltaza.feedc.utils.view.UntouchableRecyclerView
import com.veltaza.feedc.R
import java.io.File
import java.io.InputStream
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment implements every listener interface itself, so MessageAdapter, the mention
 * tokenizer and the suggestion popup all call straight back into it. presenter is the
 * ChatPresenter built in onViewCreated, so every presenter call is null-safe.
 */
class ChatFragment : BaseFragment<BaseActivity<*>, ChatPresenter>(), ChatView,
        OnChatInviteClickListener,
        OnMessageClickListener,
        OnAttachmentClickListener,
        AudioMessageListener,
        QueryTokenReceiver,
        SuggestionsResultListener,
        SuggestionsVisibilityManager {

    override fun getLayoutResource() = R.layout.fragment_chat

    /**
     * Both adapters stay null until initList and initPopup run inside init, which is why every use
     * goes through a safe call.
     */
    private var messageAdapter: MessageAdapter? = null
    private var suggestAdapter: AutoCompleteAdapter? = null

    /**
     * A new MediaRecorder replaces this one for each recording, after the old one is released. It
     * is released again in onDestroyView.
     */
    private var audioRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is the file for the current recording. It is deleted when the recording is cancelled or
     * stopping fails; otherwise it is passed to uploadVoiceMessage.
     */
    private var audioFile: File? = null

    /**
     * This listener holds the pagination token. onFragmentVisible checks that token to decide
     * whether to ask for newer messages.
     */
    private var onScrollListener: PaginationScrollListener? = null
    /**
     * This is true while a finger rests on the record button. showRecordView's end callback and
     * the attachments slide read it, so a finger lifted before the 200 ms animation ends sends the
     * screen back to the input view.
     */
    private var touchPressed = false
    /**
     * This is the height animator of the attachment panel. showCreateAttachments and
     * hideCreateAttachments return without work while it is running, so only one height animation
     * runs at a time.
     */
    private var galleryAnimation: ValueAnimator? = null
    /**
     * This is the edit-mode pair. While isEditMessage is true, the send button calls editMessage
     * with messageId instead of sending a new message. Both are cleared when the text becomes
     * empty, when the attachments button is tapped, when the options dialog opens and in
     * onDestroyView.
     */
    private var isEditMessage: Boolean? = false
    private var messageId: Long? = null

    /**
     * This holds the elapsed recording time in milliseconds, taken from the last timer tick.
     * stopRecording divides it by 1000 with integer division before upload, so 3450 becomes 3.
     */
    private var audioDuration: Long? = 0;

    /**
     * On each tick this timer stores the elapsed time and shows it formatted. While recording, it
     * also feeds the recorder's peak amplitude, divided by 32767 into roughly 0..1, to waveHelper,
     * so the wave behind the button grows with loudness. For example, a peak of 16384 gives about
     * 0.5.
     */
    private val recordTimer = object : CountUpTimer(50) {

        override fun onTick(elapsedTime: Long) {
            audioDuration = elapsedTime
            view?.findViewById<TextView>(R.id.chat_record_duration)?.text =
                    DateUtils.getStringDuration(elapsedTime)
            if (isRecord) {
                // maxAmplitude returns the peak since the previous call, so each tick reads a
                // fresh value. It falls back to 0 when no recorder exists.
                val maxAmp: Int = audioRecorder?.maxAmplitude ?: 0
                val value = maxAmp / 32767F
                waveHelper.showRecordBackground(value)
            }
        }
    }


    /**
     * This is assigned in onViewCreated before init, because init, the layout post and every
     * animation end callback call into it without a null check.
     */
    lateinit var waveHelper: WaveHelper

    /**
     * This guard makes startRecording and stopRecording idempotent. While it is true, the text
     * watcher leaves the send and record buttons alone.
     */
    private var isRecord = false

    /**
     * A new timer is created for each playback in the player's prepared callback, and stopPlayer
     * stops and resets it.
     */
    var playerTimer: CountUpTimer? = null

    /**
     * These are optional second targets for the chat photo and title. setTitle and handleChatPhoto
     * write to them only when they are non-null.
     */
    private var emptyMessagePhoto: RecyclerView? = null
    private var emptyMessageUserName: TextView? = null

    /**
     * Registering in onAttach and unregistering in onDetach keeps the subscribers live for the
     * whole attachment, including times with no view. Every subscriber therefore reaches views
     * only through null-safe calls.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun initTextFieldsRemote() {
        view?.findViewById<MentionsEditText>(R.id.chat_message)?.hint = K.string.message()
        view?.findViewById<TextView>(R.id.chat_slide_textview)?.text = K.string.slideToCancel()
        view?.findViewById<TextView>(R.id.create_attachments_choose_photo_text)?.text =
                K.string.choosePhoto()
        view?.findViewById<TextView>(R.id.create_attachments_send_location_text)?.text =
                K.string.sendLocation()
        view?.findViewById<TextView>(R.id.create_attachments_take_photo_text)?.text =
                K.string.takePhoto()
    }


    /**
     * Builds presenter and waveHelper first, then calls super, logs the analytics event and shows
     * the loader. The layout post afterwards records the wave's x once views are measured;
     * showInputView later restores it with loadX.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { ChatPresenter(it, this) }
        waveHelper = WaveHelper(view)

        super.onViewCreated(view, savedInstanceState)

        context?.let {
            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Opened a conversation",
                    "Chat", null)
        }

        showLoader()

        // Bundle.getLong returns 0 for a missing key, so a chat id that is absent or zero closes
        // the screen. If arguments itself is null, the comparison is false and init runs with a
        // null chat id.
        if (arguments?.getLong(CHAT_ID_EXTRA) == 0L) {
            parentActivity?.onBackPressed()
        } else {
            init()
        }
        // post defers this until after the first layout pass, so the wave helper reads real view
        // positions instead of zeros.
        view.post {
            waveHelper.saveX()
            waveHelper.updateWavePosition()
        }

    }

    /**
     * Joins the chat's socket room each time the fragment becomes visible. If a page token is
     * already held, it asks the presenter for messages newer than the adapter's last id.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        context?.let {
            SocketManager.enterChat(presenter?.getChatId())
        }
        if (onScrollListener?.pageToken != null) {
            presenter?.checkNewMessages(messageAdapter?.getLastMessageId())
        }
    }

    /**
     * Passes canceled = false, so a recording in progress when the screen is hidden is uploaded,
     * not discarded. Playback stops, typing is turned off and the socket room is left.
     */
    override fun onFragmentHidden() {
        super.onFragmentHidden()
        stopRecording(canceled = false, animate = false)
        stopPlayer()
        presenter?.isTyping(false)
        context?.let {
            SocketManager.closeChat(presenter?.getChatId())
        }
    }

    /**
     * stopRecording and stopPlayer run before the release calls, because both call stop and reset
     * on the recorder and the player. The popup is dismissed so it does not outlive the view.
     */
    override fun onDestroyView() {
        stopRecording(canceled = false, animate = false)
        stopPlayer()
        messageId = null
        isEditMessage = false
        presenter?.isTyping(false)
        context?.let {
            SocketManager.closeChat(presenter?.getChatId())
        }
        mediaPlayer?.release();
        audioRecorder?.release()
        popup?.dismiss()
        super.onDestroyView()
    }

    /**
     * Sets up the screen in a fixed order. The list and adapter exist before the presenter is
     * initialised and starts loading, so its callbacks find messageAdapter. The input starts
     * hidden through setReadOnly(true) and appears only after a later setReadOnly(false). Cached
     * messages are requested from the database before the first network page, which is requested
     * with a null token.
     */
    private fun init() {
        if (arguments?.getBoolean(OPEN_KEYBOARD_EXTRA, false) == true) {
            parentActivity?.showSoftKeyboard(view?.findViewById<MentionsEditText>(R.id.chat_message))
        }
        hideOnline()
        hideLoader()
        showInputView(true)
        initList()
        setReadOnly(true)
        presenter?.initChat(arguments?.getLong(CHAT_ID_EXTRA), arguments?.getString(FROM_EXTRA))
        presenter?.getMessagesFromDataBase()
        presenter?.getMessages(null)

        view?.findViewById<BackButton>(R.id.fl_chatFragment_backContainer)?.setOnClickListener {
            parentActivity?.onBackPressed()
        }

        // Stops any voice playback before opening chat info, because the player belongs to this
        // fragment.
        view?.findViewById<LinearLayout>(R.id.toolbar)?.setOnClickListener {
            stopPlayer()
            if (parentActivity != null) {
                val chatId = presenter?.getChatId()
                if (chatId != null) {
                    NavigationManager.getInstance(parentActivity
                            ?: throw NullPointerException()).navigateToChatInfo(chatId, false)
                }
            }
        }
        // In edit mode, sends the field's mention text as an edit of messageId and then leaves
        // edit mode; otherwise it sends a new text message. The field itself is not cleared here.
        view?.findViewById<ImageView>(R.id.iv_send)?.setOnClickListener {

            if (isEditMessage == true) {
                presenter?.editMessage(
                        view?.findViewById<MentionsEditText>(R.id.chat_message)?.getMentionsText(),
                        messageId)
                isEditMessage = false
                messageId = null
            } else {
                presenter?.sendTextMessage(
                        view?.findViewById<MentionsEditText>(R.id.chat_message)?.getMentionsText())
            }
        }

        // Every edit cancels typingTimer first. Non-empty text reports typing and restarts the
        // 5-second countdown, whose onFinish sends isTyping(false), so typing stops being reported
        // 5 s after the last keystroke. Empty text leaves edit mode and swaps the send button back
        // to the record button. While recording, only the cancel happens.
        view?.findViewById<MentionsEditText>(R.id.chat_message)?.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(text: Editable?) {
                        typingTimer.cancel()
                        if (!isRecord) {
                            if (text != null && text.isEmpty()) {
                                messageId = null
                                isEditMessage = false
                                presenter?.isTyping(false)
                                showRecordButton()
                                hideSendButton()
                            } else {
                                hideRecordButton()
                                showSendButton()
                                presenter?.isTyping(true)
                                typingTimer.start()
                            }
                        }
                    }

                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int,
                                                   after: Int) {

                    }

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int,
                                               count: Int) {

                    }

                })

        // Toggles the attachment panel with an animation. It also leaves edit mode and stops the
        // typing report, because attachments are sent as a separate message.
        view?.findViewById<ImageView>(R.id.attachments)?.setOnClickListener {
            presenter?.isTyping(false)
            messageId = null
            isEditMessage = false
            if (view?.findViewById<View>(R.id.create_attachments)?.visibility == View.VISIBLE) {
                hideCreateAttachments(false)
            } else {
                showCreateAttachments()
            }
            if (context != null) {
                AnalyticsManager.getInstance(context ?: throw NullPointerException())?.sendGeneralEvent("Taped on add an attachment",
                        "Chat", null)
            }
        }

        view?.findViewById<LinearLayout>(R.id.take_photo)?.setOnClickListener {
            openCamera()
        }

        view?.findViewById<LinearLayout>(R.id.choose_photo)?.setOnClickListener {
            openGallery()
        }

        view?.findViewById<LinearLayout>(R.id.send_location)?.setOnClickListener {
            presenter?.sendLocation()
        }

        // touchPressed is set before showRecordView so that view's animation keeps the attachments
        // button hidden. When the microphone permission is missing, the request gets an empty
        // callback, so nothing starts after it is granted and the user must long-press again.
        view?.findViewById<FrameLayout>(R.id.recording_view)?.setOnLongClickListener {
            touchPressed = true
            stopPlayer()
            if (PermissionManager.isMicrophonePermissionEnabled(parentActivity)) {
                showRecordView()
            } else {
                PermissionManager.requestMicrophonePermission(parentActivity, fun() {
                })
            }
            return@setOnLongClickListener true
        }

        // When the keyboard opens, the attachment panel collapses at once (autoHide = true), with
        // no height animation.
        parentActivity?.setKeyboardListener {
            if (it) {
                hideCreateAttachments(true)
            }
        }

        initPopup()
        // '@' is the only explicit character, so a word starting with '@' reaches onQueryReceived
        // with isExplicit true. Words starting with '#' arrive as non-explicit tokens and take the
        // hashtag branch.
        val tokenizationWordThreshold = 0
        val tokenizationWordLimit = 0
        val delimiterChars = "@"
        val wordTokenizerConfig = WordTokenizerConfig.Builder()
                .setThreshold(tokenizationWordThreshold)
                .setMaxNumKeywords(tokenizationWordLimit)
                .setExplicitChars(delimiterChars)
                .build()

        view?.findViewById<MentionsEditText>(R.id.chat_message)?.setTokenizer(
                WordTokenizer(wordTokenizerConfig))
        view?.findViewById<MentionsEditText>(R.id.chat_message)?.setQueryTokenReceiver(this)
        view?.findViewById<MentionsEditText>(R.id.chat_message)?.setSuggestionsVisibilityManager(
                this)
        // When a link is typed, the field's links are re-highlighted in place without resetting
        // the text, so the cursor and mention spans stay put.
        view?.findViewById<MentionsEditText>(R.id.chat_message)?.initTrackingLinks(object :
                MentionsEditText.OnTypedLinkDetectedListener {
            override fun onTypedLinkDetected(url: String) {
                view?.findViewById<MentionsEditText>(R.id.chat_message)?.highlightStaticLinksWithoutSetText()
            }
        })

    }

    /**
     * Created in initPopup and dismissed in onDestroyView.
     */
    private var popup: PopupWindow? = null

    /**
     * Builds the suggestion dropdown. The fourth PopupWindow argument is focusable = false, so the
     * text field keeps focus and the keyboard stays open while suggestions show. Elevation is set
     * only on API 21 and above. Tapping a row inserts that Mention into the field, empties the
     * list, hides the popup and returns focus to the field.
     */
    fun initPopup() {
        val listView = ListView(context)
        popup = PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false)
        listView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= 21) {
            popup?.elevation = resources.dp2px(4f).toFloat()
        }
        popup?.isOutsideTouchable = true
        popup?.setBackgroundDrawable(
                resources.getDrawableByID(R.drawable.round_corners_10_background_with_border))

        suggestAdapter = context?.let { AutoCompleteAdapter(it, R.layout.item_autocomplete_user) }
        listView.adapter = suggestAdapter
        listView.setOnItemClickListener { _, _, position, _ ->
            parentActivity?.disableRepeatClicks()
            context?.let {
                AnalyticsManager.getInstance(it)?.sendGeneralEvent(
                        "Taped suggested Tags", "Chat", null)
            }
            val suggestion = suggestAdapter?.getItem(position)
            if (suggestion != null) {
                view?.findViewById<MentionsEditText>(R.id.chat_message)?.insertMention(suggestion)
                suggestAdapter?.clear()
                displaySuggestions(false)
                view?.findViewById<MentionsEditText>(R.id.chat_message)?.requestFocus()
            }
        }
    }

    override fun onQueryReceived(queryToken: QueryToken): MutableList<String> {
        val buckets = ArrayList<String>()

        val query: String = queryToken.keywords

        if (query.isNotEmpty() && queryToken.isExplicit) {
            presenter?.getMentions(query)
        } else {
            val token = queryToken.tokenString
            if (token != null && token.startsWith("#") && token.length > 1) {
                presenter?.getHashTags(token.removePrefix("#"))
            }
        }

        return buckets
    }

    /**
     * Replaces the adapter contents with the new result. The popup is shown only when the result
     * has at least one entry, and hidden otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        suggestAdapter?.clear()
        val suggestions = result.suggestions as MutableCollection<Mention>
        suggestAdapter?.addAll(suggestions)
        displaySuggestions(suggestions.isNotEmpty())
    }

    /**
     * First sizes the popup to the greatest height available below the field, then shows it as a
     * dropdown. After the list lays out, a popup taller than its content shrinks to the content
     * height. For example, 600 px available and 180 px of rows becomes 180 px.
     */
    override fun displaySuggestions(display: Boolean) {
        if (display) {
            popup?.let {
                it.height = it.getMaxAvailableHeight(view?.findViewById<MentionsEditText>(
                        R.id.chat_message) ?: throw NullPointerException())
            }
            popup?.showAsDropDown(view?.findViewById<MentionsEditText?>(R.id.chat_message))
            popup?.contentView?.post {
                val location = IntArray(2)
                view?.findViewById<MentionsEditText>(R.id.chat_message)?.getLocationOnScreen(
                        location)
                if ((popup?.contentView?.height ?: 0) < (popup?.height ?: 0)
                        && popup?.isShowing == true) {
                    popup?.update(view?.findViewById(R.id.chat_message), 0, 0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, popup?.contentView?.height ?: 0)
                }
            }
        } else {
            popup?.dismiss()
        }
    }

    override fun isDisplayingSuggestions(): Boolean {
        // The explicit null check comes before the !! so the dereference cannot fail here.
        return popup != null && popup!!.isShowing
    }

    /**
     * The presenter delivers suggestions here. They are wrapped into a SuggestionsResult, and the
     * empty bucket name is not read by onReceiveSuggestionsResult.
     */
    override fun setSuggestion(items: List<Mention>, queryToken: QueryToken?) {
        onReceiveSuggestionsResult(SuggestionsResult(queryToken, items), "")
    }

    /**
     * Returns from recording mode to typing mode. isForce gives 0 ms so the first call in init
     * snaps into place; other calls animate over 200 ms. The attachments button slides back to
     * translationX 0, undoing the x set in showRecordView. The record panel shrinks to 0.7, and
     * only at the end are the recording widgets hidden and the wave's saved x restored. The record
     * button is reset to the 40 dp outlined look.
     */
    override fun showInputView(isForce: Boolean) {
        val duration = if (isForce) 0L else 200L
        view?.findViewById<ImageView>(R.id.attachments)?.visible()
        view?.findViewById<ImageView>(R.id.dot_record)?.invisible()
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                view?.findViewById<RelativeLayout>(R.id.record_layout)?.invisible()
                view?.findViewById<ImageView>(R.id.dot_record)?.invisible()
                view?.findViewById<TextView>(R.id.chat_record_duration)?.invisible()
                view?.findViewById<TextView>(R.id.chat_slide_textview)?.invisible()
                view?.findViewById<MentionsEditText>(R.id.chat_message)?.visible()
                waveHelper.loadX()
                waveHelper.updateWavePosition()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {

            }
        })


        val move = ViewPropertyObjectAnimator.animate(view?.findViewById<ImageView>(
                R.id.attachments))?.translationX(0f)?.get()
        val scale = ViewPropertyObjectAnimator.animate(
                view?.findViewById<RelativeLayout>(R.id.record_layout))?.scaleX(0.7f)?.get()

        animatorSet.duration = duration

        animatorSet.playTogether(move, scale)
        animatorSet.start()

        view?.findViewById<FrameLayout>(R.id.recording_view)?.visible()

        view?.findViewById<ImageView>(R.id.trash)?.invisible()
        view?.findViewById<ImageView>(R.id.trash)?.setWidthDP(12f)
        view?.findViewById<ImageView>(R.id.trash)?.setHeightDP(12f)
        view?.findViewById<ImageView>(R.id.iv_record)?.setBackgroundResource(
                R.drawable.round_corners_10_transparent_with_border)

        view?.findViewById<ImageView>(R.id.iv_record)?.setImageColorResId(
                android.R.color.transparent)
        view?.findViewById<FrameLayout>(R.id.record_wave)?.invisible()

        view?.findViewById<ImageView>(R.id.iv_record)?.setWidthDP(40f)
        view?.findViewById<ImageView>(R.id.iv_record)?.setHeightDP(40f)
    }

    /**
     * Switches to recording mode. The text field and send button hide, and the record panel grows
     * from 0.7 to full width over 200 ms while the attachments button slides off the left edge.
     * The button becomes an 88 dp filled circle. Recording starts at once rather than after the
     * animation.
     */
    override fun showRecordView() {

        view?.findViewById<MentionsEditText>(R.id.chat_message)?.invisible()
        view?.findViewById<ImageView>(R.id.iv_send)?.invisible()
        view?.findViewById<ImageView>(R.id.trash)?.invisible()
        view?.findViewById<RelativeLayout>(R.id.record_layout)?.visible()
        view?.findViewById<RelativeLayout>(R.id.record_layout)?.scaleX = 0.7f

        val animatorSet = AnimatorSet()
        animatorSet.duration = 200

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // If the finger was lifted during the 200 ms animation, the screen goes straight
                // back to the input view. Otherwise the attachments button stays hidden for the
                // rest of the recording.
                if (touchPressed) {
                    view?.findViewById<ImageView>(R.id.attachments)?.invisible()
                } else {
                    showInputView(false)
                }
                view?.findViewById<ImageView>(R.id.dot_record)?.visible()
                view?.findViewById<TextView>(R.id.chat_record_duration)?.visible()
                view?.findViewById<TextView>(R.id.chat_slide_textview)?.visible()
                waveHelper.updateWavePosition()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {

            }
        })
        // Animates the attachments button's x from its left edge to minus its width, which places
        // it fully off screen. For example, left 16 and width 48 animate from 16 to -48. The
        // update listener moves it only while touchPressed is true.
        val attachmentsMover = ValueAnimator.ofInt(
                view?.findViewById<ImageView>(R.id.attachments)?.left ?: 0,
                -(view?.findViewById<ImageView>(R.id.attachments)?.width ?: 0))
        attachmentsMover.addUpdateListener {
            if (touchPressed) {
                view?.findViewById<ImageView>(R.id.attachments)?.x =
                        (it.animatedValue ?: throw NullPointerException()) as Int * 1.0f
            }
        }

        val recordPanelScale: ObjectAnimator? = ViewPropertyObjectAnimator.animate(
                view?.findViewById<RelativeLayout>(R.id.record_layout))?.scaleX(1f)?.get()

        animatorSet.playTogether(attachmentsMover, recordPanelScale)
        animatorSet.start()

        view?.findViewById<FrameLayout>(R.id.recording_view)?.visible()
        view?.findViewById<FrameLayout>(R.id.record_wave)?.visible()
        view?.findViewById<ImageView>(R.id.iv_record)?.setImageColorResId(android.R.color.white)
        view?.findViewById<ImageView>(R.id.iv_record)?.setBackgroundResource(
                R.drawable.circle_primary)
        view?.findViewById<ImageView>(R.id.iv_record)?.setWidthDP(88f)
        view?.findViewById<ImageView>(R.id.iv_record)?.setHeightDP(88f)

        startRecording()
    }

    // region Voice recorder

    fun showTrashing() {
        // Plays the cancel animation over 500 ms. The wave, the record button, the slide hint and
        // the duration all move to input_container's x and shrink to zero, while the trash icon
        // grows to 48 dp. The end callback then resets the scales and returns to the input view.
        val set = AnimatorSet()
        set.duration = 500

        val waveMoveX: ObjectAnimator? = ViewPropertyObjectAnimator.animate(
                view?.findViewById<FrameLayout>(R.id.record_wave))?.x(
                view?.findViewById<RelativeLayout>(R.id.input_container)?.x ?: 0f)?.scales(0f)?.get()
        val waveMoveY: ObjectAnimator? = ViewPropertyObjectAnimator.animate(
                view?.findViewById<FrameLayout>(R.id.recording_view))?.x(
                view?.findViewById<RelativeLayout>(R.id.input_container)?.x ?: 0f)?.scales(0f)?.get()
        val slideMoveX: ObjectAnimator? = ViewPropertyObjectAnimator.animate(
                view?.findViewById<TextView>(R.id.chat_slide_textview))?.x(
                view?.findViewById<RelativeLayout>(R.id.input_container)?.x ?: 0f)?.scaleX(0f)?.get()
        val durationMoveX: ObjectAnimator? = ViewPropertyObjectAnimator.animate(
                view?.findViewById<TextView>(R.id.chat_record_duration))?.x(
                view?.findViewById<RelativeLayout>(R.id.input_container)?.x ?: 0f)?.scaleX(0f)?.get()
        val trash: ObjectAnimator? = ViewPropertyObjectAnimator.animate(
                view?.findViewById<ImageView>(R.id.trash))?.height(resources?.dp2px(48f) ?: 0)?.width(
                resources?.dp2px(48f) ?: 0)?.get()

        // Restore the recording views after the trash animation and return to the input view
        set.doOnEnd {
            view?.findViewById<FrameLayout>(R.id.record_wave)?.scaleX = 1f
            view?.findViewById<FrameLayout>(R.id.record_wave)?.scaleY = 1f
            view?.findViewById<FrameLayout>(R.id.recording_view)?.scaleX = 1f
            view?.findViewById<FrameLayout>(R.id.recording_view)?.scaleY = 1f
            view?.findViewById<TextView>(R.id.chat_slide_textview)?.scaleX = 1f
            view?.findViewById<TextView>(R.id.chat_record_duration)?.scaleX = 1f
            showInputView(false)
        }
        // The trash icon is made visible when the set starts, so it appears together with the
        // shrinking views.
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {
                view?.findViewById<ImageView>(R.id.trash)?.visible()
            }
        })
        val listOfAnimations = ArrayList<Animator?>()

        listOfAnimations.add(waveMoveX)
        listOfAnimations.add(waveMoveY)
        listOfAnimations.add(slideMoveX)
        listOfAnimations.add(durationMoveX)
        listOfAnimations.add(trash)

        // The list holds nullable animators because each ViewPropertyObjectAnimator chain can
        // yield null when its view is missing, so it is cast to fit playTogether.
        @Suppress("UNCHECKED_CAST")
        set.playTogether(listOfAnimations as Collection<Animator>?)
        set.start()
    }

    /**
     * Does nothing while a recording is already active. Any previous recorder is released first.
     * The setup records mono AAC in an MPEG-4 container at 44100 Hz and 66000 bps into a new
     * internal audio file. setOutputFile must come before prepare, and prepare before start.
     * isRecord becomes true only after start, the timer and the wave update have all succeeded.
     */
    fun startRecording() {
        if (!isRecord) {
            try {
                audioRecorder?.release()
                audioRecorder = MediaRecorder()
                audioRecorder?.apply {
                    setAudioChannels(1)
                    setAudioSamplingRate(44100)
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioEncodingBitRate(66000)
                    audioFile = FileUtils.createInternalFile(context,
                            FileUtils.FileType.AUDIO)
                    setOutputFile(audioFile?.absolutePath)
                    prepare()
                    start()
                }
                recordTimer.start()
                waveHelper.updateWavePosition()
                isRecord = true

                // The touch listener is installed only while recording and removed in
                // stopRecording. ACTION_UP stops and uploads. ACTION_MOVE with rawX left of the
                // button's x cancels, with the trash animation. Returning false leaves the event
                // to the view's own handling, which the long-press listener relies on.
                view?.findViewById<FrameLayout>(R.id.recording_view)
                        ?.setOnTouchListener(fun(view: View?, event: MotionEvent): Boolean {
                            when (event.action) {
                                MotionEvent.ACTION_DOWN -> {
                                    touchPressed = true
                                }
                                MotionEvent.ACTION_UP -> {
                                    stopRecording(false, false)
                                    touchPressed = false
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    if (event.rawX < (view?.x
                                                    ?: throw NullPointerException())) {
                                        stopRecording(canceled = true, animate = true)
                                    }
                                }
                            }
                            return false
                        })
            } catch (e: Throwable) {
                stopRecording(canceled = true, animate = false)
            }

        }
    }

    /**
     * Does nothing unless a recording is active. It removes the touch listener, stops the timer,
     * then stops and resets the recorder. A cancelled recording deletes its file and zeroes the
     * duration; otherwise the file is uploaded with its length in whole seconds, so 2999 ms
     * becomes 2. MediaRecorder.stop throws when too little was recorded, and the catch then
     * deletes the file instead of uploading it. The view change and the reset of isRecord run in
     * either case.
     */
    fun stopRecording(canceled: Boolean, animate: Boolean) {
        if (isRecord) {
            try {
                view?.findViewById<FrameLayout>(R.id.recording_view)?.setOnTouchListener(null)
                recordTimer.stop()
                recordTimer.reset()
                audioRecorder?.stop()
                audioRecorder?.reset()
                if (canceled) {
                    audioFile?.delete()
                    audioDuration = 0
                } else {
                    presenter?.uploadVoiceMessage(audioFile, audioDuration?.div(1000))
                }
            } catch (ignore: Throwable) {
                audioFile?.delete()
                audioDuration = 0
            }
            if (animate) {
                showTrashing()
            } else {
                showInputView(false)
            }
            isRecord = false
        }
    }

    // endregion

    override fun setSubtitle(statusOfUser: CharSequence?) {
        view?.findViewById<TextView>(R.id.tv_chatFragment_subtitle)?.visible()
        view?.findViewById<TextView>(R.id.tv_chatFragment_subtitle)?.text = statusOfUser
    }

    override fun hideSubtitle() {
        view?.findViewById<TextView>(R.id.tv_chatFragment_subtitle)?.gone()
    }

    override fun showOnline() {
        view?.findViewById<View>(R.id.online)?.visible()
    }

    override fun hideOnline() {
        view?.findViewById<View>(R.id.online)?.invisible()
    }

    /**
     * Shows this screen's own loader and then the base class loader. hideLoader undoes both in the
     * same order.
     */
    override fun showLoader() {
        view?.findViewById<ProgressBar>(R.id.loader)?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        view?.findViewById<ProgressBar>(R.id.loader)?.gone()
        super.hideLoader()
    }

    override fun showSendButton() {
        view?.findViewById<ImageView>(R.id.iv_send)?.visible()
    }

    override fun hideSendButton() {
        view?.findViewById<ImageView>(R.id.iv_send)?.invisible()
    }

    override fun hideRecordButton() {
        view?.findViewById<FrameLayout>(R.id.recording_view)?.invisible()
    }

    override fun showRecordButton() {
        view?.findViewById<FrameLayout>(R.id.recording_view)?.visible()
    }

    /**
     * Read-only mode removes the whole input container from layout and hides the record button.
     * Passing false restores both.
     */
    override fun setReadOnly(value: Boolean) {
        if (value) {
            view?.findViewById<RelativeLayout?>(R.id.input_container)?.gone()
            hideRecordButton()
        } else {
            view?.findViewById<RelativeLayout?>(R.id.input_container)?.visible()
            showRecordButton()
        }
    }

    /**
     * reverseLayout puts adapter position 0 at the bottom, so the newest message sits at 0 and
     * scrolling to 0 means scrolling to the latest message. When pagination asks for the next
     * page, the presenter is called with the token and a footer is added, which shows visually at
     * the top. Change animations are disabled so in-place updates, such as read state and voice
     * progress, rebind without a cross-fade.
     */
    private fun initList() {
        val recycleViewLayoutManager = LinearLayoutManager(context)
        recycleViewLayoutManager.reverseLayout = true

        view?.findViewById<RecyclerView>(R.id.rv_chatFragment_messageList)?.layoutManager =
                recycleViewLayoutManager

        onScrollListener = PaginationScrollListener(recycleViewLayoutManager,
                object : PaginationScrollListener.PaginationListener {
                    override fun startLoadingMoreItems(pageToken: String?) {
                        presenter?.getMessages(pageToken)
                        messageAdapter?.addFooter()
                    }

                    override fun stopLoadingMoreItems() {
                        messageAdapter?.removeFooter()
                    }

                    override fun onEndReached() {}
                })
        view?.findViewById<RecyclerView>(R.id.rv_chatFragment_messageList)?.addOnScrollListener(
                onScrollListener
                        ?: throw NullPointerException())

        messageAdapter = MessageAdapter(context ?: throw NullPointerException(), presenter, this,
                this, this, this)
        view?.findViewById<RecyclerView>(
                R.id.rv_chatFragment_messageList)?.adapter = messageAdapter
        if (view?.findViewById<RecyclerView>(
                        R.id.rv_chatFragment_messageList)?.itemAnimator is SimpleItemAnimator) {
            (view?.findViewById<RecyclerView>(
                    R.id.rv_chatFragment_messageList)?.itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = false
        }
    }

    override fun stopAudio() {
        stopPlayer()
    }

    /**
     * A video with a URL opens the video player, with format "stream" marking it as a stream. Any
     * other type opens the media viewer on every attachment that has a type, with the start index
     * counting only typed attachments before position. For example, types [null, photo, photo] at
     * position 2 give a two-item list starting at index 1.
     */
    override fun onMediaAttachmentClicked(type: String, imageView: View?,
                                          attachments: List<Attachment>?, position: Int) {
        val attachment: Attachment? = attachments?.get(position)
        if (type.toLowerCase() == MediaType.VIDEO.name.toLowerCase()
                && attachment?.url != null) {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToVideoPlayer(attachment.url,
                        attachment.format == "stream", 0, imageView)
            }
        } else {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToMediaViewer(
                        attachments?.filter { attachment -> attachment.type != null }?.map { attachment ->
                            MediaViewerModel().apply {
                                url = attachment.url
                                // The type string is upper-cased to match a MediaType constant
                                // name. valueOf throws for a string that matches no constant.
                                mediaType = MediaType.valueOf(
                                        attachment.type?.uppercase()
                                                ?: throw NullPointerException()).value
                                isStream = attachment.format == "stream"
                            }
                        } ?: listOf(), attachments?.take(position)?.count { it.type != null } ?: position, imageView)
            }
        }
    }

    override fun onLocationAttachmentClicked(attachment: Attachment?) {

    }

    override fun onLinkAttachmentClicked(url: String?, title: String?) {
        if (url != null && parentActivity != null) {
            NavigationManager.getInstance(
                    parentActivity ?: throw NullPointerException()).navigateToBrowser(url,
                    title ?: "")
        }
    }

    override fun onMoreButtonClicked(url: String?) {

    }

    /**
     * Long-pressing someone else's message copies it, but only when its attachment list is empty
     * rather than null. Long-pressing one's own message opens the options dialog.
     */
    override fun onMessageLongPressed(message: Message?) {
        if (message?.userID != SharedPreferenceManager.userId) {
            if (message != null && message.attachments?.isEmpty() == true) {
                presenter?.copyMessage(message)
            }
        } else {
            showMessageOptionsForMyMessages(message)
        }
    }

    /**
     * A failed message is removed from the database and the list, then only its text is sent again
     * as a new message.
     */
    override fun onMessageFailedClicked(message: Message?) {
        if (message != null) {
            presenter?.removeMessageFromDatabase(message)
            presenter?.removeMessageFromList(message)
            presenter?.sendTextMessage(message.text)
        }
    }

    override fun onMessageHashtagClicked(hashtag: String?) {
        parentActivity?.pushFragment(UniversalFeedFragment.newInstance(null, hashtag))
    }

    override fun onMessageUsertagClicked(userID: Long?) {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToUser(userID)
        }
    }

    override fun onMessagePlaceTagClicked(placeID: String?) {
        parentActivity?.pushFragment(UniversalFeedFragment.newInstance(placeID),
                R.anim.slide_to_left_in)
    }

    override fun onMessageLinkClicked(url: String?, title: String?) {
        if (url != null) {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToBrowser(url, title ?: url)
            }
        }
    }

    override fun blockChat() {
        presenter?.blockChat()
    }

    override fun acceptChat() {
        presenter?.acceptChat()
    }

    /**
     * The title is written to both the toolbar and the empty-state label so the two always match.
     */
    override fun setTitle(userName: String?, maxLines: Int) {
        view?.findViewById<TextView>(R.id.tv_chatFragment_userName)?.maxLines = maxLines
        view?.findViewById<TextView>(R.id.tv_chatFragment_userName)?.text = userName
        emptyMessageUserName?.text = userName
    }


    /**
     * Lays out the avatar grid on two columns. A chat with 0 users, or with 1 user and a chat
     * photo, gets one 2x2 tile. Three or four users get a full-width 2x1 first tile with 1x1 tiles
     * after it, and every other case gets 1x1 tiles. The content comes from the chat photo if set,
     * otherwise from the other participant in a "1to1" chat, otherwise from all users, with the
     * count above four passed as remainCount. For example, seven users give remainCount 3.
     */
    private fun handleChatPhoto(recyclerView: RecyclerView?, chat: Chat?) {

        recyclerView?.let {
            val orientation = SpannedGridLayoutManager.Orientation.VERTICAL
            val spanCount = 2

            val layoutManager = NonScrollbaleSpannedGridLayoutManager(orientation, spanCount)
            layoutManager.spanSizeLookup = SpannedGridLayoutManager.SpanSizeLookup { position ->
                val users = chat?.users?.size ?: 0
                val chatPhoto = chat?.photo
                when (users) {
                    0 -> SpanSize(2, 2)
                    1 -> if (chatPhoto != null) SpanSize(2, 2) else SpanSize(1, 1)
                    2 -> SpanSize(1, 1)
                    3, 4 -> when (position) {
                        0 -> SpanSize(2, 1)
                        else -> SpanSize(1, 1)
                    }
                    else -> {
                        SpanSize(1, 1)
                    }
                }
            }
            recyclerView.layoutManager = layoutManager
            val adapter = ChatPhotoAdapter(recyclerView.context, null)
            if (chat?.photo != null) {
                val user = UserModel().apply { photo = chat.photo }
                adapter.setUsers(listOf(user), 0)
            } else if (chat?.type == "1to1") {
                // Picks the first participant who is not the signed-in user. An empty UserModel
                // stands in when none is found, so the adapter always gets exactly one item.
                val user = chat.users?.firstOrNull {
                    it.id != SharedPreferenceManager.userId
                } ?: UserModel()
                adapter.setUsers(listOf(user), 0)
            } else {
                val users = chat?.users ?: arrayListOf()
                val maxUsers = 4
                val usersCount = chat?.users?.size ?: 0
                val remainCount = if (usersCount > maxUsers) {
                    (chat?.users?.size ?: 0) - maxUsers
                } else {
                    0
                }
                adapter.setUsers(users, remainCount)
            }
            recyclerView.adapter = adapter
        }
        recyclerView?.setSpaceBetweenItems(1f, 1f, 1f, 1f)
    }

    /**
     * Both the toolbar avatar and the empty-state avatar get the same grid.
     */
    override fun handleChatPhoto(chat: Chat?) {
        handleChatPhoto(view?.findViewById<UntouchableRecyclerView>(R.id.chat_photo), chat)
        handleChatPhoto(emptyMessagePhoto, chat)
    }

    override fun addMessages(messages: List<Message>, isReset: Boolean) {
        messageAdapter?.addMessages(messages, isReset)
    }

    override fun removeMessage(message: Message) {
        messageAdapter?.removeMessage(message)
    }


    override fun updateMessage(mess: Message) {
        messageAdapter?.updateMessage(mess)
    }

    /**
     * The message is added first and the scroll check follows, so a scroll to 0 lands on the new
     * item.
     */
    override fun addNewMessage(message: Message?) {
        if (message != null) {
            messageAdapter?.addNewMessage(message)
            scrollToNewMessageIfNeed(message.userID)
        }
    }

    /**
     * With the reversed list, a first visible position below 5 means the user is within five items
     * of the newest message. In that case, or when the message is the user's own, the list scrolls
     * down. For example, position 3 scrolls, while position 12 with another sender's message
     * leaves the list in place.
     */
    override fun scrollToNewMessageIfNeed(userId: Long?) {
        val firstVisiblePosition = (view?.findViewById<RecyclerView>(
                R.id.rv_chatFragment_messageList)?.layoutManager as LinearLayoutManager?
                )?.findFirstVisibleItemPosition() ?: 0
        if (firstVisiblePosition < 5 || (context != null &&
                        userId == SharedPreferenceManager.userId)) {
            scrollDown()
        }
    }

    /**
     * The accept dialog is added as an adapter item and the list scrolls to position 0, the
     * bottom, so it is in view.
     */
    override fun addAcceptChatDialog(userName: String?) {
        messageAdapter?.addAcceptChatDialog(userName)
        view?.findViewById<RecyclerView>(R.id.rv_chatFragment_messageList)?.autoScrollToPosition(0)
    }

    override fun removeAcceptChatDialog() {
        messageAdapter?.removeAcceptChatDialog()
    }

    /**
     * setMessageRead reports whether any state changed, and only then is the row animated.
     * findViewHolderForAdapterPosition returns null for rows that are off screen. Those rows show
     * the new state when they are next bound.
     */
    override fun notifyMessageRead(readMessageId: Long) {
        if (messageAdapter?.setMessageRead(readMessageId) == true) {
            val messagePosition: Int? = messageAdapter?.getMessagePosition(readMessageId)
            messagePosition?.let {
                val holder: RecyclerView.ViewHolder? = view?.findViewById<RecyclerView>(
                        R.id.rv_chatFragment_messageList)?.findViewHolderForAdapterPosition(it)
                if (holder == null || holder is BaseMessageHolder) {
                    (holder as BaseMessageHolder?)?.animateChangingState()
                }
            }
        }
    }


    /**
     * The server's integer flag is turned into a Boolean, where only 1 means more pages exist.
     */
    override fun setPageToken(pageToken: String?, hasMore: Int?) {
        onScrollListener?.setPageToken(pageToken, hasMore == 1)
    }

    override val pageToken: String?
        get() = onScrollListener?.pageToken

    override fun clearInput() {
        view?.findViewById<MentionsEditText>(R.id.chat_message)?.setText("")
    }

    /**
     * The scroll is posted to the main looper after the delay held in the keyboard_fade_time
     * integer resource, or at once if resources is null.
     */
    override fun scrollDown() {
        Handler(Looper.getMainLooper()).postDelayed({
            view?.findViewById<RecyclerView>(R.id.rv_chatFragment_messageList)?.autoScrollToPosition(
                    0)
        }, resources?.getInteger(R.integer.keyboard_fade_time)?.toLong() ?: 0)
    }

    /**
     * Opening the dialog leaves any edit in progress. The first two options are dropped for
     * messages with attachments, which leaves Unsend and Cancel. The choice is matched by its
     * label text, so Cancel matches no branch and only closes the dialog.
     */
    override fun showMessageOptionsForMyMessages(message: Message?) {
        if (parentActivity != null) {
            messageId = null
            isEditMessage = false
            val options: Array<String> = arrayOf(K.string.copy(),
                    K.string.edit(), K.string.unsend(),
                    K.string.cancel())
            // Messages with attachments can't be copied or edited
            val finalOptions =
                    if (message?.attachments != null && message.attachments?.isNotEmpty() == true) {
                        options.drop(2).toTypedArray()
                    } else {
                        options
                    }
            DialogsManager.showOptionsAlert(parentActivity, finalOptions) { index ->
                when (finalOptions[index]) {
                    K.string.copy() -> message?.let { presenter?.copyMessage(it) }
                    K.string.edit() -> editMessage(message)
                    K.string.unsend() -> message?.let { presenter?.unsendMessage(it) }
                }
            }
        }
    }

    /**
     * Enters edit mode and loads the message's HTML into the field as editable text, which keeps
     * mention spans. The non-empty text leaves edit mode set, so the send button then sends an
     * edit.
     */
    override fun editMessage(chatMessage: Message?) {
        context?.let { context ->
            messageId = chatMessage?.id
            isEditMessage = true

            HTMLUtils.convertFromHtmlToEditText(context, chatMessage?.text,
                    view?.findViewById<MentionsEditText>(R.id.chat_message))

            parentActivity?.showSoftKeyboard(
                    view?.findViewById<MentionsEditText>(R.id.chat_message))
        }
    }

    /**
     * Hides the keyboard, then opens the panel unless an animation is running or the panel is
     * already visible. The panel's height animates from 0 to 120 dp over the animation_time
     * resource, and the attachments icon is tinted with the primary color while the panel is open.
     */
    override fun showCreateAttachments() {
        parentActivity?.hideSoftKeyboard()
        if (galleryAnimation == null || !galleryAnimation!!.isRunning) {
            val createAttachments = view?.findViewById<View>(R.id.create_attachments)
            if (createAttachments == null || createAttachments.visibility == View.VISIBLE) {
                return
            }
            view?.findViewById<ImageView>(R.id.attachments)?.setImageColorResId(R.color.primary)

            galleryAnimation =
                    ValueAnimator.ofInt(0, (resources?.dp2px(
                            120f) ?: 0))
            galleryAnimation?.duration = resources?.getInteger(R.integer.animation_time)?.toLong()
                    ?: 0
            galleryAnimation?.addUpdateListener {
                view?.findViewById<View>(R.id.create_attachments)?.visible()
                view?.findViewById<View>(R.id.create_attachments)?.setHeightPX(
                        (it.animatedValue ?: throw NullPointerException()) as Int)

            }
            galleryAnimation?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    waveHelper.updateWavePosition()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {

                }
            })
            galleryAnimation?.start()
        }
    }

    /**
     * Does nothing while an animation runs or when the panel is not visible. Closing clears the
     * presenter's pending attachments and removes the icon tint. autoHide removes the panel at
     * once, as when the keyboard opens. Otherwise the height animates from 120 dp to 0, and the
     * panel is set to gone at the end so it stops taking layout space.
     */
    override fun hideCreateAttachments(autoHide: Boolean) {
        if (galleryAnimation == null || !galleryAnimation!!.isRunning) {
            if (view?.findViewById<View>(R.id.create_attachments)?.visibility ==
                    View.VISIBLE) {
                presenter?.clearAttachments()
                view?.findViewById<ImageView?>(
                        R.id.attachments)?.setImageColorResId(android.R.color.transparent)
                if (autoHide) {
                    view?.findViewById<View>(R.id.create_attachments)?.gone()
                } else {
                    galleryAnimation =
                            ValueAnimator.ofInt((resources?.dp2px(120f) ?: 0), 0)
                    galleryAnimation?.duration =
                            resources?.getInteger(R.integer.animation_time)?.toLong() ?: 0
                    galleryAnimation?.addUpdateListener {
                        view?.findViewById<View>(R.id.create_attachments)?.visible()
                        view?.findViewById<View>(R.id.create_attachments)?.setHeightPX(
                                (it.animatedValue ?: throw NullPointerException()) as Int)
                    }

                    galleryAnimation?.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            waveHelper.updateWavePosition()
                            view?.findViewById<View>(R.id.create_attachments)?.gone()
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {

                        }
                    })
                    galleryAnimation?.start()
                }
            }
        }
    }


    /**
     * Opens the photo gallery only from the permission callback, so nothing opens until library
     * access is granted. The result comes back through onActivityResult with
     * GalleryActivity.REQUEST_CODE.
     */
    override fun openGallery() {
        parentActivity?.hideSoftKeyboard()
        PermissionManager.requestLibraryPermission(parentActivity, fun() {
            NavigationManager.getInstance(
                    parentActivity
                            ?: throw NullPointerException()).navigateToGallery(
                    6, GalleryActivity.MODE_PHOTO)
        })
    }

    override fun openCamera() {
        parentActivity?.hideSoftKeyboard()
        PermissionManager.requestCameraPermission(parentActivity, fun() {
            NavigationManager.getInstance(
                    parentActivity
                            ?: throw NullPointerException()).navigateToCamera(
                    NavigationManager.CameraMode.MODE_IMAGE)
        })
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the image size, without allocating pixels,
     * so the attachment carries width and height cheaply. A stream that cannot be opened leaves
     * outWidth and outHeight at their default values.
     */
    override fun addImage(cameraUri: Uri?) {
        cameraUri?.let {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            val imageStream: InputStream? =
                    parentActivity?.contentResolver?.openInputStream(cameraUri)
            BitmapFactory.decodeStream(imageStream, null, options)
            imageStream?.close()

            presenter?.addAttachment(Attachment().apply {
                fileUri = it
                width = options.outWidth
                height = options.outHeight
                type = MediaType.PHOTO.name.toLowerCase()
            })
        }
    }


    /**
     * Reads the duration metadata in milliseconds and stores whole seconds, so "12500" becomes 12.
     * A missing or non-numeric value gives 0. Width and height are sent as 0. If anything throws,
     * the exception is swallowed and no attachment is added.
     */
    override fun addVideo(cameraUri: Uri?, isCompressEnable: Boolean) {
        cameraUri?.let {
            try {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(context, it)
                val attachment = Attachment().apply {
                    fileUri = it
                    width = 0
                    height = 0
                    type = MediaType.VIDEO.name.toLowerCase()

                    durationSec =
                            if (retriever.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() != null) {
                                (retriever.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                                        ?: throw NullPointerException()) / 1000
                            } else {
                                0
                            }
                    isCompressionEnable = false
                }
                retriever.release()
                presenter?.addAttachment(attachment)
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Stops any current playback and pauses other device audio. A new player streams the first
     * media attachment's URL. prepareAsync keeps preparation off the main thread, and the prepared
     * callback starts playback and a progress timer that updates the row. On completion the
     * attachment is marked as not playing and stopPlayer restores device audio.
     */
    override fun playAudio(message: Message?) {
        stopPlayer()

        if (context != null) {
            AudioManager.getInstance(context).pauseDeviceAudio()

            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            val audio: Attachment? = message?.mediaAttachments?.get(0)
            mediaPlayer?.setDataSource(audio?.url)
            mediaPlayer?.setOnCompletionListener {
                audio?.isPlaying = false
                stopPlayer()
            }
            mediaPlayer?.setOnPreparedListener {
                it.start()
                playerTimer = object : CountUpTimer(50) {
                    override fun onTick(elapsedTime: Long) {
                        notifyAudioPlayingTime(elapsedTime, message)
                    }
                }
                playerTimer?.start()
            }

            mediaPlayer?.prepareAsync()
        }
    }

    /**
     * Stores the elapsed position on the first media attachment and marks it as playing before the
     * adapter redraws the message, so the row shows live progress.
     */
    override fun notifyAudioPlayingTime(ms: Long, message: Message?) {
        val attachment: Attachment? = message?.mediaAttachments?.get(0)
        attachment?.currentDurationMillis = ms

        attachment?.isPlaying = true
        messageAdapter?.notifyListeninig(message)
    }

    /**
     * Stops and resets both the progress timer and the player, tells the adapter that no voice is
     * playing, and resumes device audio paused by playAudio.
     */
    override fun stopPlayer() {
        playerTimer?.stop()
        playerTimer?.reset()

        mediaPlayer?.stop()
        mediaPlayer?.reset()
        messageAdapter?.stopAllVoices()
        AudioManager.getInstance(context).playDeviceAudio()
    }

    override fun closeBlockedChat() {
        parentActivity?.onBackPressed()
    }

    /**
     * A gallery result adds each selected item as a video or an image by file type, skipping items
     * without a URI. A camera result adds its single item, after correcting the photo's
     * orientation when it is an image. In both cases the pending attachments are then sent as one
     * message. super is always called afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (parentActivity != null) {
            if (requestCode ==
                    GalleryActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                val selectedMedia: ArrayList<GalleryFile?> =
                        data?.getParcelableArrayListExtra(GalleryActivity.SELECTED_MEDIA)
                                ?: ArrayList<GalleryFile?>()

                selectedMedia.forEach { galleryFile ->
                    if (galleryFile?.imageUri != null) {
                        if (FileUtils.isVideoFile(parentActivity
                                        ?: throw NullPointerException(), galleryFile.imageUri)) {
                            addVideo(galleryFile.imageUri, true)
                        } else if (FileUtils.isImageFile(parentActivity
                                        ?: throw NullPointerException(), galleryFile.imageUri)) {
                            addImage(galleryFile.imageUri)
                        }
                    }
                }
                presenter?.sendAttachmentMessage()
            }
            if (requestCode == CameraActivity.REQUEST_CODE &&
                    resultCode == Activity.RESULT_OK) {

                if (FileUtils.isVideoFile(parentActivity ?: throw NullPointerException(), data?.data)) {
                    addVideo(data?.data, false)
                } else if (FileUtils.isImageFile(parentActivity
                                ?: throw NullPointerException(), data?.data)) {
                    ImageUtils.normalizePhotoOrientation(parentActivity
                            ?: throw NullPointerException(), data?.data)
                    addImage(data?.data)
                }
                presenter?.sendAttachmentMessage()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun setIsGroupChat(isGroupChat: Boolean) {
        messageAdapter?.isGroupChat = isGroupChat
    }

    /**
     * Pressing OK on the error alert also closes the screen.
     */
    override fun showAlertError(localizedMessage: String?) {
        parentActivity?.let {
            DialogsManager.showAlert(it, null, localizedMessage, K.string.ok(),
                    null, {
                parentActivity?.onBackPressed()
            }, null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onErrorChatEvent(event: ErrorChatEvent) {
        showError(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onlineEvent(event: OnlineEvent) {
        presenter?.handleOnline()
    }

    /**
     * Read receipts, typing events and avatar changes are acted on only when their chat id matches
     * this chat.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReadReceiptEvent(event: ReadReceiptEvent) {
        if (event.chatID == presenter?.getChatId()) {
            event.messageID?.let {
                notifyMessageRead(it)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTypingMessageEvent(event: MessageTypingEvent) {
        if (event.chatID == presenter?.getChatId()) {
            // A typing indicator may be added near the bottom, so the same scroll rule as for new
            // messages applies.
            if (event.isTyping) {
                messageAdapter?.addTyping(event.userID)
                scrollToNewMessageIfNeed(event.userID)
            } else {
                messageAdapter?.removeTyping(event.userID)
            }
        }
    }

    /**
     * Edit, new-message and removal events are not compared with the chat id here. Every message
     * in them is handed to the presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditMessagesEvent(event: EditMessagesEvent) {
        event.editedMessages.forEach {
            presenter?.updateMessage(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMessagesReceived(event: NewMessagesEvent) {
        event.messages.forEach {
            presenter?.addNewMessage(it, true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessagesRemovedEvent(event: RemoveMessagesEvent) {
        event.messages.forEach {
            presenter?.removeMessageFromList(it)
            presenter?.removeMessageFromDatabase(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatAvatarChanged(event: ChangeChatAvatarEvent) {
        if (event.chatID == presenter?.getChatId()) {
            presenter?.updateChatAvatar(event.avatarURL)
        }
    }

    /**
     * These keys are written by newInstance and read back in onViewCreated and init.
     */
    companion object {
        val CHAT_ID_EXTRA = "chat_id"
        val FROM_EXTRA = "from"
        val OPEN_KEYBOARD_EXTRA = "open_keyboard"

        val FROM_PUSH = "push"
        val FROM_PROFILE = "profile"
        val FROM_CONTACTS = "contacts"
        val FROM_RECENT_CHATS = "recent_chats"

        /**
         * Packs the chat id, source and keyboard flag into the arguments. A chatId of 0 makes
         * onViewCreated close the screen.
         */
        fun newInstance(chatId: Long, from: String?,
                        openKeyboard: Boolean = false): ChatFragment {
            val chatFragment = ChatFragment()
            val bundle = Bundle()
            bundle.putLong(CHAT_ID_EXTRA, chatId)
            bundle.putString(FROM_EXTRA, from)
            bundle.putBoolean(OPEN_KEYBOARD_EXTRA, openKeyboard)
            chatFragment.arguments = bundle
            return chatFragment
        }
    }

    /**
     * Counts down 5000 ms in 1000 ms steps. Only onFinish acts, reporting that the user stopped
     * typing. The text watcher cancels and restarts it on each edit.
     */
    private val typingTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            presenter?.isTyping(false)
        }
    }


}
