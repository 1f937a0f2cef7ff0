/*
 * Hosts a single PostDetailsFragment through FragNavController. onCreate sets up navigation on
 * mainContainer with this activity as the root-fragment listener, then initializes TAB1. The
 * controller obtains that tab's fragment from getRootFragment, which builds it from the intent
 * extras.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavController.RootFragmentListener

class PostDetailsActivity : BaseActivity<BasePresenter<*>>(), RootFragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFragmentNavigation(R.id.mainContainer, this, null)
        navigationController?.initialize(FragNavController.TAB1, null)
    }

    override fun getRootFragment(index: Int): Fragment {
        // A missing post ID becomes an empty string, and a missing or wrongly typed mode becomes
        // NONE, so the fragment always gets non-null values for both.
        val postID: String = intent.getStringExtra(POST_ID) ?: ""
        val mode = intent.getSerializableExtra(MODE) as? PostViewOpenMode ?: PostViewOpenMode.NONE
        // POST_MODEL is optional; without it the fragment receives a null PostModel.
        return PostDetailsFragment.newInstance(postID, mode, intent?.getParcelableExtra<PostModel>(POST_MODEL))
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initTextFieldsRemote() {

    }

    /**
     * This count matches the single tab that onCreate initializes.
     */
    override fun getNumberOfRootFragments() = 1

    companion object {
        /**
         * These are the extra keys getRootFragment reads, so code starting this activity must use
         * them.
         */
        const val POST_ID = "post_id"
        const val POST_MODEL = "post"
        const val MODE = "mode"
    }
}
