/*
 * Shared presenter logic for feed screens: it loads stream lists, wraps posts into feed cells, and
 * sends post and user actions to the repositories. Those actions are poll votes, upvotes, saves,
 * blocks, hides, follows, deletes, reports, edit checks and weather. Most requests follow one
 * pattern: build a BaseRequestObserver, subscribe on the io scheduler, deliver on the main thread,
 * and usually hand the observer to rememberObserver. Results reach the screen through the nullable
 * view. Other screens learn of changes through EventBus events, which are posted after success, or
 * before the request for upvotes and deletes. Subclasses supply the screen name and the analytics
 * hooks that several actions call.
 */
package com.veltaza.feedc.screens.feed.new_api.base

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.eventbus.BlockUserEvent
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.eventbus.PostUpvotedEvent
import com.veltaza.feedc.eventbus.RemovePostEvent
import com.veltaza.feedc.eventbus.SavePostEvent
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.WeatherWidgetModel
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.StreamsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

/**
 * Subclasses provide getScreenName, which is passed to the dots and general analytics events, and
 * sendPostInteractionAnalytics, which votePoll and upvotePost call before their request is sent.
 */
abstract class BaseFeedPresenter <P : BaseFeedView>(context: Context, view: P) : BasePresenter<P>(context, view){
    abstract fun getScreenName(): String
    abstract fun sendPostInteractionAnalytics(interactionType: NewAnalyticsManager.PostInteractionType, post: PostModel?)
    abstract fun sendFeedOpenAnalytics()

    /**
     * Get all the streams
     */
    fun getStreams(pCountryCode: String?, pFeedType: FeedType?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // The loader is hidden only when the result is a JsonObject; a JsonObject without
                // a "streams" array hides the loader but leaves the streams untouched.
                if (obj is JsonObject) {
                    view?.hideLoader()
                    if (obj.has("streams") && obj.get("streams").isJsonArray) {
                        // The anonymous TypeToken carries the full List<Stream> type to Gson, so
                        // the JSON array becomes a list of Stream objects.
                        val streams: MutableList<Stream> = JsonUtils.GSON.fromJson<MutableList<Stream>>(obj.get("streams").asJsonArray, object : TypeToken<List<Stream?>?>() {}.type)

                        if(pCountryCode == null && pFeedType != null){ //Cache Home Feed Streams
                            SharedPreferenceManager.saveHomeFeedStreams(streams, pFeedType)
                        }
                        setStreams(streams)
                    }
                }
            }
        }

        // The country sent is chosen here: an explicit pCountryCode always wins. If it is null,
        // the feed type is not FOLLOWING and a current place is known, that place's country code
        // is used. Otherwise null is sent. For example, a null code with a null feed type and a
        // known place sends the place's code.
        StreamsRepository.requestStreams(if (pCountryCode == null && pFeedType != FeedType.FOLLOWING && LocationManager.currentPlace != null) LocationManager.currentPlace!!.countryCode else pCountryCode, pFeedType)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    open fun setStreams(result: List<Stream>) {
        for (s in result) {
            // Every stream is marked muted before the list reaches the view.
            s.isMuted = true
        }
        view?.setStreams(result)
    }

    /**
     * Each post becomes one POST cell, in input order. For example, three posts with
     * isForYouRelated true give four cells: the live-stream header at index 0, then the three
     * posts. An empty result still adds the header when isForYouRelated is true.
     */
    open fun addPosts(result: List<PostModel>, pIsReplace: Boolean, isForYouRelated: Boolean = false){
        val posts: MutableList<FeedCell> = mutableListOf()

        for (p in result) {
            //regular post
            val cell =  FeedCell()
            cell.type = FeedCellType.POST
            cell.post = p
            posts.add(cell)
        }

        // Replacing means clearing the view first and then appending the new batch, so the clear
        // must run before addFeedCells.
        if(pIsReplace){
            view?.clearPosts()
        }

        if(isForYouRelated){
            //Live stream Header
            val streamCell =  FeedCell()
            streamCell.type = FeedCellType.STREAM_WIDGET
            streamCell.title = K.string.livestreams()
            streamCell.isExpandedGroup = true
            streamCell.marginTopDp = 4.0f
            streamCell.marginBottomDp = 1.0f
            posts.add(0, streamCell)
        }

        view?.addFeedCells(posts)
    }


    /**
     * Analytics is sent before the request and both callbacks are empty, so a failed vote is
     * neither reported nor undone.
     */
    fun votePoll(post: PostModel?, pollID: String?, pollItemID: String?) {
        sendPostInteractionAnalytics(NewAnalyticsManager.PostInteractionType.POLL_VOTE, post)
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {}
            override fun onRequestSuccess(obj: Any) {}
        }
        FeedRepository.answerPoll(post?.id, pollID, pollItemID)
                .observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun upvotePost(post: PostModel?) {
        // The upvote event is posted before the request, carrying the post's current upvoteCount.
        // The empty observer means a failed request leaves that state as it is.
        EventBus.getDefault().post(PostUpvotedEvent(post?.id, true, post?.upvoteCount))
        sendPostInteractionAnalytics(NewAnalyticsManager.PostInteractionType.LIKE, post)
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {}
            override fun onRequestSuccess(obj: Any) {}
        }
        FeedRepository.upvotePost(post?.id, post?.partitionKey)
                .observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }
    fun removeUpvotePost(post: PostModel?) {
        // This mirrors upvotePost with false, but sends no interaction analytics.
        EventBus.getDefault().post(PostUpvotedEvent(post?.id, false, post?.upvoteCount))
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {}
            override fun onRequestSuccess(obj: Any) {}
        }
        FeedRepository.removeUpvotePost(post?.id, post?.partitionKey)
                .observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    open fun handleOptions(post: PostModel?) {
        val options: MutableList<String> = java.util.ArrayList()
        // Ownership compares the author's id with the signed-in user's id. The owner branch gives
        // Edit and Delete, and any other author gets Report, Block or Unblock, and Hide.
        if (post?.user?.userId == ConfigManager.getUserModel()?.id) {
            options.add(K.string.editPost())
            options.add(K.string.delete())
        } else {
            options.add(K.string.reportPost())

            // A missing post or user counts as not blocked, so Block is offered.
            var isBlocked = post?.user?.isBlocked ?: false
            if (isBlocked) {
                options.add(K.string.unblockUser())
            } else {
                options.add(K.string.blockUser())
            }
            options.add(K.string.hideUsersPost())
        }
        view?.showPostOptions(options, post)
    }

    fun deletePost(post: PostModel?) {
        // Nothing happens when the post or its id is null. Otherwise the cell is removed and
        // RemovePostEvent is posted before the server call. That call's result and errors are
        // ignored, and it is not passed to rememberObserver.
        post?.id?.let {
            AnalyticsManager.getInstance(context)?.sendDotsEvent("Delete", getScreenName())
            view?.deletePost(it)
            EventBus.getDefault().post(RemovePostEvent(post.id))
            FeedRepository.deletePost(post.id, post.partitionKey)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())
                    ?.subscribe({} ) {}
        }
    }

    open fun savePost(post: PostModel?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                view?.showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // SavePostEvent is posted only after the server confirms, and the snackbar's View
                // action opens the saved post.
                EventBus.getDefault().post(SavePostEvent(post?.id, true))
                view?.showBottomSnackBarWithAction(K.string.postSaved(), null, K.string.view(), R.drawable.validation_success_icon, 0) {
                    view?.navigateToPostView(post?.id, post = post)
                }
            }
        }
        FeedRepository.addPostToBookmark(post?.id, post?.partitionKey)
                .observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    open fun unSavePost(post: PostModel?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                view?.showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                EventBus.getDefault().post(SavePostEvent(post?.id, false))
                // Undo calls savePost, which sends a fresh bookmark request rather than reverting
                // anything locally.
                view?.showBottomSnackBarWithAction(K.string.postUnsaved(), null, K.string.undo(), 0, 0) {
                    savePost(post)
                }
            }
        }
        FeedRepository.removePostFromBookmark(post?.id, post?.partitionKey)
                .observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    open fun unblockUser(userId: Long?) {
        // Analytics is sent before the request, whatever its outcome. This observer is not passed
        // to rememberObserver, and on error it calls hideLoader and showError directly, not
        // through view.
        AnalyticsManager.getInstance(context)?.sendDotsEvent("Unblock", getScreenName())
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                // update UI
                hideLoader()
                showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // send event bus with user unblocked
                EventBus.getDefault().post(BlockUserEvent(userId, false))
            }
        }
        UsersRepository.unblockUser(userId)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
    }

    open fun blockUser(userId: Long?) {
        // Same flow as unblockUser, with the BlockUserEvent flag set to true.
        AnalyticsManager.getInstance(context)?.sendDotsEvent("Block", getScreenName())
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                // update UI
                hideLoader()
                showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // send event bus with user blocked
                EventBus.getDefault().post(BlockUserEvent(userId, true))
            }
        }
        UsersRepository.blockUser(userId)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
    }

    fun reportPost(postId: String?, reason: String, text: String?) {
        AnalyticsManager.getInstance(context)?.sendDotsEvent("Report", getScreenName())
        // Both callbacks are empty, so the report's result and any error are discarded after the
        // analytics event.
        FeedRepository.reportPost(postId, reason, text)?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({}) {}
    }

    /**
     * Hiding removes no cells here. adapterPosition is kept only so the snackbar's Unhide action
     * can reinsert the post at that position.
     */
    fun hideUserPosts(post: PostModel?, adapterPosition: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                view?.showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // The message names the author when displayName is present and uses the generic
                // text otherwise.
                val msg = post?.user?.displayName?.let { K.string.youHidSomeonePosts(it) } ?: K.string.usersPostHidden()

                view?.showBottomSnackBarWithAction(msg, null, K.string.unhide(), 0, 0) {
                    unHideUserPosts(post, adapterPosition)
                }
            }
        }
        UsersRepository.hideUserPosts(post?.user?.userId)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun unHideUserPosts(post: PostModel?, adapterPosition: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // On success the post comes back as a single POST cell at the position saved by
                // hideUserPosts. With a null post the request is still sent, with a null user id,
                // but nothing is inserted.
                if(post!=null){
                    val cell =  FeedCell()
                    cell.type = FeedCellType.POST
                    cell.post = post
                    view?.addCell(cell, adapterPosition)
                }
            }
        }
        UsersRepository.unHideUserPosts(post?.user?.userId)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    open fun followUser(userId: Long?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                view?.showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // Analytics is sent here only after success, unlike blockUser, which sends it
                // before the request.
                EventBus.getDefault().post(FollowUserEvent(userId, true))

                AnalyticsManager.getInstance(context)?.sendGeneralEvent("Followed a user", getScreenName())
            }
        }
        UsersRepository.followUser(userId)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
    }

    open fun unfollowUser(userId: Long?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                view?.showError(e.localizedMessage)
            }

            override fun onRequestSuccess(obj: Any) {
                // Unfollowing posts the event with false and sends no analytics.
                EventBus.getDefault().post(FollowUserEvent(userId, false))
            }
        }
        UsersRepository.unfollowUser(userId)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
    }



    fun checkIsEditablePost(postId: String?, partitionKey: String?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {
                // If the context is not a FragmentActivity, the safe cast passes null to
                // DialogsManager.
                DialogsManager.showAlert(context as? FragmentActivity, null, K.string.errorCantEditPost(), null, K.string.ok(), null) { }
            }

            override fun onRequestSuccess(obj: Any) {
                // Navigation needs a JsonObject whose "isEditable" is true. A missing key, a false
                // value, or a value that makes asBoolean throw all fall through to the same alert
                // as a request error.
                if (obj is JsonObject && obj.has("isEditable")) {
                    try {
                        if (obj.get("isEditable").asBoolean) {
                            view?.navigateToEditPost(postId)
                            // This return skips the alert below, so exactly one outcome is shown
                            // per response.
                            return
                        }
                    } catch (ex: Throwable) {
                    }
                }
                DialogsManager.showAlert(context as? FragmentActivity, null, K.string.errorCantEditPost(), null, K.string.ok(), null) { }
            }
        }
        FeedRepository.checkIsEditablePost(postId, partitionKey)
                .observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun getWeather(locationKey: String?, onSuccess: (WeatherWidgetModel) -> Unit) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestError(e: Throwable, errorCode: Int?, errorField: String?) {}
            override fun onRequestSuccess(obj: Any) {
                // onSuccess is called only for a "weather" JSON object. Errors and other response
                // shapes never call it, so callers must not wait on it.
                if(obj is JsonObject && obj.has("weather") && obj.get("weather").isJsonObject){
                    val curWeather = JsonUtils.GSON.fromJson(obj.get("weather"), WeatherWidgetModel::class.java)
                    onSuccess(curWeather)
                }
            }
        }
        // Like the other requests, this needs rememberObserver after subscribing, matching the
        // pattern used across this presenter.
        FeedRepository.getWeatherWidget(locationKey).observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }
}
