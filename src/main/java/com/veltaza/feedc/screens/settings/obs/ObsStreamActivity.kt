/*
 * Screen that shows an OBS stream's title, URL and key, and lets the user save a new title. On
 * creation it builds its presenter and at once asks it to create a new stream. The presenter then
 * calls prefillFields with the server's values, and the save button sends the edited title back
 * through the presenter. Tapping the URL or key copies its text, and showLoader and hideLoader
 * wrap the base loader with the save button's own progress state.
 */
package com.veltaza.feedc.screens.settings.obs

import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.ui.EmojiFilter
import com.veltaza.feedc.utils.view.BackButton
import com.veltaza.feedc.utils.view.ProgressableButtonView

class ObsStreamActivity : BaseActivity<ObsStreamPresenter>(), ObsStreamView {

    override fun initTextFieldsRemote() {
        findViewById<TextView>(R.id.toolbar_title)?.text = K.string.obsStream()
        findViewById<TextView>(R.id.stream_title_label)?.text = K.string.obsStreamTitle()
        findViewById<EditText>(R.id.stream_title)?.hint = K.string.addTitle()
        // Emoji are dropped by EmojiFilter and input is capped at 100 characters; assigning the
        // array replaces any filters set in the layout.
        findViewById<EditText>(R.id.stream_title)?.filters = arrayOf(
                EmojiFilter(),
                InputFilter.LengthFilter(100)
        )
        findViewById<TextView>(R.id.stream_url_label)?.text = K.string.obsStreamUrl()
        findViewById<TextView>(R.id.stream_key_label)?.text = K.string.obsStreamSecret()

        findViewById<ProgressableButtonView>(R.id.save)?.setText(K.string.save())
        findViewById<ProgressableButtonView>(R.id.save)?.setClickEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is assigned before createNewStream and the click listeners run, since each
        // reaches it through presenter?, where null does nothing.
        presenter = ObsStreamPresenter(this, this)
        findViewById<BackButton>(R.id.back)?.setOnClickListener { onBackPressed() }
        presenter?.createNewStream()
        findViewById<ProgressableButtonView>(R.id.save)?.setOnClickListener {
            // The title is read at click time; a missing field gives null, which updateTitle
            // receives as is.
            presenter?.updateTitle(findViewById<EditText>(R.id.stream_title)?.text?.toString())
        }
        // Copies whatever text the label shows at tap time, so it depends on prefillFields having
        // filled it.
        findViewById<TextView>(R.id.stream_url)?.setOnClickListener {
            SystemUtils.copyLink(this, findViewById<TextView>(R.id.stream_url)?.text?.toString())
        }
        findViewById<TextView>(R.id.stream_key)?.setOnClickListener {
            SystemUtils.copyLink(this, findViewById<TextView>(R.id.stream_key)?.text?.toString())
        }
    }

    override fun showUpdatedSuccess() {
        Toast.makeText(this, K.string.obsStreamUpdated(), Toast.LENGTH_LONG).show()
    }

    override fun prefillFields(streamTitle: String, streamUrl: String, streamKey: String) {
        findViewById<EditText>(R.id.stream_title)?.setText(streamTitle)
        findViewById<TextView>(R.id.stream_url)?.text = streamUrl
        findViewById<TextView>(R.id.stream_key)?.text = streamKey
    }

    override fun showLoader() {
        // The button spinner starts before the base loader and, in hideLoader, stops after it, so
        // the two run in mirror order.
        findViewById<ProgressableButtonView>(R.id.save)?.showLoader()
        super.showLoader()
    }

    override fun hideLoader() {
        super.hideLoader()
        findViewById<ProgressableButtonView>(R.id.save)?.hideLoader()
    }

    override fun getLayoutResource(): Int = R.layout.screen_obs_stream

}
