/*
 * Shows a bottom sheet where the user builds a list of hashtags, picking them from search
 * suggestions or typing new ones, and hands the final list back through a callback. newInstance
 * puts the title, theme and preselected tags into the arguments Bundle. onCreateView reads the
 * title and theme before the base class builds the view, so the right layout and title are used.
 * onViewCreated creates the presenter, wires the search field and buttons, loads the preselected
 * tags and requests the first suggestions. The presenter answers through the PostingTagsView
 * methods setSuggestion, addTag and addTagToSuggestedList, and it holds selectedTags, which Done
 * returns.
 */
package com.veltaza.feedc.screens.posting.hashtags

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.extensions.addFilter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.extensions.setWidthPX
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken
import kotlinx.android.synthetic.main.screen_posting_tags.*

class PostingTagsPopup : BaseBottomSheetFragment<BaseActivity<*>, PostingTagsPresenter>(), PostingTagsView {

    // Keys of the arguments Bundle, written by newInstance and read back in onCreateView and
    // onViewCreated.
    companion object {
        const val SELECTED_HASHTAGS = "selected_hashtags"
        const val THEME = "theme"
        const val TITLE = "title"

        /**
         * The title, theme and tags go into the arguments, but the callback is set only on this
         * instance's field.
         */
        fun newInstance(
                title: String = K.string.createPostTagsTitle(),
                theme: Theme = Theme.LIGHT,
                selectedHashtags: ArrayList<String>,
                returnHashtagListFunc: (List<HashtagMention>) -> Unit
        ): PostingTagsPopup = PostingTagsPopup().apply {
            this.returnHashtagListFunc = returnHashtagListFunc

            arguments = createBundle().apply {
                putStringArrayList(SELECTED_HASHTAGS, selectedHashtags)
                putString(TITLE, title)
                putSerializable(THEME, theme)
            }
        }
    }

    // These defaults apply until onCreateView overwrites them from the arguments.
    private var title = K.string.createPostTagsTitle()
    private var theme = Theme.LIGHT

    private var adapter: PostingTagsAdapter? = null
    var returnHashtagListFunc: ((List<HashtagMention>) -> Unit)? = null


    // Depends on theme, which onCreateView assigns before it calls super.onCreateView.
    override fun getLayoutResource(): Int {
        return if (theme == Theme.DARK) {
            R.layout.screen_posting_tags_dark
        } else {
            R.layout.screen_posting_tags
        }
    }

    override fun initTextFieldsRemote() {
        post_button?.text = K.string.done()
        posting_tags_title?.text = title
        searchField?.hint = K.string.tapToSearch()
        // The search field takes half the screen width, in pixels.
        searchField?.setWidthPX((getScreenWidth() / 2f).toInt())
        // Only word characters and '#' may be typed into the search field
        searchField?.addFilter(object : InputFilter {
            // Each inserted chunk is kept or dropped as a whole: typing "ab#" passes, but pasting
            // "a-b" inserts nothing. An empty source, as with deletions, always passes. The '_' in
            // the class is already covered by \w.
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
                if (source.isEmpty()) return source

                val s = source.toString()
                return if (s.matches("[\\w_#]+".toRegex())) {
                    source
                } else ""
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing or non-Theme value falls back to LIGHT.
        theme = arguments?.getSerializable(THEME) as? Theme ?: Theme.LIGHT
        title = arguments?.getString(TITLE) ?: K.string.createPostTagsTitle()

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter must exist before the steps below use it; if there is no context it stays
        // null and every presenter?.call does nothing.
        presenter = context?.let { PostingTagsPresenter(it, this) }

        super.onViewCreated(view, savedInstanceState)

        initList()

        searchField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(query: Editable?) {
                // Any '#' is stripped, so typing "#cat" searches for "cat".
                presenter?.getHashTags(query.toString().replace("#", ""))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        post_button?.setOnClickListener {
            // Returns the presenter's current selection, or an empty list when there is no
            // presenter.
            returnHashtagListFunc?.invoke(presenter?.selectedTags ?: ArrayList())
            dismiss()
        }

        close_icon?.setOnClickListener {
            dismiss()
        }

        // Preselected tags are normalised: "cat" and "#cat" both become id "cat" with text "#cat".
        arguments?.getStringArrayList(SELECTED_HASHTAGS)?.forEach { hashtag ->
            presenter?.addTag(HashtagMention().apply {
                id = hashtag.replace("#", "")
                text = "#$id"
            })
        }

        // An empty query asks for the initial suggestions.
        presenter?.getHashTags("")
    }

    private fun initList() {
        searchList?.layoutManager = LinearLayoutManager(context)
        searchList?.setSpaceBetweenItems(0f, 0f, 0f, 1f)
        // Tapping a suggestion hands the tag to the presenter.
        adapter = context?.let { PostingTagsAdapter(it, theme) { tag -> presenter?.addTag(tag) } }
        searchList?.adapter = adapter
    }

    // Replaces all suggestions. Items whose id is already selected are left out; because of the ==
    // false test, a null presenter filters out every item.
    override fun setSuggestion(items: List<Mention>, queryToken: QueryToken?) {
        adapter?.clear()
        adapter?.addAll(items.filter {
            presenter?.selectedTags?.map { tag -> tag.id }?.contains(it.id) == false
        })

        // Offer the typed query as a new tag when it is long enough and not already listed
        val newTag = searchField?.text?.toString()?.replace("#", "")
        // The typed text, without any '#', is offered as a new tag at the top only when it has
        // more than two characters: "ab" is not offered, but "abc" is. It is also skipped when the
        // adapter reports it as already present.
        if (newTag != null && newTag.length > 2 && adapter?.contains(newTag) == false) {
            adapter?.addToTop(HashtagMention().apply {
                this.type = "hashtag"
                this.id = newTag
                this.text = "#$id"
                this.subtitle = K.string.createNewTag()
            })
        }
    }

    override fun addTag(tag: HashtagMention) {
        // Inserting at childCount - 1 keeps the flow's current last child after every chip.
        hashtags_flow?.addView(generateTagLabel(tag), hashtags_flow.childCount - 1)
        adapter?.removeByTagID(tag.id)
        handleSearchIcon()
        // Clearing the field fires afterTextChanged, which requests suggestions for an empty
        // query.
        searchField?.text?.clear()
    }

    override fun addTagToSuggestedList(tag: HashtagMention) {
        adapter?.addToTop(tag)
    }

    internal fun handleSearchIcon() {
        // The icon shows only when no tags are selected; with a null presenter the size test fails
        // and the icon is hidden.
        if (presenter?.selectedTags?.size == 0) {
            searchIcon?.visible()
        } else {
            searchIcon?.gone()
        }
    }

    // Builds a rounded chip with the tag text, an 8dp gap and a 20dp cross. A tap anywhere on the
    // chip, not only on the cross, removes the tag.
    private fun generateTagLabel(tag: HashtagMention): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = resources.dp2px(8f)
            }
            setBackgroundResource(R.drawable.round_corners_36_controls_background)
            setPaddingRelative(
                    resources.dp2px(16f),
                    resources.dp2px(10f),
                    resources.dp2px(16f),
                    resources.dp2px(10f)
            )
            gravity = Gravity.CENTER
            setOnClickListener {
                // Removes the chip from the flow and the tag from the presenter's selection, then
                // updates the search icon to match.
                hashtags_flow?.removeView(this)
                presenter?.removeTag(tag)
                handleSearchIcon()
            }
            addView(TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                textSize = 13f
                typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
                setTextColor(resources.getColor(R.color.textMain))
                gravity = Gravity.CENTER
                text = tag.text
            })
            addView(Space(context).apply {
                layoutParams = ViewGroup.LayoutParams(resources.dp2px(8f), ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            addView(ImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(resources.dp2px(20f), resources.dp2px(20f))
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(resources.dp2px(4f), resources.dp2px(4f), resources.dp2px(4f), resources.dp2px(4f))
                setBackgroundResource(R.drawable.circle_black)
                setImageResource(R.drawable.ic_cross)
                // The cross is tinted white so it shows on the black circle behind it.
                setImageColor(Color.WHITE)
            })
        }
    }
}
