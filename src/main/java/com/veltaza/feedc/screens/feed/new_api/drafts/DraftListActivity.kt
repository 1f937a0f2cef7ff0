/*
 * Hosts a single DraftListFragment through FragNav in a popup that closes by swiping down, and
 * hands the outcome back to whoever started it as an activity result. The fragment calls this
 * activity through DraftListScreenListener. The activity then puts the draft count in the title or
 * finishes with a chosen draft. A tap on create-post finishes with a null post instead. Every
 * close, by swipe or by result, goes through finish(), which plays the slide-down animation.
 */
package com.veltaza.feedc.screens.feed.new_api.drafts

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.getColorWithAlpha
import com.veltaza.feedc.extensions.setSpannable
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.feed.new_api.listeners.DraftListScreenListener
import com.gw.swipeback.SwipeBackLayout
import com.ncapdevi.fragnav.FragNavController
import kotlinx.android.synthetic.main.screen_draft_list_popup.*

class DraftListActivity : BaseActivity<BasePresenter<*>>(), SwipeBackLayout.OnSwipeBackListener,
    FragNavController.RootFragmentListener, DraftListScreenListener {

    companion object {
        const val REQUEST_CODE = 2674
        /**
         * Extra key under which finishWithPostResult stores the chosen PostModel, or null when a
         * new post was requested.
         */
        const val RESULT_POST = "result_post"
    }

    override fun initTextFieldsRemote() {
        draft_list_title?.setTextAsync(K.string.drafts())
    }

    override fun getLayoutResource() = R.layout.screen_draft_list_popup

    override fun getNumberOfRootFragments() = 1

    override fun getRootFragment(index: Int): Fragment {
        //Init drafts screen fragment
        val draftListFragment = DraftListFragment.newInstance(this)
        // Cleared so the fragment loads its first page in onViewCreated rather than waiting for
        // onFragmentVisible.
        draftListFragment.needInitFeed = false
        return draftListFragment
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the status-bar fade and the finish-on-swipe below react to this layout's swipe.
        swipeView?.setSwipeBackListener(this)

        initFragmentNavigation(R.id.container, this, this)
        navigationController?.initialize()
    }

    override fun onViewPositionChanged(mView: View?, swipeBackFraction: Float, swipeBackFactor: Float) {
        // statusBarColor exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Alpha is (1 - fraction) * 127: 127 at rest, 63 at half swipe, 0 when fully swiped,
            // so the tint fades with the popup.
            window?.statusBarColor =
                resources.getColorWithAlpha(R.color.blackAlpha50, ((1 - swipeBackFraction) * 127).toInt())
        }
    }

    override fun onViewSwipeFinished(mView: View?, isEnd: Boolean) {
        if (isEnd) {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // The 0 means no enter animation, and the leaving screen slides down.
        overridePendingTransition(0, R.anim.slide_down_out)
    }

    override fun continuePostingWithDraftPost(postModel: PostModel) {
        finishWithPostResult(postModel)
    }

    override fun receivedDraftListCount(count: Int) {
        draft_list_title?.setTextAsync(SpannableStringBuilder().apply {
            append(K.string.drafts() + " ")
            // startIndex is the length of the title plus its space, so the span ends before the
            // count. For a 6-character title it is 7, and "(3)" follows.
            val startIndex = length
            append("($count)")
            setSpannable(this@DraftListActivity, R.color.textDarkGray, end = startIndex)
        })
    }

    override fun onCreatePostClicked() {
        // A null post separates this case from continuing a draft.
        finishWithPostResult(null)
    }

    private fun finishWithPostResult(postModel: PostModel?) {
        // Both outcomes report RESULT_OK and are told apart only by whether RESULT_POST is null.
        setResult(RESULT_OK, Intent().also {
            it.putExtra(RESULT_POST, postModel)
        })
        finish()
    }

}
