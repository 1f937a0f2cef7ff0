package com.veltaza.feedc.screens.feed.new_api.home

import android.content.Context
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.PostingRepository
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.utils.DateUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeFeedPresenter : BasePresenter<HomeFeedView> {

    constructor(context: Context, view: HomeFeedView) : super(context, view)

    fun requestCurrentLocation() {
        view?.showLoader()

        // Runs only after the user's stored place matches the current place, so the feed never
        // loads before the server knows the location.
        val feedInitRunnable = Runnable {
            view?.hideLoader()
            view?.initFeed()
            checkIfNewPostsFollowingFeed()
            checkIfExistDraftForLastDay()

        }

        val locationRequestObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                // A null stored place always triggers the update, even when the current place is
                // also unknown.
                if (ConfigManager.userModel?.place != null
                        && ConfigManager.userModel?.place?.id == LocationManager.currentPlace?.id) {
                    feedInitRunnable.run()
                } else {
                    val userUpdateObserver = object : BaseRequestObserver() {
                        override fun onRequestSuccess(result: Any) {
                            feedInitRunnable.run()
                        }

                        // On failure the loader is hidden but the feed is not initialised.
                        override fun onRequestError(throwable: Throwable, code: Int?, field: String?) {
                            view?.hideLoader()
                            view?.showError(throwable.localizedMessage)
                        }

                    }
                    // Results are observed on the main thread because the observers touch the
                    // view.
                    SettingsRepository.updateUserPlace(LocationManager.currentPlace?.id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(userUpdateObserver)
                    rememberObserver(userUpdateObserver)
                }
            }

            override fun onRequestError(throwable: Throwable, code: Int?, field: String?) {
                view?.hideLoader()
                view?.showError(throwable.localizedMessage)
            }

        }
        ConfigRepository.requestCurrentLocation(locationRequestObserver)
        rememberObserver(locationRequestObserver)
    }

    private fun checkIfExistDraftForLastDay() {
        val draftLoadingObserver = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                if (result is JsonObject) {
                    if (result.has("posts")
                            && result["posts"].isJsonArray
                            && result["posts"].asJsonArray.size() > 0) {
                        val mPosts = JsonUtils.GSON.fromJson<List<PostModel>>(result["posts"].asJsonArray,
                                object : TypeToken<List<PostModel>>() {

                                }.type)
                        // Posts without lastChangeDate are dropped because that date is the sort
                        // key.
                        val filteredPosts = mPosts.filter { it.lastChangeDate != null }// filtering for order by last change timestamp
                        val draft = filteredPosts
                                .sortedByDescending { DateUtils.convertStringDateToUTC(it.lastChangeDate) }
                                .getOrNull(0)

                        // No dated draft means no prompt.
                        val draftLastChangeDate = draft?.lastChangeDate ?: return
                        val draftTimeStamp = DateUtils.convertStringDateToUTC(draftLastChangeDate)
                        // A draft the user already declined, identified by its timestamp, is not
                        // offered again.
                        if (SharedPreferenceManager.lastDeclinedDraftUTC != draftTimeStamp) {
                            // The converted timestamp is in seconds, so it is scaled to
                            // milliseconds. For example, a draft changed 3600 s ago gives
                            // 3,600,000 ms, which is shown if under DAY_MILLIS.
                            if (System.currentTimeMillis() - draftTimeStamp * 1000 < DateUtils.DAY_MILLIS) {
                                view?.showDraftedPostSnackBar(draft)
                            }
                        }
                    }
                }
            }

            // Failures are silent; the draft prompt is optional.
            override fun onRequestError(throwable: Throwable, code: Int?, field: String?) {
            }

        }
        PostingRepository.getDraftPosts(0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(draftLoadingObserver)
        rememberObserver(draftLoadingObserver)
    }

    fun checkIfNewPostsFollowingFeed() {
        val checkNewPostsObserver = object : BaseRequestObserver() {
            // A non-Boolean result leaves the badge unchanged.
            override fun onRequestSuccess(result: Any) {
                (result as? Boolean)?.let {
                    if (it) {
                        view?.showBadge(FeedType.FOLLOWING)
                    } else {
                        view?.hideBadge(FeedType.FOLLOWING)
                    }
                }
            }

            override fun onRequestError(throwable: Throwable, code: Int?, field: String?) {
            }

        }
        (FeedRepository.checkIsNewPostsFromFollowing())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(checkNewPostsObserver)
        rememberObserver(checkNewPostsObserver)
    }

    fun getPostToContinuePosting(postModel: PostModel?) {
        view?.showLoader()

        val postDetailsObserver = object : BaseRequestObserver() {

            override fun onRequestSuccess(result: Any) {
                view?.hideLoader()
                if (result is JsonObject) {
                    val post = JsonUtils.GSON.fromJson(result, PostModel::class.java)
                    // Video attachments of a fetched post are flagged as uploaded before posting
                    // continues.
                    post.mediaAttachments.filter { it.linkType == MediaType.VIDEO.value }.forEach {
                        it.isVideoUploaded = true
                    }
                    view?.continuePosting(post)
                }
            }

            override fun onRequestError(throwable: Throwable, code: Int?, field: String?) {
                view?.hideLoader()
                // Falls back to the post-removed message when the error has no text.
                view?.showError(throwable.localizedMessage ?: K.string.errorPostRemoved())
            }

        }
        FeedRepository.getPostDetails(postModel?.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(postDetailsObserver)
        rememberObserver(postDetailsObserver)
    }


}
