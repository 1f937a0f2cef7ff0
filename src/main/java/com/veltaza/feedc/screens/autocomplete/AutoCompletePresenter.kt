/*
 * Fetches autocomplete suggestions from the repositories and hands them to the view. getHashTags
 * searches hashtags and turns each result into a HashtagMention, while getMentions asks for
 * mentions of a non-empty query and passes them on with the caller's query token. Both call
 * onClear before starting, run the request on the io scheduler with results on the main thread,
 * and register the observer through rememberObserver. Errors go to the view's showError, and only
 * the hashtag path also hides the loader.
 */
package com.veltaza.feedc.screens.autocomplete

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.AutoCompleteRepository
import com.veltaza.feedc.repository.SearchRepository
import com.veltaza.feedc.utils.mentions.tokenization.QueryToken
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class AutoCompletePresenter(context: Context, view: AutoCompleteView?) : BasePresenter<AutoCompleteView>(context, view) {
    fun getHashTags(constraint: String) {
        onClear()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                val jsonResponse = json as? JsonObject
                if (jsonResponse != null) {
                    // A response that is not a JSON object, or that lacks a hashTags array,
                    // produces no setSuggestion call.
                    if (jsonResponse.has("hashTags") && jsonResponse["hashTags"].isJsonArray) {
                        val hashtags = JsonUtils.GSON.fromJson<List<Hashtag>>(jsonResponse["hashTags"].asJsonArray, object : TypeToken<List<Hashtag>>() {}.type)
                        val mentions = hashtags.map { hashtag ->
                            HashtagMention().apply {
                                postCount = hashtag.postCount
                                type = "hashtag"
                                // For a hashtag named cats this gives the id cats and the text
                                // #cats, which the adapter shows as the title.
                                id = hashtag.name
                                text = "#" + hashtag.name
                            }
                        }
                        // Hashtag suggestions carry no query token, unlike mention suggestions.
                        view?.setSuggestion(mentions.toMutableList(), null)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        SearchRepository.searchHashtags(constraint, 0)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(observer)
        rememberObserver(observer)
    }

    fun getMentions(constraint: String, queryToken: QueryToken?=null) {
        onClear()
        // An empty constraint sends no request, though onClear has already run.
        if (constraint.isNotEmpty()) {
            val observer: BaseRequestObserver = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any)  {
                    val jsonResponse = json as? JsonObject
                    var items: List<Mention>
                    // Ignore responses that belong to an outdated query
                    if (jsonResponse != null && jsonResponse.has("text") && jsonResponse["text"].asString == constraint) {
                        if (jsonResponse.has("items") && jsonResponse["items"].isJsonArray) {
                            items = JsonUtils.GSON.fromJson<List<Mention>>(jsonResponse["items"].asJsonArray, object : TypeToken<List<Mention>>() {}.type)
                            // The query token given by the caller is handed back unchanged along
                            // with the items.
                            view?.setSuggestion(items.toMutableList(),queryToken)
                        }
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.showError(error.localizedMessage)
                }
            }
            AutoCompleteRepository.getMentions(constraint)
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
            rememberObserver(observer)
        }
    }
}
