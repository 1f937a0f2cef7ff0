/*
 * A full-height bottom sheet where the user searches for a person or place to mention. Each text
 * change goes to the presenter, which answers through setSuggestion, and the results are pushed
 * into the list adapter. Tapping a row passes the mention to the callback given to newInstance and
 * then closes the sheet. The presenter is created before the base onViewCreated runs, and the
 * adapter is created only when a context is present.
 */
package com.veltaza.feedc.screens.search.mentions

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.getStatusBarHeight
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken
import com.veltaza.feedc.utils.view.SearchView
import kotlinx.android.synthetic.main.fragment_search_mentions.*

class SearchMentionPopup : BaseBottomSheetFragment<BaseActivity<*>, SearchMentionPresenter>(),
        SearchMentionView, OnSearchMentionClickListener {

    companion object {

        fun newInstance(onMentionClickAction: ((Mention?) -> Unit)?): SearchMentionPopup {
            val searchLocationFragment = SearchMentionPopup()
            searchLocationFragment.onMentionClickAction = onMentionClickAction
            // The height is the screen height minus the status bar height. For example, a screen
            // height of 2000 with a status bar of 60 gives 1940.
            val fullHeight = getScreenHeight() - App.appContext.resources.getStatusBarHeight()
            searchLocationFragment.arguments = searchLocationFragment.createBundle(popupHeight = fullHeight)
            return searchLocationFragment
        }

    }

    private var adapter: SearchMentionAdapter? = null
    var onMentionClickAction: ((Mention?) -> Unit)? = null

    override fun initTextFieldsRemote() {
        search_mention_title?.text = K.string.mentionPeopleOrPlace()
        search_mention_view?.hint = K.string.search()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no context, the presenter stays null and text changes trigger no lookup.
        presenter = context?.let { SearchMentionPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        search_mention_view?.setIconResID(R.drawable.ic_mention)
        search_mention_view?.setSearchIconColorResID(R.color.textNotActive)
        parentActivity?.let {
            // Keyboard show and hide events from the activity go to the search view, so it can
            // react to keyboard visibility.
            it.setKeyboardListener { isKeyboardVisible ->
                search_mention_view?.setKeyboardVisibilityListener(isKeyboardVisible)
            }
        }
        search_mention_view?.setAfterTextChangedListener(object : SearchView.AfterTextChangedListener {
            override fun doAfterTextChanged(text: String) {
                // A lookup is requested on every text change, including when the text becomes
                // empty.
                presenter?.getMentions(text)
            }
        })
        initList()
    }

    private fun initList() {
        search_mention_list?.layoutManager = LinearLayoutManager(context)
        // Without a context, the adapter stays null, the list gets no adapter, and later
        // suggestions are dropped.
        context?.let { this.adapter = SearchMentionAdapter(it, this) }
        search_mention_list?.adapter = adapter
    }

    override fun onSearchedMentionClicked(mention: Mention?) {
        // The callback runs before the sheet is dismissed, so the caller gets the mention first.
        // It may be null.
        onMentionClickAction?.invoke(mention)
        dismiss()
    }

    override fun setSuggestion(items: List<Mention>, queryToken: QueryToken?) {
        // The new results replace the whole list.
        adapter?.setMentions(items)
        search_mention_list?.setSpaceBetweenItems(0f, 0f, 0f, 24f)
    }

    override fun getLayoutResource(): Int {
        return R.layout.fragment_search_mentions
    }

}
