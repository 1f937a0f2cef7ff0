/*
 * Handles a choice from a comment's options bottom sheet by comparing the chosen text with
 * K.string values. Each matched branch logs an analytics event tagged "Post View" and then acts:
 * edit hands the comment to the fragment, and delete removes it from both the fragment and the
 * presenter. Report asks the presenter to report it and shows a confirmation alert. Block and
 * unblock send the author's userId to the presenter.
 */
package com.veltaza.feedc.screens.feed.new_api.details

import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.models.Comment
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.screens.options.OptionClickListener

class CommentOptionClickListener(
    val activity: PostDetailsActivity,
    val fragment: PostDetailsFragment,
    private val strings: List<Any?>,
    private val comment: Comment?
) : OptionClickListener {
    override fun onOptionBottomSheetClicked(option: String) {
        // An option matching no branch is ignored. If two values were equal, only the first
        // matching branch would run.
        when (option) {
            K.string.edit() -> {
                AnalyticsManager.getInstance(activity)?.sendDotsEvent("Edit", "Post View")
                fragment.editComment(comment)

            }
            K.string.delete() -> {
                AnalyticsManager.getInstance(activity)?.sendDotsEvent("Delete", "Post View")
                // Both calls receive the same possibly-null comment, and neither is skipped when
                // it is null.
                fragment.removeComment(comment)
                fragment.presenter?.removeComment(comment)
            }
            K.string.report() -> {
                AnalyticsManager.getInstance(activity)?.sendDotsEvent("Report", "Post View")
                fragment.presenter?.reportComment(comment)
                // The alert is shown right after reportComment returns, whatever its outcome, and
                // the displayed name may be null.
                DialogsManager.showAlert(
                    activity,
                    K.string.done(),
                    K.string.userWasReported(comment?.user?.displayName),
                    null,
                    K.string.ok(),
                    null,
                    null
                )
            }
            K.string.blockUser() -> {
                // Block and unblock do nothing, not even log, when the comment or its user is
                // null. Their analytics use the fragment's context and are skipped if the fragment
                // has none, while the other branches use the activity.
                comment?.user?.let {
                    fragment.context?.let { safeContext ->
                        AnalyticsManager.getInstance(safeContext)?.sendDotsEvent("Block", "Post View")
                    }
                    fragment.presenter?.blockUser(it.userId)
                }

            }
            K.string.unblockUser() -> {
                comment?.user?.let {
                    fragment.context?.let { safeContext ->
                        AnalyticsManager.getInstance(safeContext)?.sendDotsEvent("Unblock", "Post View")
                    }
                    fragment.presenter?.unblockUser(it.userId)
                }

            }
        }
    }
}
