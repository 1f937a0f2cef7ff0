/*
 * Loads the users of the current list type and undoes a block or hide for one user. Requests run
 * on the io scheduler, and results are handled on the main thread. blackListType must be set
 * before either call, since it decides which repository call is made. Results and errors reach the
 * screen through the view. Each observer is passed to rememberObserver.
 */
package com.veltaza.feedc.screens.settings.black_list

import android.content.Context
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.BlockUserEvent
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.BlackListType
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.repository.UsersRepository
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class BlackListPresenter(context: Context, view: BlackListView) : BasePresenter<BlackListView>(context, view) {
    var blackListType: BlackListType? = null

    fun getList() {
        view?.showLoader()

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Only a JsonObject response hides the loader here. A response without a "users"
                // field leaves the shown list as it was.
                if (json is JsonObject) {
                    view?.hideLoader()

                    if (json.has("users")) {
                        // The TypeToken keeps the generic List<UserModel> type, so Gson builds
                        // UserModel elements.
                        val type = object : TypeToken<List<UserModel>>() {}.type
                        val users = JsonUtils.GSON.fromJson<List<UserModel>>(json["users"], type)

                        view?.setListData(users)
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        blackListType?.let {
            // Any type other than blocked or hidden yields null, so no request is subscribed.
            when (blackListType) {
                BlackListType.BLOCKED_USERS -> SettingsRepository.getBlockedUsers()
                BlackListType.HIDDEN_USERS -> SettingsRepository.getHiddenUsers()
                else -> null
            }?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
        }

        // The observer is remembered even when no request was subscribed.
        rememberObserver(observer)
    }

    fun actionForUser(userModel: UserModel?) {
        view?.showLoader()

        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()

                // The row is removed only after the server confirms, so a failed request leaves it
                // in place.
                view?.removeUser(userModel)

                // Only unblocking posts a BlockUserEvent, carrying the user id and false. Unhiding
                // posts no event.
                if (blackListType == BlackListType.BLOCKED_USERS) EventBus.getDefault().post(BlockUserEvent(userModel?.id, false))
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        blackListType?.let {
            when (blackListType) {
                BlackListType.BLOCKED_USERS -> UsersRepository.unblockUser(userModel?.id)
                BlackListType.HIDDEN_USERS -> UsersRepository.unHideUserPosts(userModel?.id)
                else -> null
            }?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribeOn(Schedulers.io())
                    ?.subscribe(observer)
        }

        rememberObserver(observer)
    }
}
