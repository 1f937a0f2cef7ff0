/*
 * Keeps the application context in a companion once onCreate has run, so code without a Context
 * can reach it, and holds whichever BaseActivity was last passed to setCurrentActivity; reading
 * appContext before onCreate throws, since the field is lateinit.
 */
package com.veltaza.feedc.application

import android.app.Application
import android.content.Context
import android.content.Intent
import com.veltaza.feedc.base.BaseActivity

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        private lateinit var context: Context
        private var activity: BaseActivity<*>? = null

        val appContext: Context
            /**
             * JvmName names the getter appContext(), because the default getAppContext() would
             * clash with the function below.
             */
            @JvmName("appContext") get() = context

        fun getAppContext(): Context = context

        val currentActivity: BaseActivity<*>?
            get() = activity

        fun setCurrentActivity(activity: BaseActivity<*>?) {
            this.activity = activity
        }

        // Starts the launcher again in a new task, dropping the current one.
        fun restart() {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }
}
