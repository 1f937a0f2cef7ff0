/*
 * Full-screen host that steps through the places passed in the intent, showing one place's stories
 * at a time in a single-root fragment navigator. Device audio is paused in onCreate and resumed in
 * onDestroy. Each fragment reports through StoryPlaceListener; the activity then moves current
 * forward or back, replacing the fragment or closing when it passes either end.
 */
package com.veltaza.feedc.screens.stories

import android.os.Bundle
import androidx.fragment.app.Fragment

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.PlaceStory
import com.veltaza.feedc.utils.AudioManager
import com.ncapdevi.fragnav.FragNavController

class StoriesActivity : BaseActivity<BasePresenter<*>>(),
    FragNavController.RootFragmentListener,
    FragNavController.TransactionListener,
    StoryPlaceListener{
    override fun initTextFieldsRemote() {

    }

    companion object {
        const val STORIES_LIST = "stories_list"
        const val START_PLACE = "start_position"
    }

    override fun getLayoutResource(): Int = R.layout.activity_fragment_container
    override fun getNumberOfRootFragments(): Int = 1
    /**
     * Reads current, so onCreate must set it from START_PLACE before navigationController is
     * initialized.
     */
    override fun getRootFragment(index: Int): Fragment {
        return PlaceStoriesFragment.newInstance(storyPlaces[current], this)
    }

    private var current = 0
    private val storyPlaces = mutableListOf<PlaceStory>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AudioManager.getInstance(this).pauseDeviceAudio()
        val storiesList: ArrayList<PlaceStory>? = intent?.getParcelableArrayListExtra(STORIES_LIST)
        current = intent?.getIntExtra(START_PLACE, 0) ?: 0
        (storiesList ?: arrayListOf()).forEach {
            storyPlaces.add(it)
        }
        // With nothing to show, the activity closes before any navigation is set up.
        if (storyPlaces.isEmpty()) {
            finish()
            return
        }
        initFragmentNavigation(R.id.container, this, this)
        navigationController?.initialize(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        AudioManager.getInstance(this).playDeviceAudio()
    }

    override fun onNextPlace() {
        current++
        val size = storyPlaces.size
        // With 4 places and current at 3, the increment gives 4, which equals size, so the screen
        // closes instead of indexing past the list.
        if (current < 0 || size <= current) {
            finish()
        } else {
            // start the next place from its first story
            replaceFragment(PlaceStoriesFragment.newInstance(storyPlaces[current], this, 1))
        }
    }

    override fun onPreviousPlace() {
        current--
        val size = storyPlaces.size
        if (current < 0 || size <= current) {
            finish()
        } else {
            replaceFragment(PlaceStoriesFragment.newInstance(storyPlaces[current], this, 0))
        }
    }

    /**
     * Every close path, including the empty-list and past-the-end cases, gets the same slide-down
     * exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }
}
