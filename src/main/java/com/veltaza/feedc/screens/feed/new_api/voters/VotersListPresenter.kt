/*
 * Turns voter-list responses into view calls, and sends follow and unfollow requests for single
 * users. The results array becomes UserModel rows, count sets the total, and page_token with
 * has_more drives paging. Follow results are broadcast as a FollowUserEvent on the default
 * EventBus, and errors go to the view's showError.
 */
package com.veltaza.feedc.screens.feed.new_api.voters

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.FollowUserEvent
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.UsersRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class VotersListPresenter(context: Context, view: VotersListView) : BasePresenter<VotersListView>(context, view) {
    var postID: String? = null

    fun getVotersList(pageToken: String?) {
        rememberObserver(object : BaseRequestObserver() {
            // Each key is handled on its own, so a reply may add rows without touching the count
            // or paging; a response that is not a JsonObject changes nothing.
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    if (json.has("results")) {
                        if (json["results"].isJsonArray) {
                            val votersArray = JsonUtils.GSON.fromJson<List<UserModel>>(json["results"], object : TypeToken<List<UserModel>>() {}.type)
                            view?.addVoters(votersArray)
                        }
                    }
                    if (json.has("count")) {
                        view?.setVotesCount(json["count"].asInt)
                    }
                    // Paging updates only when both keys are present; has_more is read as an int
                    // and only 1 means more pages, so 0 or 2 both pass false.
                    if (json.has("page_token") && json.has("has_more")) {
                        val pageToken = json["page_token"].asString
                        val hasMore = json["has_more"].asInt
                        view?.setPaginationPArams(pageToken, hasMore == 1)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        })
    }

    fun followUser(userID: Long?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // The analytics event is skipped when no instance exists, but the follow event is
                // posted either way.
                val analyticsInstance = AnalyticsManager.getInstance(context)
                if (analyticsInstance != null) {
                    analyticsInstance.sendGeneralEvent("Followed a user", "Voters List")
                }
                EventBus.getDefault().post(FollowUserEvent(userID, true))
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }
        // subscribeOn runs the request on the io scheduler wherever it sits in the chain, while
        // observeOn delivers both callbacks on the main thread, where they touch the view.
        UsersRepository.followUser(userID)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(observer)
    }

    fun unfollowUser(userID: Long?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Unlike following, no analytics event is sent here.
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
