/*
 * Lets the user type a location query and pick a result, then returns the picked attachment as the
 * hosting activity's result and finishes it. Text changes in the search field go to the
 * presenter's handleSearch. The presenter is created with this fragment as its view and can answer
 * through the SearchLocationView methods below: set up the list, fill the adapter, and switch
 * between the result list and the empty-search error. The search type comes from the arguments
 * that newInstance sets and is handed to the presenter's initView.
 */
package com.veltaza.feedc.screens.search.locations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.showSoftKeyboard
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.utils.view.SearchView

class SearchLocationFragment : BaseFragment<BaseActivity<*>, SearchLocationPresenter>(), SearchLocationView {

    private var searchLocationAdapter: SearchLocationAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a context the presenter stays null, and every later presenter call here is then
        // skipped by the safe calls.
        presenter = context?.let { SearchLocationPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        // Сперва показываем анимации, а уже после открываем клавиатуру
        Handler(Looper.getMainLooper()).postDelayed({
            // The delayed task may run after the user has left, so the check stops the keyboard
            // from opening for a fragment that is no longer visible and resumed.
            if (isVisible && isResumed) {
                parentActivity?.let { it.showSoftKeyboard(view?.findViewById<SearchView?>(R.id.create_location_search)?.editText) }
            }
        }, resources.getInteger(R.integer.transition_time).toLong())

        presenter?.initView(arguments?.getString(SEARCH_TYPE))

        view?.findViewById<SearchView?>(R.id.create_location_search)?.let {
            it.cancelationListener = object : SearchView.CancelationListener {
                override fun onCancelClicked() {
                    parentActivity?.onBackPressed()
                }
            }
        }

        // This keeps the cancel button on screen after the keyboard closes, so onCancelClicked
        // stays reachable.
        view?.findViewById<SearchView?>(R.id.create_location_search)?.hideCancelButtonWhenKeyboardHide = false

        view?.findViewById<SearchView?>(R.id.create_location_search)?.let {
            it.afterTextChangedListener = object : SearchView.AfterTextChangedListener {
                override fun doAfterTextChanged(s: String) {
                    presenter?.handleSearch(s)
                }
            }
        }

        // Whatever listener the activity supplies is stored as the search view's
        // keyboardVisibilityListener.
        parentActivity?.setKeyboardListener {
            view?.findViewById<SearchView?>(R.id.create_location_search)?.keyboardVisibilityListener = it
        }
    }

    override fun showNoResultError() {
        // The list is hidden first so that the error layout takes its place instead of appearing
        // beside it; the error button is hidden, so no action is offered.
        hideResults()
        view?.findViewById<LinearLayout?>(R.id.error)?.visible()
        view?.findViewById<ImageView?>(R.id.error_image)?.setImageResource(R.drawable.image_empty_search)
        view?.findViewById<TextView?>(R.id.error_text)?.setText(K.string.noSearchResults());
        view?.findViewById<Button?>(R.id.error_button)?.gone()
    }

    override fun initLists() {
        view?.findViewById<RecyclerView?>(R.id.create_location_search_list)?.setLayoutManager(LinearLayoutManager(context));
        // The adapter stays null when there is no context, and the list below then receives a null
        // adapter.
        searchLocationAdapter = context?.let {
            SearchLocationAdapter(it, object : SearchLocationAdapter.OnLocationClickListener {
                override fun onLocationClicked(attachment: Attachment) {
                    parentActivity?.let { activity -> activity.hideSoftKeyboard() }
                    val intent = Intent()
                    // The attachment is stored as a Parcelable under LOCATION_ATTACHMENT_EXTRA,
                    // and the activity closes with RESULT_OK, so choosing a row ends the search.
                    intent.putExtra(SearchLocationActivity.LOCATION_ATTACHMENT_EXTRA, attachment as Parcelable)
                    parentActivity?.setResult(Activity.RESULT_OK, intent)
                    parentActivity?.finish()
                }
            })
        }
        view?.findViewById<RecyclerView?>(R.id.create_location_search_list)?.setAdapter(searchLocationAdapter);
    }

    override fun setResults(list: MutableList<Attachment>) {
        // Each call replaces what the adapter shows, because addResults clears its list before
        // adding.
        searchLocationAdapter?.addResults(list)
    }

    override fun hideError() {
        view?.findViewById<LinearLayout?>(R.id.error)?.gone()
    }

    override fun showResults() {
        // Showing results also removes any earlier no-results error.
        hideError()
        view?.findViewById<RecyclerView?>(R.id.create_location_search_list)?.visible()
    }

    override fun hideResults() {
        view?.findViewById<RecyclerView?>(R.id.create_location_search_list)?.gone()
    }

    override fun getLayoutResource() = R.layout.fragment_locations_search

    override fun initTextFieldsRemote() {

    }

    companion object {

        const val SEARCH_TYPE = "search_type"

        fun newInstance(type: String?): SearchLocationFragment {
            val bundle = Bundle()
            // A null type is stored as it is, and onViewCreated then passes null to the
            // presenter's initView.
            bundle.putString(SEARCH_TYPE, type)
            val fragment = SearchLocationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
