/*
 * Hosts one chat screen: the activity sets up FragNav in its content frame with itself as the root
 * listener, then opens the first tab. That tab's single root is a ChatFragment built from the
 * launching intent.
 */
package com.veltaza.feedc.screens.chat.chat

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.ncapdevi.fragnav.FragNavController

class ChatActivity : BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {

    override fun getLayoutResource() = R.layout.activity_fragment_container

    override fun initTextFieldsRemote() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFragmentNavigation(R.id.contentFrame, this, null)
        // initialize runs after initFragmentNavigation has set up navigationController.
        navigationController?.initialize(FragNavController.TAB1, null)
    }

    override fun getNumberOfRootFragments(): Int = 1

    override fun getRootFragment(index: Int): Fragment {
        // A missing chat id becomes 0L and a missing FROM_EXTRA becomes null.
        return ChatFragment.newInstance(
            intent.getLongExtra(ChatFragment.CHAT_ID_EXTRA, 0L),
            intent.getStringExtra(ChatFragment.FROM_EXTRA)
        )
    }

}
