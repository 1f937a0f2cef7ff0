/*
 * Shows a single-choice list of reasons for deleting an account, reporting a problem or reporting
 * a post, then hands the chosen reason and optional free text back to the caller as an activity
 * result. onCreate reads the screen type, target id and follow-up alert text from the launching
 * intent, then initReasons builds one clickable row per reason. onClick keeps exactly one row
 * checked and updates reason, and a text watcher mirrors the custom field into text. The next
 * button checks the input, may show a thank-you alert, and ends in sendResult, which packs the
 * extras and finishes.
 */
package com.veltaza.feedc.screens.reporting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.enums.ReportScreenType
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.view.BackButton
import com.veltaza.feedc.utils.view.ProgressableButtonView

class ReportingActivity : BaseActivity<BasePresenter<*>>(), BaseView, View.OnClickListener {
    /**
     * Null when the intent has no ReportScreenType; initTextFieldsRemote then closes the screen
     * and initReasons builds no rows.
     */
    private var screenType: ReportScreenType? = null
    private var valueID: String? = null
    private var alertText: String? = null

    /**
     * Holds the label text of the selected row, so checks for the "other" choice compare against
     * the localized K.string.other() string.
     */
    var reason = ""
    var text = ""

    /**
     * The custom reason field starts visible for every type; only DELETE_ACCOUNT hides it here,
     * and onClick shows it again once "other" is picked.
     */
    override fun initTextFieldsRemote() {
        findViewById<EditText?>(R.id.custom_reason)?.visible()
        when (screenType) {
            ReportScreenType.DELETE_ACCOUNT -> {
                findViewById<EditText?>(R.id.custom_reason)?.gone()
                findViewById<TextView?>(R.id.toolbar_title)?.text = K.string.deleteAccount()
                findViewById<TextView?>(R.id.delete_account_title)?.text =
                        K.string.whyAreYouLeavingUs()
                findViewById<EditText?>(R.id.custom_reason)?.hint =
                        K.string.sendFeedbackToImprove()
                findViewById<ProgressableButtonView?>(R.id.next)?.setText(K.string.next())
                findViewById<TextView?>(R.id.cancel)?.text = K.string.cancel()
            }
            ReportScreenType.REPORT_PROBLEM -> {
                findViewById<TextView?>(R.id.toolbar_title)?.text = K.string.reportProblem()
                findViewById<TextView?>(R.id.delete_account_title)?.text = K.string.chooseReason()
                findViewById<EditText?>(R.id.custom_reason)?.hint =
                        K.string.tellUsAboutProblem()
                findViewById<ProgressableButtonView>(R.id.next)?.setText(K.string.send())
                findViewById<TextView?>(R.id.cancel)?.text = K.string.cancel()
            }
            ReportScreenType.REPORT_POST -> {
                findViewById<TextView?>(R.id.toolbar_title)?.text = K.string.reportPost()
                findViewById<TextView?>(R.id.delete_account_title)?.text = K.string.chooseReason()
                findViewById<EditText?>(R.id.custom_reason)?.hint =
                        K.string.tellUsAboutProblem()
                findViewById<ProgressableButtonView>(R.id.next)?.setText(K.string.send())
                findViewById<TextView?>(R.id.cancel)?.text = K.string.cancel()
            }
            else -> {
                // A missing or unknown screen type leaves nothing to show, so the screen closes.
                onBackPressed()
            }
        }
    }

    override fun getLayoutResource() = R.layout.screen_delete_account_reason

    override fun onCreate(savedInstanceState: Bundle?) {
        screenType = intent?.getSerializableExtra(SCREEN_TYPE_EXTRA) as? ReportScreenType
        valueID = intent?.getStringExtra(VALUE_ID)
        alertText = intent?.getStringExtra(ALERT_AFTER_TEXT)
        // Extras are read before super.onCreate so screenType is already set for any base-class
        // setup that runs during it.
        super.onCreate(savedInstanceState)

        initReasons()

        findViewById<ProgressableButtonView>(R.id.next)?.setClickEnabled(true)

        findViewById<BackButton>(R.id.back)?.setOnClickListener { onBackPressed() }
        findViewById<TextView?>(R.id.cancel)?.setOnClickListener { onBackPressed() }
        findViewById<ProgressableButtonView?>(R.id.next)?.setOnClickListener {
            // Choosing "other" needs typed text: the field gets a highlighted border and nothing
            // is sent. The text watcher restores the plain border on the next edit.
            if (reason == K.string.other() && text.isEmpty()) {
                findViewById<EditText>(R.id.custom_reason)?.setBackgroundResource(R.drawable.round_corners_10_controls_background_with_border_primary)
                return@setOnClickListener
            }
            // When a target id was passed, a thank-you alert comes first. The result is sent from
            // the alert's OK action or by the delayed dismissal, whichever happens.
            if (valueID != null) {
                val alert = DialogsManager.createAlert(
                    this@ReportingActivity,
                    K.string.thankYou(),
                    K.string.postReportedSuccessful(),
                    K.string.ok(),
                    null,
                    {
                        sendResult()
                    }
                )
                // Close the confirmation by itself after a short delay and return the result
                alert?.setOnShowListener {
                    // After 1500 ms the alert is dismissed and the result sent, but only if the
                    // alert is still showing.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (alert?.isShowing == true) {
                            alert.dismiss()
                            sendResult()
                        }
                    }, 1500)
                }
                alert?.show()
            } else {
                sendResult()
            }
        }

        findViewById<EditText>(R.id.custom_reason)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<EditText>(R.id.custom_reason)?.setBackgroundResource(R.drawable.round_corners_10_controls_background)
                // A null Editable is stored as an empty string, so the "other" check sees empty
                // text.
                text = s?.toString() ?: ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Reason and text are always put, even when empty, and VALUE_ID is put even when valueID is
     * null. The activity finishes with RESULT_OK in every case.
     */
    fun sendResult() {
        val data = Intent()
        data.putExtra(REASON_EXTRA, reason)
        data.putExtra(TEXT_EXTRA, text)
        // Alert text is forwarded only when non-empty, so a caller can check for the key's
        // presence to decide whether to show a follow-up message.
        if (alertText != null && (alertText?.length ?: 0) > 0) {
            data.putExtra(ALERT_AFTER_TEXT, alertText)
        }
        data.putExtra(VALUE_ID, valueID)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Old rows are removed first, so repeated calls do not duplicate the list.
     */
    private fun initReasons() {
        findViewById<LinearLayout?>(R.id.reasons)?.removeAllViews()

        val reasons: ArrayList<String> = when (screenType) {
            ReportScreenType.DELETE_ACCOUNT -> arrayListOf(
                K.string.dontUnderstandHowUseFeedc(),
                K.string.dontFindItUseful(),
                K.string.havePrivacySafetyIssues(),
                K.string.other()
            )
            ReportScreenType.REPORT_POST -> arrayListOf(
                K.string.ads(),
                K.string.inappropriate(),
                K.string.fakeUserTopic(),
                K.string.other(),
            )
            ReportScreenType.REPORT_PROBLEM -> arrayListOf(
                K.string.appRelatedIssues(),
                K.string.contentRelatedIssues(),
                K.string.other()
            )
            else -> arrayListOf()
        }
        // The first reason is preselected to match the checkbox checked at index 0 below. For
        // DELETE_ACCOUNT, reason starts as dontUnderstandHowUseFeedc(); an empty list gives "".
        reason = reasons.firstOrNull() ?: ""

        reasons.forEach { value ->
            val wrapView = findViewById<LinearLayout?>(R.id.reasons) ?: return@forEach
            val view = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPaddingRelative(0, resources.dp2px(8f), 0, resources.dp2px(8f))

                // Row taps, not checkbox taps, drive selection through onClick.
                setOnClickListener(this@ReportingActivity)

                addView(CheckBox(this.context).apply {
                    layoutParams =
                        LinearLayout.LayoutParams(resources.dp2px(16f), resources.dp2px(16f))
                    // The checkbox is disabled and has no button drawable, so it only shows the
                    // state set by onClick through its check_box background.
                    isEnabled = false
                    buttonDrawable = null
                    setBackgroundResource(R.drawable.check_box)

                    // indexOf returns the first match, so if two labels were equal only the
                    // earlier row would start checked.
                    isChecked = reasons.indexOf(value) == 0
                })
                addView(TextView(this.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = resources.dp2px(8f)
                    }
                    text = value
                    setTextColor(resources.getColor(R.color.textMain))
                    textSize = 15f
                    typeface =
                        SystemUtils.getFontWithStyle(R.font.helvetica_neue)
                })
            }
            wrapView.addView(view)
        }
    }

    /**
     * A reason row is recognised by being a LinearLayout with two children, the checkbox at index
     * 0 and the label at index 1, as built by initReasons.
     */
    override fun onClick(v: View?) {
        if (v is LinearLayout) {
            if (v.childCount == 2) {
                (v.getChildAt(0) as? CheckBox)?.isChecked = true
                reason = (v.getChildAt(1) as? TextView)?.text?.toString() ?: ""

                // Only DELETE_ACCOUNT toggles the custom field. Other types keep it visible, as
                // set in initTextFieldsRemote.
                if (screenType == ReportScreenType.DELETE_ACCOUNT) {
                    if (reason == K.string.other()) {
                        findViewById<EditText?>(R.id.custom_reason)?.visible()
                    } else {
                        findViewById<EditText?>(R.id.custom_reason)?.gone()
                    }
                }
            }
        }

        // Every other row is unchecked, leaving only the tapped one checked. The cast relies on
        // initReasons adding only LinearLayout rows to this container.
        findViewById<LinearLayout?>(R.id.reasons)?.children?.forEach {
            val view = it as LinearLayout
            if (view != v) {
                if (view.childCount == 2) {
                    (view.getChildAt(0) as? CheckBox)?.isChecked = false
                }
            }
        }
    }

    companion object {
        /**
         * Request code a caller can use to launch this screen and match its result.
         */
        const val REQUEST_CODE = 5432

        /**
         * Extra keys shared between this screen and its caller, both for the launching intent and
         * for the result intent.
         */
        const val REASON_EXTRA = "reason"
        const val TEXT_EXTRA = "text"
        const val ALERT_AFTER_TEXT = "alert_text"
        const val VALUE_ID = "value_id"
        const val SCREEN_TYPE_EXTRA = "screen_type"
    }
}
