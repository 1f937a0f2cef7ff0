/*
 * SystemUtils holds app-wide helpers that mostly work through the shared App.appContext rather
 * than a caller's context. Logout and server switching clear local session state: notification
 * counters, the Facebook login, stored preferences, Realm data, push tokens, network clients and
 * the socket. The language helpers pick and apply a locale, and they map language codes to display
 * names and flag icons through two maps that use the same keys. The remaining helpers read
 * connectivity and foreground state, copy to the clipboard, vibrate and apply the theme.
 */
package com.veltaza.feedc.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.View

import androidx.annotation.FontRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat

import com.facebook.login.LoginManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.database.realm.RealmManager
import com.veltaza.feedc.extensions.showCenterToast
import com.veltaza.feedc.models.Language
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.network.PostsNetworkManager
import com.veltaza.feedc.network.SocketManager
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.repository.SettingsRepository

import com.google.firebase.messaging.FirebaseMessaging

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

object SystemUtils {

    /** Returns unique ID of the android device*/
    fun getDeviceID(): String = Settings.Secure.getString(App.appContext.contentResolver, Settings.Secure.ANDROID_ID)


    /**
     * If the font resource resolves to null, Typeface.create falls back to the default family in
     * the requested style.
     */
    fun getFontWithStyle(@FontRes fontResID: Int, style: Int = Typeface.NORMAL): Typeface? =
        Typeface.create(ResourcesCompat.getFont(App.appContext, fontResID), style)


    /**
     * Notification state is reset first. Then the Facebook, preference and Realm sessions are
     * cleared and the analytics push token is removed. The restart happens only when
     * startAppWithUnauthorized is true.
     */
    fun logout(startAppWithUnauthorized: Boolean = true) {


        NotificationManager.newMessages = 0
        NotificationManager.newNotifications = 0
        NotificationManager.removeAllNotification(App.appContext)

        LoginManager.getInstance().logOut()

        SharedPreferenceManager.logout()
        RealmManager.getInstance(App.appContext)?.logout()
        val analyticsManager = AnalyticsManager.getInstance(App.appContext)
        analyticsManager.removePushToken()

        // The Firebase token is deleted on an io thread, and both callbacks are empty, so a
        // failure is dropped silently. App.restart does not wait for this deletion to finish.
        Single.fromCallable {
            FirebaseMessaging.getInstance().deleteToken()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
        if (startAppWithUnauthorized) {
            App.restart()
        }
    }

    /**
     * Both callbacks run the same teardown, so completion is called whether the logout request
     * succeeds or fails.
     */
    fun switchServer(completion:()->Unit){
        SettingsRepository.logout(object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                SharedPreferenceManager.clearAll()
                NetworkManager.clearNetwork()
                PostsNetworkManager.clearNetwork()
                SocketManager.disconnect()
                completion()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                SharedPreferenceManager.clearAll()
                NetworkManager.clearNetwork()
                PostsNetworkManager.clearNetwork()
                SocketManager.disconnect()
                completion()
            }

        })

    }


    fun isAppInForeground():Boolean{
        val am = App.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val l = am.runningAppProcesses
        // A null process list gives false, and only a process named exactly "com.veltaza.feedc"
        // counts.
        return l?.any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == "com.veltaza.feedc"
        }?:false
    }


    /**
     * Returns true on an unmetered network. On a metered one it returns ConfigManager.autoPlay;
     * for example, metered with autoPlay false gives false.
     */
    fun isAutoPlayWhileLTE() = !isLTEActive() || (isLTEActive() && ConfigManager.autoPlay)


    /**
     * This checks whether the active network is metered, so a metered Wi-Fi network also counts as
     * LTE here.
     */
    fun isLTEActive():Boolean {
        val connectivityManager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.isActiveNetworkMetered
    }

    fun isAppInstalled(context: Context, packageName:String): Boolean {
        val pm: PackageManager = context.packageManager
        return try {
            // getPackageInfo throws NameNotFoundException for a missing package, and that
            // exception becomes the false result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The language is chosen in this order: the explicit code, then the device language if
     * languageMap knows it, then K.string.kLanguageParameter(). For example, a null code on a
     * French device gives Locale("fr", current country), while a Japanese device gets the
     * fallback. The country is read from the default locale before it is replaced, so a later call
     * keeps the previous call's country.
     */
    fun changeLanguage(context: Context, languageCode: String?): ContextWrapper {
        val systemResources = context.resources
        val configuration = systemResources.configuration

        val systemLanguage = getSystemLanguageCode()
        var country: String = Locale.getDefault().country
        val language: String
        // Georgian always gets the GE country, whatever the current default country is.
        if (languageCode == "ka") {
            country = "GE"
        }
        language = when {
            languageCode != null -> languageCode
            languageMap.containsKey(systemLanguage ) -> systemLanguage
            else -> K.string.kLanguageParameter()
        }
        val locale = Locale(language, country)
        SharedPreferenceManager.appLanguage = language
        // Locale.setDefault changes the default for the whole process, not only for this context.
        Locale.setDefault(locale)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale)
        } else {
            configuration.locale = locale
        }
        // updateConfiguration changes the passed context's resources in place. The returned
        // wrapper just wraps that same context.
        systemResources.updateConfiguration(configuration, systemResources.displayMetrics)
        return ContextWrapper(context)
    }

    fun getSystemLanguageCode(): String {
        var locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Resources.getSystem reflects the device setting, not the app override applied by
            // changeLanguage. On N and later, the first locale in the list wins.
            Resources.getSystem().configuration.locales[0]
        } else {
            Resources.getSystem().configuration.locale
        }
        return locale.language
    }

    /**
     * mapOf keeps insertion order, so this order is the order getLanguageList returns. The names
     * are resolved once, when the object is first initialized.
     */
    private val languageMap = mapOf(
        "en" to K.string.languageEnglish(),
        "ka" to K.string.languageGeorgian(),
        "ru" to K.string.languageRussian(),
        "de" to K.string.languageGerman(),
        "es" to K.string.languageSpanish(),
        "uk" to K.string.languageUkraine(),
        "pt" to K.string.languagePortuguese(),
        "fr" to K.string.languageFrench(),
        "tr" to K.string.languageTurkish(),
        "it" to K.string.languageItalian(),
        "el" to K.string.languageGreek()
    )

    /**
     * This map must keep the same keys as languageMap, or getLanguageIconResId returns 0 for the
     * missing code.
     */
    private val languageIcons = mapOf(
        "en" to R.drawable.ic_usa,
        "ka" to R.drawable.ic_georgia,
        "ru" to R.drawable.ic_russia,
        "de" to R.drawable.ic_germany,
        "es" to R.drawable.ic_spain,
        "uk" to R.drawable.ic_ukraine,
        "pt" to R.drawable.ic_portugal,
        "fr" to R.drawable.ic_france,
        "tr" to R.drawable.ic_turkey,
        "it" to R.drawable.ic_italy,
        "el" to R.drawable.ic_greece
    )

    fun getLanguageList(): List<Language> {
        return languageMap.map {
            Language().apply {
                code = it.key
                name = it.value
            }
        }
    }

    fun getLanguageIconResId(code: String?): Int {
        // A null or unknown code gives 0, which is not a valid drawable id.
        return languageIcons[code] ?: 0
    }

    fun getLanguageNameByCode(langCode: String?): String{
       // A null or unknown code falls back to the English name.
       return if(languageMap.containsKey(langCode)) languageMap[langCode] ?: K.string.languageEnglish() else K.string.languageEnglish()
    }


    fun copyText(context: Context?, text: CharSequence?) {
        val clipboard: ClipboardManager? =
            context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // The same text serves as both the clip label and its content.
        val clip = ClipData.newPlainText(text, text)
        clipboard?.setPrimaryClip(clip)
    }

    fun copyLink(activity: Activity?, shareURL: String?){
        // A null activity makes copyText do nothing, and no toast is shown.
        copyText(context= activity, text= shareURL)
        activity?.let{
            it.showCenterToast(K.string.shareLinkCopied(), R.drawable.ic_copy)
        }
    }

    /**
     * The counter is local to each call and is captured by the listener, so every attached view
     * counts on its own. The first tap schedules a reset 10 seconds later. For example, ten taps
     * within 8 seconds open the dialog on the tenth, an eleventh tap before the reset opens it
     * again, and after the reset counting restarts from zero.
     */
    fun attachServerChangeModeView(activity: BaseActivity<*>?, view: View?) {
        var clickCount = 0
        val handler = Handler(Looper.getMainLooper())

        view?.setOnClickListener() {
            if (clickCount == 0) {
                handler.postDelayed({
                    clickCount = 0
                }, 10000)
            }
            clickCount++

            if (clickCount >= 10) {

                DialogsManager.showServerModeDialog(activity)

            }
        }
    }

    fun vibrateHapticFeedback() {
        // A 25 ms pulse serves as the short haptic tick.
        vibrate(25)
    }

    fun vibrate(ms: Long) {

        val context = App.appContext
        val v = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)
        // From API 26 a one-shot effect at the default amplitude is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            //deprecated in API 26
            v?.vibrate(ms)
        }

    }

    /**
     * Only DARK and LIGHT change the night mode; any other theme value leaves the current default
     * mode unchanged.
     */
    fun applyAppTheme(){
        when(ConfigManager.theme){
            Theme.DARK -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES) }
            Theme.LIGHT -> { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) }
            else -> {}

        }
    }


}
