/*
 * Requests suggested people for a set of interest IDs, page by page, and passes each page plus its
 * pagination data to the view. Each response is parsed from a JSON object, and every field is
 * optional. Follow and unfollow send their requests and post a FollowUserEvent on success so other
 * screens can update. interestIDs must be set before loadMoreSuggestions is called, because every
 * page request uses it.
 */
package com.veltaza.feedc.screens.signup.followers

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.veltaza.feedc.repository.UsersRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class PersonalizeFollowersPresenter(context: Context, view: PersonalizeFollowersView) : BasePresenter<PersonalizeFollowersView>(context, view) {
    var interestIDs: List<String> = arrayListOf()

    fun loadMoreSuggestions(pageToken: String?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Only a JsonObject response is handled. Missing keys keep their defaults. For
                // example, {"suggestions":[…],"has_more":1} with no page_token gives
                // setPaginationParams(null, 1).
                if (json is JsonObject) {
                    view?.hideLoader()

                    var suggestions: List<Suggestion> = ArrayList()
                    var hasMore = 0
                    // This local pageToken shadows the method parameter and holds the token for
                    // the next page.
                    var pageToken: String? = null

                    if (json.has("suggestions")) {
                        suggestions = JsonUtils.GSON.fromJson(json["suggestions"], object : TypeToken<List<Suggestion>?>() {}.type)
                    }

                    if (json.has("has_more")) {
                        hasMore = json["has_more"].asInt
                    }

                    if (json.has("page_token")) {
                        pageToken = json["page_token"].asString
                    }

                    view?.addSuggestions(suggestions)
                    view?.setPaginationParams(pageToken, hasMore)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        // The request runs on the io scheduler and its result is delivered on the main thread.
        SearchRepository.getSuggestedPeople(interestIDs, pageToken)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        // Only the suggestions observer is passed to rememberObserver; the follow and unfollow
        // observers are not.
        rememberObserver(observer)
    }

    fun followUser(user: UserModel?) {
        // The analytics event is sent before the request, whatever its result.
        val followedFrom = NewAnalyticsManager.FollowedFrom.ONBOARDING
        val userId = user?.id
        // Falls back to firstName when username is null.
        val userName = user?.username ?: user?.firstName
        val isRSS = user?.isRSS == 1
        val isPopular = user?.isPopular == 1
        val isVerified = user?.isVerified == 1

        NewAnalyticsManager.sendFollowedUser(followedFrom, userId, userName, isRSS, isPopular, isVerified)

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                AnalyticsManager.getInstance(context)?.sendGeneralEvent("Followed a user", "Suggested People")
                // true marks a follow; unfollowUser posts false for the same user ID.
                EventBus.getDefault().post(FollowUserEvent(user?.id, true))
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }

        UsersRepository.followUser(user?.id)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
    }

    fun unfollowUser(userID: Long?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                EventBus.getDefault().post(FollowUserEvent(userID, false))
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }

        UsersRepository.unfollowUser(userID)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
    }

}
