/*
 * Holds a screen's context and view for presenters, passing loader and error display on to the
 * view and collecting the RxJava disposables of the requests it starts so onClear can dispose them
 * together. Facebook login goes through AuthRepository; on success it fetches a new config through
 * requestNewConfig and only then navigates to the main screen or to sign-up. After onDestroy sets
 * view to null, every view call here goes through a safe call and does nothing.
 */
package com.veltaza.feedc.base

import android.content.Context
import android.content.Intent
import com.facebook.CallbackManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NewAnalyticsManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.ConfigRepository
import com.google.gson.JsonObject
import io.reactivex.disposables.Disposable

abstract class BasePresenter<P : BaseView> (var context: Context, var view: P?){

    @JvmName("getViewOrNull") fun getView() = view

    /**
     * Disposables of requests started by this presenter, kept in the order they were added;
     * onClear disposes them in that order.
     */
    private val mObserverList = ArrayList<Disposable>()

    fun rememberObserver(observer: Disposable) {
        mObserverList.add(observer)
    }

    open fun onClear() {
        for (disposable in mObserverList) {
            disposable.dispose()
        }
    }

    open fun onDestroy() {
        view = null
    }

    open fun receiveBroadcast(intent: Intent) {}//обрабатываем полученные intent(s)

    open fun onStart() {} //обрабатываем изменения при переходе в режим runtime
    open fun onStop() {}

    open fun onResume() {} //обрабатываем изменения при возвращении на экран
    open fun onPause() {}

    open fun showLoader() {
        view?.showLoader()
    }

    open fun hideLoader() {
        view?.hideLoader()
    }

    open fun showError(message: String?) {
        view?.showError(message)
    }

    open fun loginWithFacebook(activity: BaseActivity<*>, callbackManager: CallbackManager) {
        view?.showLoader()
        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                // The result can arrive after onClear has disposed this observer, and returning
                // early then keeps it from touching the view or navigating.
                if (isDisposed) return
                if (json is JsonObject) {
                    // An is_register value of 0 leads to the main screen, and any other value
                    // leads to sign-up; a result that is not a JsonObject is ignored.
                    val isRegister = json["is_register"].asInt
                    if (isRegister == 0) {
                        //Authorized
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent("Successful Sign in", "Welcome Screen", hashMapOf(Pair("Method", "Facebook")))
                        NewAnalyticsManager.sendLoginEvent()
                        // The loader is hidden only inside this callback, so it stays visible
                        // through both the login and config requests.
                        requestNewConfig {
                            view?.hideLoader()
                            NavigationManager.getInstance(activity).navigateToMainScreen()
                        }
                    } else {
                        //Need registration
                        AnalyticsManager.getInstance(context)?.sendGeneralEvent("Registered", "Welcome Screen", hashMapOf(Pair("How", "With Facebook")))
                        NewAnalyticsManager.sendSignUpEvent(ConfigManager.userModel, NewAnalyticsManager.SignupType.FACEBOOK)
                        requestNewConfig {
                            view?.hideLoader()
                            NavigationManager.getInstance(activity).navigateToSignUp(true)
                        }
                    }
                }
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                if (isDisposed) return
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        AuthRepository.loginWithFacebook(activity, callbackManager, o)
        // The observer is registered after the request starts, so onClear can still dispose it
        // while the request is pending.
        rememberObserver(o)
    }

    /**
     * Calls ConfigRepository.getConfig with true and runs succesFunc on success; on failure it
     * hides the loader and shows the message, and on success hiding the loader is left to
     * succesFunc.
     */
    open fun requestNewConfig(succesFunc: (() -> Unit)?) {
        view?.showLoader()
        val o = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                succesFunc?.invoke()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showError(error.localizedMessage)
            }
        }
        ConfigRepository.getConfig(true, o)
        rememberObserver(o)
    }
}
