/*
 * Screen that lists blocked or hidden users, with the kind read from the fragment arguments.
 * onViewCreated builds the presenter first, then the list, then asks the presenter to load. The
 * presenter reports back through the BlackListView methods, which forward to the adapter. A row
 * tap goes back to the presenter as an unblock or unhide request.
 */
package com.veltaza.feedc.screens.settings.black_list

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.BlackListType
import com.veltaza.feedc.utils.view.BackButton

class BlackListFragment : BaseFragment<BaseActivity<*>, BlackListPresenter>(), BlackListView, BlackListClickListener {

    companion object {
        const val LIST_TYPE_EXTRA = "black_list_type"

        /**
         * The type is stored as a Serializable under LIST_TYPE_EXTRA. onViewCreated reads it back
         * from there.
         */
        fun newInstance(blackListType: BlackListType) = BlackListFragment().apply {
            arguments = Bundle().apply { putSerializable(LIST_TYPE_EXTRA, blackListType) }
        }
    }

    override fun getLayoutResource() = R.layout.screen_black_list

    override fun initTextFieldsRemote() {
        // The title is empty when the presenter or its type is missing, or when the type is
        // neither blocked nor hidden.
        requireView().findViewById<TextView>(R.id.toolbar_title)?.text = presenter?.blackListType?.let {
            when (it) {
                BlackListType.BLOCKED_USERS -> K.string.blockedUsersList()
                BlackListType.HIDDEN_USERS -> K.string.hiddenUsersList()
                else -> ""
            }
        } ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter and its type are set before the base call and before initList and getList,
        // which both read blackListType. A missing or foreign argument gives a null type through
        // as?. A null context leaves the presenter null, so every later presenter call does
        // nothing.
        presenter = context?.let { BlackListPresenter(it, this) }
                ?.apply { blackListType = this@BlackListFragment.arguments?.getSerializable(LIST_TYPE_EXTRA) as? BlackListType }

        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<BackButton>(R.id.back)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                parentActivity?.onBackPressed()
            }
        })

        // The adapter has to exist before the load is started, because setListData and removeUser
        // only reach an existing adapter.
        initList()

        presenter?.getList()
    }

    // Lists
    private var adapter: BlackListAdapter? = null

    private fun initList() {
        requireView().findViewById<RecyclerView>(R.id.black_list)?.layoutManager = LinearLayoutManager(context)

        adapter = context?.let {
            // The adapter gets the type from the presenter, so its label text follows the same
            // type that drives the requests.
            val blackListType = presenter?.blackListType
            val blackListClickListener: BlackListClickListener = this

            BlackListAdapter(it, blackListType, blackListClickListener)
        }

        requireView().findViewById<RecyclerView>(R.id.black_list)?.adapter = adapter
    }

    override fun onBlackListUSerClicked(userModel: UserModel?) {
        presenter?.actionForUser(userModel)
    }

    // Implements View
    override fun removeUser(userModel: UserModel?) {
        // Rows are matched by user id, not by object identity.
        adapter?.removeUser(userModel?.id)
    }

    override fun setListData(users: List<UserModel>) {
        adapter?.setUsers(users)
    }

    override fun showLoader() {
        requireView().findViewById<ProgressBar>(R.id.loader)?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        requireView().findViewById<ProgressBar>(R.id.loader)?.gone()
        super.hideLoader()
    }
}
