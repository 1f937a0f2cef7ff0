/*
 * Hosts one VideoGalleryFragment as the only root of a fragment stack, built from the intent's
 * "post" and "mode" extras. The screen is kept on from onCreate until onDestroy, where it is
 * released before the base teardown runs.
 */
package com.veltaza.feedc.screens.feed.new_api.videos

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.alwaysScreenOff
import com.veltaza.feedc.extensions.alwaysScreenOn
import com.veltaza.feedc.models.PostModel
import com.ncapdevi.fragnav.FragNavController

class VideoGalleryActivity : BaseActivity<BasePresenter<*>>(), FragNavController.RootFragmentListener {

    override fun getLayoutResource(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initTextFieldsRemote() {
    }

    override fun getNumberOfRootFragments(): Int {
        return 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alwaysScreenOn()
        initFragmentNavigation(R.id.container, this, this)
        navigationController?.initialize(0, savedInstanceState)
    }

    override fun onDestroy() {
        alwaysScreenOff()
        super.onDestroy()
    }

    override fun getRootFragment(index: Int): Fragment {
        val post = intent?.getParcelableExtra<PostModel>("post")
        // A missing extra, or one that is not a VideoGalleryMode, falls back to VIDEOS; post may
        // be null and is passed on as is.
        val mode = (intent?.getSerializableExtra("mode") as? VideoGalleryMode) ?: VideoGalleryMode.VIDEOS
        return VideoGalleryFragment.newInstance(post, mode)
    }
}
