/*
 * Loads a user's followers or following list page by page through UsersRepository, and hands the
 * parsed Suggestion rows, header counts and paging state to FollowersView. Follow and unfollow
 * requests run on the io scheduler and deliver on the main thread. On success they post a
 * FollowUserEvent over EventBus. When getUsers receives an empty page, it falls through to
 * getSuggestedPeople, which fetches suggestions and puts a header row in front of them. Both list
 * loaders read the shared userID, and getSuggestedPeople also checks suggestionsRequsted, which
 * only a successful suggestions response sets.
 */
package com.veltaza.feedc.screens.followers

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.veltaza.feedc.repository.UsersRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class FollowersPresenter(context: Context, view: FollowersView) : BasePresenter<FollowersView>(context, view) {


     /**
      * Whose list is loaded. getUsers passes it to getFollowList, and getSuggestedPeople compares
      * it with the signed-in user's id, where two nulls also count as equal.
      */
     var userID: Long? = null

     /**
      * Set only inside a successful suggestions response, so a failed or still-pending request
      * does not block another call. Once it is true, getSuggestedPeople does nothing for the rest
      * of this presenter's life.
      */
     private var suggestionsRequsted: Boolean = false


    fun followUser(user: UserModel?) {
        // Analytics fire before the request, whatever its outcome. The name falls back to
        // firstName when username is null, and each flag is true only when its field equals
        // exactly 1.
        NewAnalyticsManager.sendFollowedUser(NewAnalyticsManager.FollowedFrom.FOLLOWERS_LIST, user?.id, user?.username ?: user?.firstName, user?.isRSS == 1, user?.isPopular == 1, user?.isVerified == 1)

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                AnalyticsManager.getInstance(context)?.sendGeneralEvent("Followed a user", "Follow List")
                // The event carries true for a follow; unfollowUser posts the same event type with
                // false.
                EventBus.getDefault().post(FollowUserEvent(user?.id, true))
            }

            override fun onRequestError(error: Throwable, statusCode: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }

        // If followUser returns null, the ?. chain skips subscribing and neither callback runs.
        UsersRepository.followUser(user?.id)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)

    }

    fun unfollowUser(userID: Long?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                EventBus.getDefault().post(FollowUserEvent(userID, false))
            }

            override fun onRequestError(error: Throwable, statusCode: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }

        UsersRepository.unfollowUser(userID)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)

    }

    /**
     * Tab 1 requests the following list and any other value requests the followers list. pageToken
     * is passed to the repository unchanged.
     */
    fun getUsers(tab: Int, pageToken: String?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(result: Any) {
                if (result is JsonObject) {
                    view?.hideLoader()
                    var nextToken: String? = null
                    val users = ArrayList<Suggestion>()
                    if (result.has("users")) {
                        users.addAll(JsonUtils.GSON.fromJson(result.get("users"), object : TypeToken<List<Suggestion>>(){}.type))
                    }
                    val hasMore = result.has("has_more")
                    // Only 1 means more pages. A missing key gives 0, so "has_more":1 yields true,
                    // and a missing key or a value of 2 yields false.
                    val hasMoreFlag = if (hasMore) result.get("has_more").asInt else 0
                    if (result.has("page_token")) {
                        nextToken = result.get("page_token").asString
                    }

                    // Header counts update only when both keys are present. A page with
                    // followers_count but no following_count leaves the headers untouched.
                    if (result.has("followers_count") && result.has("following_count")) {
                        val followersCount = result.get("followers_count").asInt
                        val followingCount = result.get("following_count").asInt
                        view?.updateHeadersCount(followersCount = followersCount, followingCount = followingCount)
                    }
                    if (!users.isEmpty()) {
                        view?.addSuggestions(tab, users)
                        view?.setPaginationParams(tab, nextToken, hasMoreFlag == 1)
                    } else {
                        // An empty page falls back to suggestions, which load only on tab 1 for
                        // the signed-in user. Otherwise setPaginationParams is not called for this
                        // page.
                        getSuggestedPeople(tab)
                    }
                }
            }

            override fun onRequestError(error: Throwable, statusCode: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        UsersRepository.getFollowList(userID,if (tab == 1) "following" else "followers", pageToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(observer)

        rememberObserver(observer)
    }

    fun getSuggestedPeople(tab: Int){
        // All three conditions must hold: it is the following tab, the viewed user is the
        // signed-in user (null equal to null also passes), and no earlier suggestions response has
        // succeeded.
        if (tab == 1 && userID == ConfigManager.getUserModel()?.id && !suggestionsRequsted) {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(result: Any) {
                    if (result is JsonObject) {
                        view?.hideLoader()
                        suggestionsRequsted = true
                        var nextToken: String? = null
                        val users = ArrayList<Suggestion>()
                        if (result.has("suggestions")) {
                            users.addAll(JsonUtils.GSON.fromJson(result.get("suggestions"), object : TypeToken<List<Suggestion>>(){}.type))
                        }
                        val hasMore = result.has("has_more")
                        val hasMoreFlag = if (hasMore) result.get("has_more").asInt else 0
                        if (result.has("page_token")) {
                            nextToken = result.get("page_token").asString
                        }

                        if (!users.isEmpty()) {
                            val suggestion = Suggestion()
                            suggestion.type = Suggestion.SuggestionType.HEADER
                            // The header row goes in front, so 3 suggestions reach the view as 4
                            // items with the HEADER first.
                            users.add(0, suggestion)
                            view?.addSuggestions(tab, users)
                        }
                            // Paging state is updated even when no suggestions came back, unlike
                            // in getUsers.
                            view?.setPaginationParams(tab, nextToken, hasMoreFlag == 1)

                    }
                }

                override fun onRequestError(error: Throwable, statusCode: Int?, errorField: String?) {
                    view?.hideLoader()
                    view?.showError(error.localizedMessage)
                }
            }

            SearchRepository.getSuggestedPeople(emptyList(),null)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)

            rememberObserver(observer)
        }
    }



}
