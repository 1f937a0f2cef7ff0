/*
 * Drives the settings screen: logging out, showing and clearing the on-disk cache size, fetching
 * chat IDs for the help center and for feedback, and sending a problem report. The cache and
 * chat-ID operations run as RxJava chains that work on the io scheduler and deliver to the main
 * thread, and each resulting disposable is passed to rememberObserver. The chat-ID requests show
 * the loader first and then hide it from the observer before asking the view to open the chat.
 * clearCache calls initCacheSize when it finishes, so the size shown on screen is recomputed after
 * deletion.
 */
package com.veltaza.feedc.screens.settings

import android.content.Context

import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.repository.SettingsRepository
import com.veltaza.feedc.utils.FileUtils
import com.google.gson.JsonObject

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SettingsPresenter(context: Context, view: SettingsView) : BasePresenter<SettingsView>(context, view) {

    /**
     * Shows the loader and passes null to SettingsRepository.logout; this method neither hides the
     * loader nor observes a result.
     */
    fun logout() {
        view?.showLoader()

        SettingsRepository.logout(null)
    }

    fun initCacheSize() {
        // The size is measured off the main thread and formatted on the main thread; the empty
        // error consumer swallows failures, so the previously shown size stays unchanged.
        val d = Single.fromCallable { FileUtils.getCacheSize(context) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { view?.setCacheSize(FileUtils.toReadableFilesSizeFormat(it)) },
                        { }
                )

        rememberObserver(d)
    }

    fun clearCache() {
        // concat clears cacheDir first and externalCacheDir only after that finishes, emitting
        // once per directory, so initCacheSize runs twice on success; if the first clear fails,
        // the error is swallowed and the second never runs.
        val d = Single.concat(
                Single.fromCallable { FileUtils.clearTempFiles(context, context.cacheDir) },
                Single.fromCallable { FileUtils.clearTempFiles(context, context.externalCacheDir) }
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { initCacheSize() },
                        { }
                )
        rememberObserver(d)

    }

    fun getHelpCenterChatID() {
        view?.showLoader()

        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // Only a JsonObject body hides the loader; a body without chat_id hides it but
                // opens no chat.
                if (json is JsonObject) {
                    view?.hideLoader()

                    if (json.has("chat_id")) {
                        view?.let { it.navigateToChat(json.get("chat_id").asLong) }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        val d = SettingsRepository.getHelpCenterChatID()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(o)

        rememberObserver(d)
    }

    /**
     * Same flow as getHelpCenterChatID, but against the feedback chat endpoint.
     */
    fun getFeedbackChatID() {
        view?.showLoader()

        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                if (json is JsonObject) {
                    view?.hideLoader()

                    if (json.has("chat_id")) {
                        view?.let { it.navigateToChat(json.get("chat_id").asLong) }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }

        val d = SettingsRepository.getFeedbackChatID()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(o)

        rememberObserver(d)
    }

    fun reportProblem(reason: String, text: String?) {
        // The result is discarded and the disposable is not passed to rememberObserver, unlike the
        // other requests here.
        SettingsRepository.reportProblem(reason, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {},
                        {}
                )
    }
}
