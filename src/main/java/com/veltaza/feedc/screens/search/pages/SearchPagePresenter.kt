/*
 * Runs the search screen's queries for five tabs: an "all" tab (0) and single-type tabs for places
 * (1), users (2), hashtags (3) and posts (4). A call to search first shows any locally cached
 * picks for the text, then either asks one endpoint directly (tabs 3 and 4) or asks the general
 * endpoint, whose success on tab 0 chains into the hashtag request and then the post request, so
 * sections arrive in that order. Each response is turned into SearchModel rows (headers, counters,
 * grouped places, single results) and pushed to the view. Pagination state is kept per tab index
 * in two maps, and lastSearchText ties results to the recent-search cache and analytics.
 */
package com.veltaza.feedc.screens.search.pages

import android.content.Context
import android.text.TextUtils

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.resultsLingvo
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.SearchCache
import com.veltaza.feedc.models.SearchModel
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.models.enums.SearchModelType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SearchRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.UUID

/**
 * Every response handler only touches the view through null-safe calls, so a missing view makes it
 * skip the UI steps while the maps and lastSearchText are still updated.
 */
class SearchPagePresenter(context: Context, view: SearchPageView) : BaseFeedPresenter<SearchPageView>(context, view) {
    /**
     * Selected tab: 0 all, 1 places, 2 users, 3 hashtags, 4 posts, matching the indices from
     * getTabIndexForType; every branch in the search flow reads it when a response arrives, not
     * when the request was sent.
     */
    var currentTab = 0
    /**
     * Each assignment also asks the view to highlight the new text in the rows it already shows,
     * so setting it after results are added re-highlights them.
     */
    var lastSearchText: String = ""
        set(value) {
            field = value
            view?.highlightSearchTextInResults(value)
        }
    /**
     * Page token per tab index; server tokens for places and users, generated random tokens for
     * hashtags and posts.
     */
    var pageTokensMap = HashMap<Int, String>()
    /**
     * Has-more flag per tab index, stored alongside pageTokensMap under the same key.
     */
    var hasMoreMap = HashMap<Int, Int>()
    /**
     * Post interactions from search results are reported through the newer analytics manager
     * without extra screen context.
     */
    override fun sendPostInteractionAnalytics(interactionType: NewAnalyticsManager.PostInteractionType, post: PostModel?) {
        NewAnalyticsManager.sendPostInteractionEvent(interactionType, post)
    }

    override fun getScreenName(): String {
        return "Search"
    }

    /**
     * Maps a response group type to its localized section title; an unknown or null type gives
     * null.
     */
    private fun getTitleForType(type: String?): String? {
        var type = type
        val t: SearchModelType? = SearchModelType.getOrNull(type)
        // The parameter is reused as the result, so it is reset after the lookup; types that match
        // no branch then return null.
        type = null
        if (t != null) when (t) {
            SearchModelType.PLACES -> type = K.string.searchTabLocations()
            SearchModelType.POSTS -> type = K.string.searchTabArticles()
            SearchModelType.USERS -> type = K.string.searchTabPeople()
            SearchModelType.HASHTAGS -> type = K.string.searchTabTags()
            else -> type = null
        }
        return type
    }

    /**
     * Inverse of currentTab: a group type gives the tab that shows it alone, e.g. "users" gives 2;
     * anything unknown gives 0, the all tab.
     */
    private fun getTabIndexForType(type: String?): Int {
        val t: SearchModelType? = SearchModelType.getOrNull(type)
        if (t != null) when (t) {
            SearchModelType.PLACES -> return 1
            SearchModelType.POSTS -> return 4
            SearchModelType.USERS -> return 2
            SearchModelType.HASHTAGS -> return 3
            else -> {}
        }
        return 0
    }

    // 1. load from cache
    private fun handleCachedResults(searchText: String) {
        // An empty text has no cache entry worth showing, so the view is left untouched.
        if (searchText.isNotEmpty()) {
            // The cache is keyed by the exact search text; a text never cached gives an empty list
            // and nothing is shown.
            val list = SharedPreferenceManager.getSearchCache()[searchText] ?: emptyList()
            // Only tabs 1 to 3 have cached rows; tab 0 and the posts tab map to an empty list, so
            // they always wait for the network.
            val cleanList = when (currentTab) {
                1 -> list.filter {
                    return@filter (it.type == SearchModelType.PLACES.name.lowercase())
                }.map {
                    // Cached entries are rebuilt as full SearchModel rows so the adapter can draw
                    // them like network results.
                    return@map SearchModel().apply {
                        type = SearchModelType.PLACES.name.lowercase()
                        result = SearchResult().apply {
                            id = it.id
                            title = it.title
                            type = it.type
                            subtitle = it.subtitle
                            photo = it.photo
                        }
                    }
                }

                2 -> list.filter {
                    return@filter (it.type == SearchModelType.USERS.name.lowercase())
                }.map {
                    return@map SearchModel().apply {
                        type = SearchModelType.USERS.name.lowercase()
                        result = SearchResult().apply {
                            id = it.id
                            title = it.title
                            type = it.type
                            subtitle = it.subtitle
                            photo = it.photo
                        }
                    }
                }

                3 -> list.filter {
                    return@filter (it.type == SearchModelType.HASHTAGS.name.lowercase())
                }.map {
                    // Hashtags are rendered from a Hashtag object, so the cached title is put back
                    // into its name field.
                    return@map SearchModel().apply {
                        type = SearchModelType.HASHTAGS.name.lowercase()
                        hashtag = Hashtag().apply {
                            id = it.id
                            name = it.title
                            photoUrl = it.photo
                        }
                    }
                }

                else -> {
                    listOf()
                }
            }

            // Cached rows replace whatever is shown and reset pagination to no token, so the list
            // shows them without offering more pages until the network reply sets real params.
            if (cleanList.isNotEmpty()) {
                view?.setPaginationParams(null, 0, 0)
                view?.clearResults()
                view?.addResults(cleanList)
                view?.hideLoader()
            }
        }
    }

    /**
     * Stores a tapped result under the current lastSearchText so the next search for that same
     * text can show it before the network answers.
     */
    fun cacheSearchModel(searchModel: Any?) {
        // Without a search text there is no key to cache under, so the tap is not stored.
        if (lastSearchText.isNotEmpty()) {
            if (searchModel is SearchResult) {
                val searchCache = SearchCache()
                searchCache.id = searchModel.id
                searchCache.type = searchModel.type
                searchCache.title = searchModel.title
                searchCache.subtitle = searchModel.subtitle
                searchCache.photo = searchModel.photo

                SharedPreferenceManager.addSearchCache(lastSearchText, searchCache)
            }

            // Hashtags carry no type of their own, so the cache entry is tagged as hashtags
            // explicitly; its subtitle stays unset.
            if (searchModel is Hashtag) {
                val searchCache = SearchCache()
                searchCache.id = searchModel.id
                searchCache.type = SearchModelType.HASHTAGS.name.lowercase()
                searchCache.title = searchModel.name
                searchCache.photo = searchModel.photoUrl
                SharedPreferenceManager.addSearchCache(lastSearchText, searchCache)
            }
        }
    }

    /**
     * Entry point for both first pages and later pages; pageToken and nextPageIndex come from the
     * view's pagination params.
     */
    fun search(searchText: String, pageToken: String?, nextPageIndex: Int) {
        onClear()

        // One-character or empty queries are not sent; the loader is hidden so the view does not
        // spin forever.
        if (searchText.length < 2) {
            hideLoader()
            return
        }
        // Cached rows are only shown for a first page; while scrolling further, showing them would
        // wipe the rows already loaded.
        if (pageToken == null || nextPageIndex == 0) {
            handleCachedResults(searchText)
        }
        // Type filter sent to the general endpoint; the all tab sends an empty filter to get every
        // group at once.
        val searchType = when (currentTab) {
            1 -> "places"
            2 -> "users"
            else -> ""
        }

        // Hashtags and posts have their own endpoints, so those tabs skip the general request
        // entirely.
        when (currentTab) {
            3 -> {
                // only search hashtags
                searchHashtags(searchText, nextPageIndex)
                return
            }

            4 -> {
                // only search posts
                searchPosts(searchText, nextPageIndex)
                return
            }
        }

        // all tab or specific (place or people)
        val observer = object : BaseRequestObserver() {
            // Runs on the main thread because of observeOn below, which lets it touch the view
            // directly.
            override fun onRequestSuccess(json: Any) {
                // A response that is not a JSON object is dropped without hiding the loader or
                // showing an error.
                val responseData = json as? JsonObject ?: return

                // The text the server echoes back becomes lastSearchText, so highlighting and
                // caching follow what was actually searched.
                if (responseData.has("text")) {
                    lastSearchText = responseData.get("text").asString
                }
                // A null token marks a first page, so earlier rows, including cached ones, are
                // replaced rather than appended.
                if (pageToken == null) {
                    view?.clearResults()
                }

                val searchModelList = mutableListOf<SearchModel>()

                if (responseData.has("results")
                    && responseData["results"].isJsonArray
                ) {
                    responseData["results"].asJsonArray.forEach { searchResultsJsonObj ->
                        val searchResultsJson = searchResultsJsonObj.asJsonObject
                        if (searchResultsJson.has("type")) {
                            val itemType = searchResultsJson["type"].asString
                            // Only user and place groups are handled here; other group types in
                            // the response are skipped.
                            if (itemType == SearchModelType.USERS.name.lowercase() || itemType == SearchModelType.PLACES.name.lowercase()) {

                                // A missing count is treated as zero, which suppresses the section
                                // header or counter.
                                val resultCount = if (searchResultsJson.has("count"))
                                    searchResultsJson["count"].asInt
                                else 0

                                if (resultCount > 0 &&
                                    searchResultsJson.has("results") &&
                                    searchResultsJson["results"].isJsonArray
                                ) {

                                    // Header and counter appear only on the first page and when
                                    // the group actually has rows; on the all tab a header carries
                                    // the tab index it links to, on a single tab a counter line
                                    // shows the formatted count plus the word from resultsLingvo.
                                    if (searchResultsJson["results"].asJsonArray.size() > 0 && pageToken == null) {
                                        if (currentTab == 0) {
                                            searchModelList.add(
                                                SearchModel().apply {
                                                    type = SearchModelType.HEADER.name.lowercase()
                                                    tabHeaderIndex = getTabIndexForType(itemType)
                                                    title = getTitleForType(itemType)
                                                    this.resultCount = resultCount
                                                }
                                            )
                                        } else {
                                            searchModelList.add(
                                                SearchModel().apply {
                                                    type = SearchModelType.COUNTER.name.lowercase()
                                                    title = "${bigNumberFormat(resultCount)} ${
                                                        resultCount.resultsLingvo()
                                                    }"
                                                })
                                        }
                                    }
                                }

                                var places = emptyList<SearchResult>()

                                // On the all tab, places are packed into one PLACES_LIST row
                                // holding the whole list, instead of one row per place.
                                if (itemType == SearchModelType.PLACES.name.lowercase() && currentTab == 0) {
                                    if (searchResultsJson.has("results") && searchResultsJson["results"].isJsonArray) {
                                        places = JsonUtils.GSON.fromJson<List<SearchResult>>(
                                            searchResultsJson["results"].asJsonArray,
                                            object :
                                                    TypeToken<List<SearchResult?>?>() {}.type
                                        )
                                    }
                                    if (places.isNotEmpty()) {
                                        searchModelList.add(SearchModel().apply {
                                            placeList = places
                                            type = SearchModelType.PLACES_LIST.name.lowercase()
                                        })
                                    }
                                } else if (searchResultsJson.has("results") && searchResultsJson["results"].isJsonArray) {
                                    // Users on the all tab, and both types on their own tab,
                                    // become one row per result, each tagged with the group's
                                    // type.
                                    places = JsonUtils.GSON.fromJson<List<SearchResult>>(
                                        searchResultsJson["results"].asJsonArray,
                                        object :
                                                TypeToken<List<SearchResult?>?>() {}.type
                                    )

                                    places.forEach { eventOrPlace ->
                                        searchModelList.add(
                                            SearchModel().apply {
                                                result = eventOrPlace
                                                type = itemType
                                            }
                                        )
                                    }
                                }

                                // Defaults mean no further page when the response gives no
                                // pagination data.
                                var tempPageTokenId: String? = null
                                var tempHasMore = 0

                                // Pagination is only recorded when both token and flag are
                                // present; otherwise the maps keep their old values for that tab.
                                if (searchResultsJson.has("page_token") && searchResultsJson.has(
                                        "has_more"
                                    )
                                ) {
                                    tempPageTokenId = searchResultsJson["page_token"].asString
                                    tempHasMore = searchResultsJson["has_more"].asInt

                                    // Stored under the group's tab index, e.g. a "users" group on
                                    // the all tab updates key 2, so switching to the people tab
                                    // can reuse it.
                                    getTabIndexForType(itemType).let { index ->
                                        pageTokensMap[index] = tempPageTokenId
                                        hasMoreMap[index] = tempHasMore
                                    }
                                }

                                // Only the group of the selected tab drives the view's pager; on
                                // tab 0 no group maps to 0, so the all tab never gets params here.
                                if (getTabIndexForType(itemType) == currentTab) {
                                    view?.setPaginationParams(tempPageTokenId, tempHasMore, nextPageIndex)
                                }
                            }
                        }
                    }
                }

                // Rows are appended after any clear above, so later pages extend the existing
                // list.
                view?.addResults(searchModelList)

                view?.hideLoader()
                // The empty state is only for a single-type tab's first page; on the all tab it is
                // hidden because hashtags and posts may still arrive.
                if (currentTab != 0 && pageToken == null && searchModelList.isEmpty()) {
                    view?.showEmptyResults(lastSearchText)
                } else {
                    view?.hideEmptyResults()
                }

                // The all tab chains requests only on success, so an error here also stops the
                // hashtag and post sections.
                if (currentTab == 0) {
                    // search hashtags next if all is selected
                    searchHashtags(searchText, nextPageIndex)
                }
            }

            // Any failure ends the loader and shows the throwable's localized message; no
            // pagination state is changed.
            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        // The request runs on the io scheduler and delivers on the main thread; a null observable
        // from the repository skips the call silently.
        SearchRepository.getSearchList(searchText, searchType, pageToken)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Hashtag search, paged by index rather than token, used both for tab 3 and as the second step
     * of the all tab.
     */
    private fun searchHashtags(searchText: String, nextPageIndex: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                val responseData = json as? JsonObject ?: return

                lastSearchText = searchText

                // On the all tab the general search already cleared the list, so only the hashtag
                // tab's first page clears here.
                if (nextPageIndex == 0 && currentTab == 3) {
                    view?.clearResults()
                }

                val searchModelList = mutableListOf<SearchModel>()

                if (responseData.has("hashTags") && responseData["hashTags"].isJsonArray) {
                    var hashtags = listOf<Hashtag>()
                    val httpResponseParser = JsonUtils.GSON
                    // The total count is only turned into a header or counter on the first page;
                    // on the all tab with a non-empty array it becomes a header linking to tab 3,
                    // otherwise a counter line if the count is positive.
                    if (nextPageIndex == 0 && responseData.has("hashTagsCount")) {
                        val resultCount = responseData["hashTagsCount"].asInt
                        if (currentTab == 0 && responseData["hashTags"].asJsonArray.size() > 0) {
                            searchModelList.add(
                                SearchModel().apply {
                                    type = SearchModelType.HEADER.name.lowercase()
                                    tabHeaderIndex = 3
                                    title = getTitleForType(SearchModelType.HASHTAGS.name.lowercase())
                                    this.resultCount = resultCount
                                })
                        } else if (resultCount > 0) {
                            searchModelList.add(
                                SearchModel().apply {
                                    type = SearchModelType.COUNTER.name.lowercase()
                                    title = "${bigNumberFormat(resultCount)} ${resultCount.resultsLingvo()}"
                                })
                        }
                    }

                    if (responseData.has("hashTags") && responseData["hashTags"].isJsonArray) {
                        hashtags = httpResponseParser.fromJson<List<Hashtag>>(
                            responseData["hashTags"].asJsonArray,
                            object :
                                    TypeToken<List<Hashtag?>?>() {}.type
                        )
                        // the "all" tab shows only the first three hashtags
                        val itemsToAdd =
                            hashtags.filterIndexed { i, hashtag -> !(currentTab == 0 && i >= 3) }
                        // With five hashtags returned, the all tab adds indices 0 to 2, three
                        // rows, while the hashtag tab adds all five.
                        itemsToAdd.forEach {
                            searchModelList.add(SearchModel().apply {
                                hashtag = it
                                type = SearchModelType.HASHTAGS.name.lowercase()
                            })
                        }

                        // The endpoint pages by index, so a random token is made only to give the
                        // view a non-null token; has-more stays 1 while pages return rows, e.g. a
                        // page of 20 gives 1 and an empty page gives 0, which ends paging.
                        if (3 == currentTab) {
                            val pageToken = UUID.randomUUID().toString()
                            val hasMore = if (hashtags.isNotEmpty()) 1 else 0
                            pageTokensMap[3] = pageToken
                            hasMoreMap[3] = hasMore
                            view?.setPaginationParams(pageToken, hasMore, nextPageIndex)
                        }
                    }
                }

                view?.addResults(searchModelList)

                view?.hideLoader()
                if (currentTab != 0 && nextPageIndex == 0 && searchModelList.isEmpty()) {
                    view?.showEmptyResults(lastSearchText)
                } else {
                    view?.hideEmptyResults()
                }

                // Last link before posts: on the all tab the post request starts only after
                // hashtags succeed.
                if (currentTab == 0) {
                    // search posts next if all is selected
                    searchPosts(searchText, nextPageIndex)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        SearchRepository.searchHashtags(searchText, nextPageIndex)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Post search, paged by index; the end of the all-tab chain and the only request for tab 4.
     */
    private fun searchPosts(searchText: String, nextPageIndex: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                val responseData = json as? JsonObject ?: return

                lastSearchText = searchText

                // As with hashtags, only the posts tab's first page clears the list.
                if (nextPageIndex == 0 && currentTab == 4) {
                    view?.clearResults()
                }

                val searchModelList = mutableListOf<SearchModel>()

                if (responseData.has("posts") && responseData["posts"].isJsonArray) {
                    var posts = listOf<PostModel>()
                    val httpResponseParser = JsonUtils.GSON
                    // Header on the all tab when posts exist, otherwise a counter for a positive
                    // count, both only on the first page.
                    if (nextPageIndex == 0 && responseData.has("postsCount")) {
                        val resultCount = responseData["postsCount"].asInt
                        if (currentTab == 0 && responseData["posts"].asJsonArray.size() > 0) {
                            searchModelList.add(
                                SearchModel().apply {
                                    type = SearchModelType.HEADER.name.lowercase()
                                    tabHeaderIndex = 4
                                    title = getTitleForType(SearchModelType.POSTS.name.lowercase())
                                    this.resultCount = resultCount
                                })
                        } else if (resultCount > 0) {
                            searchModelList.add(
                                SearchModel().apply {
                                    type = SearchModelType.COUNTER.name.lowercase()
                                    title = "${bigNumberFormat(resultCount)} ${resultCount.resultsLingvo()}"
                                })
                        }
                    }

                    if (responseData.has("posts") && responseData["posts"].isJsonArray) {
                        posts = httpResponseParser.fromJson<List<PostModel>>(
                            responseData["posts"].asJsonArray,
                            object :
                                    TypeToken<List<PostModel?>?>() {}.type
                        )
                        // Unlike hashtags, all returned posts are added even on the all tab.
                        posts.forEach {
                            searchModelList.add(SearchModel().apply {
                                post = it
                                type = SearchModelType.POSTS.name.lowercase()
                            })
                        }

                        // Same generated-token scheme as hashtags: paging continues until a page
                        // returns no posts.
                        if (4 == currentTab) {
                            val pageToken = UUID.randomUUID().toString()
                            val hasMore = if (posts.isNotEmpty()) 1 else 0
                            pageTokensMap[4] = pageToken
                            hasMoreMap[4] = hasMore
                            view?.setPaginationParams(pageToken, hasMore, nextPageIndex)
                        }
                    }
                }

                view?.addResults(searchModelList)

                view?.hideLoader()
                if (currentTab != 0 && nextPageIndex == 0 && searchModelList.isEmpty()) {
                    view?.showEmptyResults(lastSearchText)
                } else {
                    view?.hideEmptyResults()
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        SearchRepository.searchPosts(searchText, nextPageIndex)?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Records a picked result: logs the search text to analytics and, for a usable id, adds it to
     * the server's recent searches.
     */
    fun addToRecent(id: Any?, type: String) {

        // The analytics event is only sent when there is a search text to report.
        if (!TextUtils.isEmpty(lastSearchText)) {
            AnalyticsManager.getInstance(context)?.sendSearchEvent("Search", lastSearchText)
        }

        // Only String or Long ids are sent; any other type, including null, skips the
        // recent-search request.
        if (id is String || id is Long) {
            val observer = object : BaseRequestObserver() {
                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    // not used
                }

                override fun onRequestSuccess(json: Any) {
                    // not used
                }
            }
            // Fire-and-forget call: the observer ignores both success and error.
            SearchRepository.addToRecentSearch(id, type)?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe(observer)
        }
    }

    override fun sendFeedOpenAnalytics() {

    }
}
