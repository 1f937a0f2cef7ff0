/*
 * Drives a user profile screen: it loads the profile, a row of profile properties and a paged list
 * of posts or saved posts, and pushes each result to UserFeedView. getUserProfile parses the
 * returned user, stores it through handleUser, then calls getUserProperties and asks the view to
 * refresh the feed; the view then pages through getFeed. The shared state is userModel and
 * userFeedMode: most requests read userModel?.id, and userFeedMode both routes getFeed and picks
 * the empty-state text. Requests run on the io scheduler, results arrive on the main thread, and
 * each observer is handed to rememberObserver. The follow and block overrides copy their changes
 * onto userModel when the id matches.
 */
package com.veltaza.feedc.screens.feed.new_api.user

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.highlight
import com.veltaza.feedc.extensions.postsLingvo
import com.veltaza.feedc.extensions.viewsLingvo
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.UserProperties
import com.veltaza.feedc.models.enums.FeedCellType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.ChatRepository
import com.veltaza.feedc.repository.FeedRepository
import com.veltaza.feedc.repository.UsersRepository
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedPresenter
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserFeedPresenter(context: Context,
                        view: UserFeedView) : BaseFeedPresenter<UserFeedView>(context, view) {

    /**
     * getFeed sends SAVED to the bookmarks request, and every other mode to
     * FeedRepository.getUserFeed, which is not given the mode here. addEmptyItemIfNeed also reads
     * it to choose the empty message. It defaults to POSTS.
     */
    var userFeedMode: UserFeedMode = UserFeedMode.POSTS
    /**
     * The profile shown on screen, replaced only through handleUser or by direct assignment.
     * Because it is nullable, requests may be sent with a null id.
     */
    var userModel: UserModel? = null


    /**
     * Both analytics overrides tag their events with the USER feed category, so this screen's
     * events are kept apart from other feeds.
     */
    override fun sendPostInteractionAnalytics(interactionType: NewAnalyticsManager.PostInteractionType, post: PostModel?) {
        NewAnalyticsManager.sendPostInteractionEvent(interactionType, post, NewAnalyticsManager.FeedCategory.USER)
    }

    override fun sendFeedOpenAnalytics() {
        NewAnalyticsManager.sendFeedOpenEvent(NewAnalyticsManager.FeedCategory.USER)
    }

    /**
     * Uses logged in user's profile, if screen is user's own profile.
     */
    fun prefillUser(){
        // Compares ids before the profile has loaded. When both sides are null, null == null is
        // true, so the logged-in user (possibly null) is applied.
        if (userModel?.id == ConfigManager.getUserModel()?.id){
            handleUser(ConfigManager.getUserModel())
        }
    }

    /**
     * A nextPageIndex of 0 counts as a refresh: the repository gets true, an empty-state cell may
     * be added, and the view scrolls to the top. Higher indexes only append.
     */
    fun getFeed(nextPageIndex: Int){
        if (userFeedMode == UserFeedMode.SAVED){
            getBookmarks(nextPageIndex)
            return
        }

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonArray)?.apply {
                    val posts = JsonUtils.GSON.fromJson<List<PostModel>>(this.asJsonArray, object : TypeToken<List<PostModel>>(){}.type)
                    // An empty page tells the view there are no more pages. Example: page 3
                    // returning 0 posts gives setPaginationParams(false, 3).
                    view?.setPaginationParams(posts.isNotEmpty(), nextPageIndex)
                    addPosts(posts, nextPageIndex == 0)
                    view?.hideLoader()
                    if (nextPageIndex == 0) view?.scrollUp()
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
                view?.hideLoader()
            }
        }
        FeedRepository.getUserFeed(userModel?.id, nextPageIndex == 0).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Loads saved posts for the logged-in account, since no user id is sent. The response is an
     * object whose "posts" field must be an array, otherwise nothing is done. Unlike getFeed, this
     * path never scrolls the view to the top.
     */
    private fun getBookmarks(nextPageIndex: Int) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.apply {
                    if (this.has("posts")) {
                        val postsElem = this.get("posts")

                        if (postsElem.isJsonArray) {
                            val posts =
                                JsonUtils.GSON.fromJson<List<PostModel>>(this.get("posts").asJsonArray, object : TypeToken<List<PostModel>>(){}.type)
                            view?.setPaginationParams(posts.isNotEmpty(), nextPageIndex)
                            // Every post in the saved list is marked as bookmarked, because the
                            // response itself does not say so.
                            posts.forEach { post -> post.isBookmarked = true }
                            addPosts(posts, nextPageIndex == 0)
                            view?.hideLoader()
                        }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
                view?.hideLoader()
            }
        }
        FeedRepository.getBookmarks(nextPageIndex).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Wraps each post in a POST-type FeedCell, preserving order. needStreams is not used here. An
     * empty-state cell can only be added when refresh is true, so an empty later page adds
     * nothing.
     */
    override fun addPosts(result: List<PostModel>, refresh: Boolean, needStreams: Boolean) {
        val cells = result.map { post ->
            FeedCell().apply {
                type = FeedCellType.POST
                this.post = post
            }
        }.toMutableList()

        if (refresh) addEmptyItemIfNeed(cells)
        view?.addFeedCells(cells)
    }

    private fun addEmptyItemIfNeed(cells: MutableList<FeedCell>) {
        // Acts only when the page is empty. Example: a refresh with 0 posts gives one EMPTY cell,
        // while a refresh with 3 posts gives none.
        if (cells.size == 0) {
            val emptyCell = FeedCell()
            emptyCell.type = FeedCellType.EMPTY

            // On the viewer's own profile the name becomes K.string.you(); otherwise it is the
            // profile's fullName, which may be null.
            val userNameText = if (userModel?.id == ConfigManager.getUserModel()?.id) K.string.you() else userModel?.fullName
            // The outer branch chooses first- or third-person wording, and the inner one chooses
            // by content type. SAVED yields an empty message in both branches.
            val emptyTextMessage = when(userModel?.id == ConfigManager.getUserModel()?.id){
                true -> {
                    when (userFeedMode) {
                        UserFeedMode.POSTS -> K.string.youHaveNotPostedAnything(userNameText)
                        UserFeedMode.PHOTOS -> K.string.youHaveNotPostedPhotos(userNameText)
                        UserFeedMode.VIDEOS -> K.string.youHaveNotPostedVideos(userNameText)
                        UserFeedMode.SAVED -> ""
                    }
                }
                false -> {
                    when (userFeedMode) {
                        UserFeedMode.POSTS -> K.string.userHaveNotPostedAnything(userNameText)
                        UserFeedMode.PHOTOS -> K.string.userHaveNotPostedPhotos(userNameText)
                        UserFeedMode.VIDEOS -> K.string.userHaveNotPostedVideos(userNameText)
                        UserFeedMode.SAVED -> ""
                    }
                }
            }

            // Bolds characters 0 to the name's length, or 0 to 0 when the name is null. The range
            // matches the name only when the message text starts with it.
            emptyCell.emptyMessage = emptyTextMessage.highlight(context,
                    R.color.textMain,
                    R.font.helvetica_neue,
                    Typeface.BOLD,
                    0,
                    userNameText?.length?:0)
            cells.add(emptyCell)
        }
    }

    /**
     * Shows the loader, then looks the profile up by both id and username. On success the
     * response's "user" object replaces userModel.
     */
    fun getUserProfile(){
        view?.showLoader()

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                (json as? JsonObject)?.apply {
                    view?.hideLoader()
                    // This local val shadows the userModel property; the property only changes
                    // inside handleUser.
                    val userModel = JsonUtils.GSON.fromJson(this["user"].asJsonObject, UserModel::class.java)
                    // handleUser has to run before getUserProperties, because that call reads
                    // this.userModel for both its id and website. refreshFeed comes last, so the
                    // feed loads for the new user.
                    handleUser(userModel)
                    getUserProperties()
                    view?.refreshFeed()
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                // 127: the requested profile is not available
                if (code != 127) {
                    view?.showError(error.localizedMessage)
                } else {
                    view?.showUserProfileIsNotExist(error.localizedMessage)
                }
            }
        }
        FeedRepository.getUserFeedHeaderProfile(userModel?.id, userModel?.username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Returns early when there is no user id; this is also what protects the !! in the request
     * below.
     */
    fun getUserProperties(){
        userModel?.id?: return

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Builds the property rows in a fixed order: posts, views, place, then website.
                // Each row appears only if its field is present and has the expected JSON shape.
                // Any other response type is ignored and the view is not updated.
                if (json is JsonObject) {
                    val properties = ArrayList<UserProperties>()
                    if (json.has("postCount")) {
                        //Posts
                        val postCount: JsonElement = json.get("postCount")
                        if (postCount.isJsonPrimitive) {
                            val count = json.get("postCount").asInt
                            val item = UserProperties()
                            // The row text is the formatted count followed by a word chosen by
                            // postsLingvo for that count.
                            item.text = "${count.bigNumberFormat()} ${count.postsLingvo()}"
                            // Each row carries its icon as an inline encoded image string rather
                            // than a resource id.
                            item.image = "iVBORw0KGgoAAAANSUhEUgAAACUAAAAlCAYAAADFniADAAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAACgSURBVHgB7dJBDYAwDIXhJ6USkIYEHCABKUhAwiQgAUqAAyFZ1iVdd3h/8o5NvkMBxooT3ao7dDM6SHQJN+jdgsAEf1AoTDKgMNiIPCgMNqEM5vr8ohtQB3MDXT+0V8A2OCT4PrUFlp57V5AF1hRUAgsB5WAjAkE5WCjIHSaVoPAfIogggggiiCCCDHUHQo+gGpQ7yIpqArKgmoFKUU1BJ2XentLvnddFAAAAAElFTkSuQmCC"
                            properties.add(item)
                        }

                    }

                    if (json.has("postViewCount")) {
                        //Views
                        val viewCount: JsonElement = json.get("postViewCount")
                        if (viewCount.isJsonPrimitive) {
                            val count = json.get("postViewCount").asInt
                            val item = UserProperties()
                            // Same pattern as the posts row, with the wording chosen by
                            // viewsLingvo.
                            item.text = "${count.bigNumberFormat()} ${count.viewsLingvo()}"
                            item.image = "iVBORw0KGgoAAAANSUhEUgAAACwAAAAeCAYAAABXNvynAAAACXBIWXMAAAsTAAALEwEAmpwYAAAFGmlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4gPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDggNzkuMTY0MDM2LCAyMDE5LzA4LzEzLTAxOjA2OjU3ICAgICAgICAiPiA8cmRmOlJERiB4bWxuczpyZGY9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkvMDIvMjItcmRmLXN5bnRheC1ucyMiPiA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIgeG1sbnM6cGhvdG9zaG9wPSJodHRwOi8vbnMuYWRvYmUuY29tL3Bob3Rvc2hvcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RFdnQ9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZUV2ZW50IyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgMjEuMSAoTWFjaW50b3NoKSIgeG1wOkNyZWF0ZURhdGU9IjIwMjAtMDQtMzBUMTY6MTU6NTgrMDM6MDAiIHhtcDpNb2RpZnlEYXRlPSIyMDIwLTA0LTMwVDE2OjE2OjM2KzAzOjAwIiB4bXA6TWV0YWRhdGFEYXRlPSIyMDIwLTA0LTMwVDE2OjE2OjM2KzAzOjAwIiBkYzpmb3JtYXQ9ImltYWdlL3BuZyIgcGhvdG9zaG9wOkNvbG9yTW9kZT0iMyIgcGhvdG9zaG9wOklDQ1Byb2ZpbGU9InNSR0IgSUVDNjE5NjYtMi4xIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjllYWIwODQ1LTBiNjYtNDgxYi04NjY4LTY3NWVhODMwNTBkOCIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo5ZWFiMDg0NS0wYjY2LTQ4MWItODY2OC02NzVlYTgzMDUwZDgiIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo5ZWFiMDg0NS0wYjY2LTQ4MWItODY2OC02NzVlYTgzMDUwZDgiPiA8eG1wTU06SGlzdG9yeT4gPHJkZjpTZXE+IDxyZGY6bGkgc3RFdnQ6YWN0aW9uPSJjcmVhdGVkIiBzdEV2dDppbnN0YW5jZUlEPSJ4bXAuaWlkOjllYWIwODQ1LTBiNjYtNDgxYi04NjY4LTY3NWVhODMwNTBkOCIgc3RFdnQ6d2hlbj0iMjAyMC0wNC0zMFQxNjoxNTo1OCswMzowMCIgc3RFdnQ6c29mdHdhcmVBZ2VudD0iQWRvYmUgUGhvdG9zaG9wIDIxLjEgKE1hY2ludG9zaCkiLz4gPC9yZGY6U2VxPiA8L3htcE1NOkhpc3Rvcnk+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+yItyvgAAAoRJREFUWMPVmM1LVkEUxruhbRKTFtoroq8QpkJKQYhIqIvU8g8oSCnCILSVLsJEciGKEK2MpEWIIRhtC4vok6APE0xCc2WpUdjGPoSi8PWZOFdehuv1mZn7Ljrwu3BhzpmHuXPPnDNeIpHY9j9Zmnp4nucaJwb2gTgoBLtVWLAC5sEHMAeWXCZRi5vmKLQYHAMVoBTkg0xtzE+wCGbBa3APvHVSbWGt4IVyt2QSdPhf2EiroeDz4JODUJ2voDMVgg+CiQiF6syAGkaw9+8R/tO1gUFyER6Dl7JnlZBccAg0kP7doNdlha+QKzQEikLiqJ/xMhlr2FbwEBH8Dzhq8A9USarbKu5tU8E95GqUW2SYAvCLiH2NFXyEFHsqQMwJMC4HhMomD0FLwLh6co6mrQTvBL/Jv1q30ZDx4wHjn5GiY2GCb5FBjmuTDxA+NzWfGnKup5sJ3m+QN3OSJs418CtN8ksn97KiVhdcJDmUcf6srdRZA8EXNd93pJ+qPSqU1u3i2MycNGLftfccgwyRrb3/IP3KROOGYLW/HpHOu7T3LwaCl7X3TNJvGozo1ZrtHo5Z7uEdLnvYtzHLLNFP+IxoPrXkXE+iyMOzhnn4rkMe3hPVSXc6QIRa+TtgQU66++BMwLgGco6TbC1xiQx4wKKWKCS/4lXTam2QCPoXNBqIPQy+EXHHbOthtoa9Ll3zZhY3qK1vuHYcrUGfJ6TjmJCOYw3kSXtVT/p3gb6oerpXKezp1BFdnYquuS2pX4uqa76Qyjbft3PguYPQN6Dd5l6C2cNhVgLqQKUcu2rPZsk1lW8rkpP9m58HYMr20sdVsG97RXxcKrIMEb0qBc9H8F5wuqVaB8Mtsqg/lqXmAAAAAElFTkSuQmCC"
                            properties.add(item)
                        }
                    }

                    if (json.has("placeCount")) {
                        //Place
                        val placeCount: JsonElement = json.get("placeCount")
                        if (placeCount.isJsonObject) {
                            val place = json.get("placeCount").asJsonObject
                            // A place row needs both placeId and placeName as primitives; if
                            // either is missing or nested, no row is added.
                            if (place.has("placeId") && place["placeId"].isJsonPrimitive && place.has("placeName") && place["placeName"].isJsonPrimitive) {
                                val placeName = place["placeName"].asString
                                val placeId = place["placeId"].asString
                                val item = UserProperties()
                                // The text carries bold tags around the name. The Open part pairs
                                // type "place" with the placeId, so the row holds enough data to
                                // find the place.
                                item.text = "<b>$placeName</b>"
                                item.type = "place"
                                item.image = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAuCAYAAABJcBuEAAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAGnSURBVHgBxZjNcYMwFIQ3PwU4FVglUALHHNMBLsEdWDmlDKeDlKAS7FSgdEByzCmRZsCDMYZ9Dwl/M3vB6O0+IRAYuDF30LMKKoPWQU/NsTroM+irUXKi6S7IBf1N6BBUBRkkoDWuCeMh7ZoaKoogrzTuKtYwEFIlMO6ruqU5HaLIaN6quGYeF4tfIED0WD0MBHgLekZ+YqO//YMG+Tvvqn7sBbCQc2zUNlCC5+LZ4MGnd1fMTNCHoM4Jycp/xzRWGmBLDvDgcVP17jsnG3BY8LwKzqV2uBpyPMgZYDhCzuiYboBv5OEHZIDRExs0e/oaZABmegtFiII90YC7DS14NkS9Mzy4O8GAa4ipd4YFNwse4yHibwey1sVA9nEcQ2xxHkTz8nqBEwzuXhavGOeGApSKQlpVuIKmG6k8RmB3xizdR+Ji0n4Fze5+iVmoQOIzmFPdt2wyBKC7b3EJzUXdt5QJA5RQkmIW9piBwfzb0mAmdoa5RQK0X80eM/6e6fOiCFAhMU5gvkcGDLgFyb66qWD2CYvMjF0KjwUY+5w3WIihS7GVFPgHO822voTI2yIAAAAASUVORK5CYII="
                                val open = UserProperties.Open()
                                open.value = placeId
                                open.type = "place"
                                item.open = open
                                properties.add(item)
                            }

                        }
                    }

                    // The website row comes from the already loaded userModel, not from this
                    // response. TextUtils.isEmpty treats both null and "" as empty.
                    if (!TextUtils.isEmpty(userModel?.website)) {
                        val item = UserProperties()
                        item.type = "website"
                        item.text = "<b>${userModel?.website}</b>"
                        item.image = "iVBORw0KGgoAAAANSUhEUgAAACoAAAAqCAYAAADFw8lbAAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAJXSURBVHgBxVnBkdswDNxJPnm6BJSgEtTBqQOzg3MHuQ7iDqRnfk4HTipwCcwzP+Wbl0OMxRmeRgQgivLtzH4sEFyCACjRwP44BLaBfaAPHAPvE2+Bl8AjPhhf8V6YRD/ZPxWER7TuBfTT+N3RTJPdN3Cc/Owq0rrVFrGEHVBTZJoGXIz4jDpgkdfoVMDfwO+BvwL/BH5RxvCzf4E/UQGWSPLzU2a8g5zTI/QAVBOpFQYpfhw2gCqJjHCCnx6FIOgtqKTF5BbuUYgB9UVKfkcUgLCPSEnoHQUYYBdJgR3sVXtBRaFSAbWJXdoRPGynjM/4vWElGtgqc6ltaWJfjb5N6ARnL4ldLjL8+1IaaP34BQJ48GUSF3ESnNFk00Iutm8rRXooIscFQ4vQRhE6z+WrYnuEQeS84hxs29NBjtI5sT2jIJq5baDkec7pdearFWxHw+I9MsVHyBeBS+ys7QmQt7VJ5l1aSPbQ8Ni+VTxBWnxSl3CJnVmkg5zQ18S2VWy1aEWeFoKkHr9SNJcGn2Gr6sYolCN/gSKyWymScYDc1C2+xSa+hAG2Vc9BC2LnCxugp4cZuYsCbxhLyOdXC3mnViPn7IdxPKdBh/c9TzsWexSgqjODSCZhJT7h8a1dC5bv+yHwNwoQc2xrHlkiyXMRCjEIjo9GH9bve8IGuI3Oa11CqDhAf3HNRfb1WSIj3pTJomA+5vj47A0Cq4tkSEdiKXe7jCXUvYTdRWREjctYj51FRhDK0+CGJ/1RkOINdsHjZP+hcHhUe/qWxcJ4ET0eb0mbb4Q1/Af6kN64xSeHpAAAAABJRU5ErkJggg=="
                        val open = UserProperties.Open()
                        open.type = "website"
                        open.value = userModel?.website
                        item.open = open
                        properties.add(item)
                    }



                    // The list replaces any earlier properties as a whole, so repeated calls do
                    // not add duplicate rows.
                    userModel?.userProperties = properties
                    view?.setUserProperties(userModel)
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // On failure an empty list is still set and pushed, so the view always gets a
                // setUserProperties call.
                userModel?.userProperties = mutableListOf()
                view?.setUserProperties(userModel)
            }
        }
        FeedRepository.getUserProfileInfo(userModel?.id!!).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * The single place where userModel is replaced together with a view update; both prefillUser
     * and getUserProfile go through it.
     */
    fun handleUser(userModel: UserModel?) {
        this.userModel = userModel
        view?.setUserProfile(userModel)
    }

    /**
     * Reuses the chatId on the given user when one exists. Otherwise it creates a chat with the
     * presenter's userModel id, stores the returned chat_id on userModel, and navigates to it.
     */
    fun handleChat(user: UserModel?){
        if (user?.chatId != null) {
            view?.navigateToChat(user.chatId)
        } else {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    (json as? JsonObject)?.apply {
                        val chatId = this["chat_id"].asLong
                        // Caching the id means that, once the chat exists, a later call with this
                        // userModel navigates without making another request.
                        userModel?.chatId = chatId
                        view?.navigateToChat(chatId)
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.showError(error.localizedMessage)
                }
            }

            ChatRepository.createChat(arrayListOf(userModel?.id))?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
            rememberObserver(observer)
        }
    }

    fun reportUser(userModel: UserModel?) {
        // Sent and forgotten: success and error are both ignored, and the subscription is not
        // passed to rememberObserver.
        UsersRepository.reportUser(userModel?.id).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ _ -> }, { _ -> })
    }

    override fun followUser(userID: Long?) {
        super.followUser(userID)
        // The base call runs first; the flag is mirrored only when the id is the profile on
        // screen. Example: following user 7 while viewing user 7 sets isFollowing to 1.
        if (userID == userModel?.id) userModel?.isFollowing = 1
    }

    override fun unfollowUser(userID: Long?) {
        super.unfollowUser(userID)
        if (userID == userModel?.id) userModel?.isFollowing = 0
    }

    override fun blockUser(userID: Long?) {
        // Here the local flag is set before the base call, the reverse of the follow order. The
        // undo action calls unblockUser with the same id.
        if (userID == userModel?.id) userModel?.isBlocked = 1
        super.blockUser(userID)
        // The message uses the fullName of the profile on screen, whichever id was blocked.
        view?.showBottomSnackBarWithAction(K.string.youBlockedSomeone(userModel?.fullName), K.string.toUnblockGoToSettings(), K.string.undo()) {
            unblockUser(userID)
        }
    }

    override fun unblockUser(userID: Long?) {
        if (userID == userModel?.id) userModel?.isBlocked = 0
        super.unblockUser(userID)
    }

    /**
     * Hides the shown user's posts. Only on success does a snackbar appear, and its unhide action
     * calls unHideUserPosts.
     */
    fun hideUserPosts(){
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.showBottomSnackBarWithAction(K.string.youHidSomeonePosts(userModel?.fullName), null, K.string.unhide(), action = {
                    unHideUserPosts()
                })
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showError(error.localizedMessage)
            }
        }
        UsersRepository.hideUserPosts(userModel?.id)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    fun unHideUserPosts(){
        val observer = object : BaseRequestObserver() {
            // Success needs no UI change, so this callback is empty.
            override fun onRequestSuccess(json: Any) {}

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                // Errors go through the presenter's own showError rather than straight to the
                // view.
                this@UserFeedPresenter.showError(error.localizedMessage)
            }
        }
        UsersRepository.unHideUserPosts(userModel?.id)?.observeOn(AndroidSchedulers.mainThread())?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }

    override fun getScreenName(): String {
        // A fixed name the base presenter can read to identify this screen.
        return "User Feed / Profile"
    }

}
