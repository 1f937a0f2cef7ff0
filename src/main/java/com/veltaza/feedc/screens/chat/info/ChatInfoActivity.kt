/*
 * Hosts the chat info screen as a single-root fragment container whose only root is a
 * ChatInfoFragment for the chat id passed in the launching intent.
 */
package com.veltaza.feedc.screens.chat.info

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.screens.chat.chat.ChatFragment
import com.ncapdevi.fragnav.FragNavController

class ChatInfoActivity: BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {

    override fun getLayoutResource(): Int {
        return R.layout.activity_fragment_container
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fragment navigation must be set up before initialize; if navigationController is still
        // null, the ?. call skips initialisation.
        initFragmentNavigation(R.id.container, this, null)
        navigationController?.initialize(FragNavController.TAB1, null)
    }

    override fun getRootFragment(index: Int): Fragment {
        // A missing CHAT_ID_EXTRA yields chat id 0.
        return ChatInfoFragment.newInstance(intent.getLongExtra(ChatFragment.CHAT_ID_EXTRA, 0))
    }

    override fun getNumberOfRootFragments(): Int {
        return 1
    }

    override fun initTextFieldsRemote() {}
}
