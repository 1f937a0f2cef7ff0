/*
 * Decides at splash time how to reach the app. init reads the isOnline, configVersion and userId
 * flags from SharedPreferenceManager and picks one path. Some paths start config and user-info
 * requests without waiting and navigate at once. Others wait for an anonymous login, a user-info
 * request or a config load before calling navigateToApp. requestNewConfig is the shared
 * config-load wrapper that hides the loader and runs a success callback, and tryToLogin chains
 * user info into it. Errors from awaited requests go to showError.
 */
package com.veltaza.feedc.screens.splash

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SplashPresenter(context: Context, view: SplashView): BasePresenter<SplashView>(context, view) {

    /**
     * The path depends on the flags: offline with userId 0 takes the anonymous-login path, while
     * offline with userId 5 and configVersion 0 calls requestNewConfig(true).
     */
    fun init(){
        if (SharedPreferenceManager.isOnline) {
            if (SharedPreferenceManager.configVersion > 0) {
                // A stored config version above zero means the refreshes pass no observer, so
                // their outcome is not awaited before navigating.
                ConfigRepository.getConfig(false, null)
                ConfigRepository.requestUserInfo(null)
                // Posting defers navigation to a later main-looper message, so it runs on the main
                // thread after init returns.
                Handler(Looper.getMainLooper()).post {
                    view?.navigateToApp()
                }
            } else {
                tryToLogin()
            }
        } else {
            // A negative userId skips any login; only the config is loaded.
            if (SharedPreferenceManager.userId < 0) {
                if (SharedPreferenceManager.configVersion > 0) {
                    ConfigRepository.getConfig(false, null)
                    Handler(Looper.getMainLooper()).post {
                        view?.navigateToApp()
                    }
                } else {
                    val observer = object : BaseRequestObserver() {
                        override fun onRequestSuccess(json: Any) {
                            Handler(Looper.getMainLooper()).post {
                                view?.navigateToApp()
                            }
                        }

                        override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                            view?.showError(error.localizedMessage)
                        }
                    }
                    // With configVersion not above zero, the config load is forced and navigation
                    // waits for it to succeed.
                    ConfigRepository.getConfig(true, observer)
                }
            } else if (SharedPreferenceManager.userId == 0L) {
                // No user yet: log in anonymously, store the issued id, then load the config
                val observer = object : BaseRequestObserver() {
                    override fun onRequestSuccess(json: Any) {
                        // Navigation follows only when the response is a JsonObject holding
                        // user_id; any other response ends here without a further call.
                        if (json is JsonObject) {
                            if (json.has("user_id")) {
                                SharedPreferenceManager.userId = json.get("user_id").asLong

                                val observer = object : BaseRequestObserver() {
                                    override fun onRequestSuccess(json: Any) {
                                        Handler(Looper.getMainLooper()).post {
                                            view?.navigateToApp()
                                        }
                                    }

                                    override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                                        view?.showError(error.localizedMessage)
                                    }
                                }
                                ConfigRepository.getConfig(true, observer)
                            }
                        }
                    }

                    override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                        view?.showError(error.localizedMessage)
                    }
                }
                // Login runs on the io scheduler and delivers its callbacks on the main thread.
                AuthRepository.anonimLogin()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(observer)
                rememberObserver(observer)
            } else {
                // Any positive userId reloads the config, forced only when configVersion is zero
                // or below; version 3 gives force false.
                requestNewConfig(SharedPreferenceManager.configVersion <= 0) {
                    view?.navigateToApp()
                }
            }
        }
    }

    /**
     * Re-checks isOnline, so a call while offline starts no request.
     */
    private fun tryToLogin() {
        if (SharedPreferenceManager.isOnline) {
            val observer = object : BaseRequestObserver() {
                override fun onRequestSuccess(json: Any) {
                    view?.hideLoader()
                    // The user's language is applied before the config request, which may then be
                    // forced because of it.
                    SystemUtils.changeLanguage(context, ConfigManager.userModel?.languageCode)
                    // Force a config reload when the user's language differs from the app language
                    requestNewConfig(ConfigManager.userModel?.languageCode != SharedPreferenceManager.appLanguage) {
                        view?.navigateToApp()
                    }
                }

                override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                    view?.hideLoader()
                    view?.showError(error.localizedMessage)
                }
            }
            ConfigRepository.requestUserInfo(observer)
            rememberObserver(observer)
        }
    }

    /**
     * Both outcomes hide the loader; succesFunc may be null and runs only on success.
     */
    fun requestNewConfig(force: Boolean, succesFunc: (() -> Unit)?) {
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                succesFunc?.let { it() }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                // Errors are shown whether or not they carry a code.
                view?.showError(error.localizedMessage)
            }
        }
        ConfigRepository.getConfig(force, observer)
        rememberObserver(observer)
    }
}
