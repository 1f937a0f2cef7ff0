/*
 * Turns the interests selected on the interests screen into one suggested-people request.
 * getSuggestedPeople shows the loader and sends the selected ids. On a JSON object reply it reads
 * suggestions, has_more and page_token, using a default for each key that is absent. A non-empty
 * suggestion list sends the view to the followers screen, and an empty one makes it skip to the
 * main screen. Errors hide the loader and show the message.
 */
package com.veltaza.feedc.screens.signup.interests

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Interest
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Personalize Interests Presenter
 *
 * Loads suggested people for the selected interests
 */
class PersonalizeInterestsPresenter(context: Context, view: PersonalizeInterestsView)
    : BasePresenter<PersonalizeInterestsView>(context, view) {

    /**
     * The fragment adds and removes entries here as interests are tapped.
     */
    var selectedInterests = mutableListOf<Interest>()

    fun getSuggestedPeople() {
        view?.showLoader()
        // Interests without an id are dropped. The ids are taken now, so later taps do not change
        // this request or the ids passed on.
        val interestIDs = selectedInterests.mapNotNull { it.id  }

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.let {
                    view?.hideLoader()
                    // Missing keys give no suggestions, hasMore 0 and a null page token.
                    var suggestions = listOf<Suggestion>()
                    if (it.has("suggestions")) {
                        suggestions =  JsonUtils.GSON.fromJson(it.get("suggestions"), object : TypeToken<List<Suggestion>>() {}.type)
                    }
                    var hasMore = 0
                    if (it.has("has_more")) {
                        hasMore = it.get("has_more").asInt
                    }
                    var pageToken: String? = null
                    if (it.has("page_token")) {
                        pageToken = it.get("page_token").asString
                    }
                    // Example: a reply of {} has no suggestions, so the view skips.
                    if (suggestions.isNotEmpty()) {
                        view?.navigateToSuggestedPeople(interestIDs, suggestions, pageToken, hasMore)
                    } else {
                        view?.skip()
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        // The request runs on the IO scheduler, and results arrive on the main thread, where the
        // view is touched.
        SearchRepository.getSuggestedPeople(interestIDs, null)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)

        rememberObserver(observer)
    }
}
