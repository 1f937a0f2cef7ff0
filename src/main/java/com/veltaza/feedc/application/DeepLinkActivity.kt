/*
 * Turns an incoming link into a request to open WebViewActivity. For a recognised link, its last
 * two path segments supply the open type and id, which are passed along as extras, and this
 * activity then closes.
 */
package com.veltaza.feedc.application

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.startActivityWithoutBackStack
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.screens.webview.WebViewActivity
import java.util.Locale

class DeepLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for this window to use it.
        setTheme(R.style.SplashTheme)
        super.onCreate(savedInstanceState)

        val intent = Intent(this, WebViewActivity::class.java)
        val bundle = Bundle()

        var type = PushOpenType.ANY
        var id: String? = null
        if (NetworkManager.isFeedcDeepLink(this.intent?.dataString)) {
            // The link path ends with .../<type>/<id>, optionally followed by a query
            val url = this.intent?.dataString?.split('/')
            id = url?.last()?.substringBefore('?')
            // The second-to-last segment is upper-cased with Locale.ROOT, so the result does not
            // depend on the device locale. It must name a PushOpenType constant, or valueOf
            // throws. For example, ".../abc/42?x=1" gives id "42" and type ABC.
            type = PushOpenType.valueOf(url?.get(url.size - 2)?.uppercase(Locale.ROOT)!!)
        }

        // For an unrecognised link, id stays null and type stays ANY.
        bundle.putString("value_id", id)
        bundle.putSerializable("open", type)

        intent.putExtras(bundle)
        startActivityWithoutBackStack(intent)
        finish()
    }
}
