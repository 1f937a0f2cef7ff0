/*
 * Builds a vertical panel from the view_unauthorized layout as soon as the view is constructed,
 * then lets the caller fill it in with one call to initView: the texts, an optional picture and
 * two click callbacks. initView only looks children up by id, so the layout has to be inflated
 * first. Any id the layout lacks is skipped by the safe calls instead of failing. The two button
 * labels come from the K string lookups, not from the caller.
 */
package com.veltaza.feedc.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible

/**
 * Shown in place of content a guest may not see: a picture, a title, an optional subtitle and the
 * two ways in, connecting a Facebook account or signing in.
 */
class UnauthorizedView : LinearLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * Both constructors call this, so the children exist whether the view is made in code or from
     * XML. Passing this with attachToRoot true puts the layout's content under the LinearLayout
     * itself.
     */
    private fun init() {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_unauthorized, this, true)
    }

    /**
     * A null subtitle or an imageResId of 0 hides that part.
     */
    fun initView(
        context: Context?,
        title: String?,
        subtitle: String? = null,
        imageResId: Int = 0,
        onConnectAccountClick: (() -> Unit)? = null,
        onLoginClick: (() -> Unit)? = null
    ) {
        findViewById<TextView>(R.id.unauthorized_title)?.text = title
        val subtitleView = findViewById<TextView>(R.id.unauthorized_subtitle)
        // An empty subtitle is hidden just like a null one, since isNullOrEmpty covers both.
        if (subtitle.isNullOrEmpty()) {
            subtitleView?.gone()
        } else {
            subtitleView?.visible()
            subtitleView?.text = subtitle
        }
        val imageView = findViewById<ImageView>(R.id.unauthorized_image)
        if (imageResId == 0) {
            imageView?.gone()
        } else {
            imageView?.visible()
            imageView?.setImageResource(imageResId)
        }
        findViewById<TextView>(R.id.unauthorized_facebook_text)?.text = K.string.continueWithFacebook()
        findViewById<TextView>(R.id.unauthorized_login)?.text = K.string.signIn()
        // The listeners are replaced on every call. A null callback still leaves a listener in
        // place that does nothing, so the tap is taken but has no effect.
        findViewById<LinearLayout>(R.id.unauthorized_facebook)?.setOnClickListener { onConnectAccountClick?.invoke() }
        findViewById<TextView>(R.id.unauthorized_login)?.setOnClickListener { onLoginClick?.invoke() }
    }
}
