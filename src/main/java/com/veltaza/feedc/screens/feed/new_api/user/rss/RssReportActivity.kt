/*
 * Shows a fixed screen about a profile passed in the "user" parcelable extra, with claim, report,
 * cancel and back actions. Claim and report both open the same email navigation, while cancel and
 * back just finish the activity. The description text embeds the user's full name and highlights
 * it.
 */
package com.veltaza.feedc.screens.feed.new_api.user.rss

import android.os.Bundle
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.highlightPart
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.utils.view.BackButton

class RssReportActivity : BaseActivity<BasePresenter<*>>() {

    /**
     * Null when the launching intent has no USER extra; the description then gets a null name and
     * highlights an empty string.
     */
    private var userModel: UserModel? = null

    override fun getLayoutResource(): Int {
        return R.layout.screen_rss_report
    }

    override fun initTextFieldsRemote() {
        findViewById<TextView>(R.id.header_title)?.text = K.string.rssFeed()
        findViewById<TextView>(R.id.report_description)?.text = K.string.rssProfileDescription(userModel?.fullName).highlightPart(this, userModel?.fullName?.toString() ?: "", R.color.textMain, R.font.helvetica_neue, 1)
        findViewById<TextView>(R.id.claim_button)?.text = K.string.claimThisAccount()
        findViewById<TextView>(R.id.report_button)?.text = K.string.reportTheAccount()
        findViewById<TextView>(R.id.cancel_button)?.text = K.string.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so the user is already set if the base class fills texts
        // during its own creation.
        userModel = intent?.getParcelableExtra(USER)
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.cancel_button)?.setOnClickListener {
            finish()
        }

        findViewById<BackButton>(R.id.back)?.setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.claim_button)?.setOnClickListener {
            NavigationManager.getInstance(this).navigateToFeedcEmail()
        }

        findViewById<TextView>(R.id.report_button)?.setOnClickListener {
            NavigationManager.getInstance(this).navigateToFeedcEmail()
        }
    }

    companion object {
        /**
         * Intent extra key for the UserModel this screen describes.
         */
        const val USER = "user"
    }
}
