/*
 * Drives the SMS confirmation screen for changing a phone number, signing up and password
 * recovery, and in the link-based recovery flow it only tells the user where the recovery link
 * went. newInstance packs the flow type and user details into the arguments bundle. onViewCreated
 * reads them back, copies them onto SmsConfirmationPresenter and wires the buttons. The presenter
 * reports back through the SmsConfirmationView methods: loader toggling, code errors and
 * returnBackSuccess, which navigates according to the stored type. A 60-second countdown keeps the
 * resend label locked until it expires.
 */
package com.veltaza.feedc.screens.settings.phone_number

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.blockUserInteraction
import com.veltaza.feedc.extensions.getDrawableByID
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setKeyboardListener
import com.veltaza.feedc.extensions.setMarginsDp
import com.veltaza.feedc.extensions.setMarginsPx
import com.veltaza.feedc.extensions.showSoftKeyboard
import com.veltaza.feedc.extensions.underlineText
import com.veltaza.feedc.extensions.unBlockUserInteraction
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.screens.signup.location.LinkLocationFragment
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.view.BackButton
import com.veltaza.feedc.utils.view.ProgressableButtonView
import com.veltaza.feedc.utils.view.SearchView
import com.veltaza.feedc.utils.view.SmsCodeView

class SmsConfirmationFragment() : BaseFragment<BaseActivity<*>, SmsConfirmationPresenter>(),
    SmsConfirmationView {


    /**
     * Chooses the flow. FORGOT_PASSWORD_LINK is the only value with no code entry: the code field
     * is hidden and the next button just leaves for the main screen.
     */
    enum class SmsConfirmationType() {
        CHANGE_PHONE,
        FORGOT_PASSWORD_PHONE,
        FORGOT_PASSWORD_LINK,
        SIGN_UP
    }

    companion object {

        /**
         * These keys are shared by newInstance and onViewCreated, so renaming one side makes the
         * other read null.
         */
        const val CONFIRMATION_TYPE = "confirmation_type"
        const val VERIFY_ID = "verify_request_id"
        const val PHONE_EXTRA = "phone"
        const val FIRST_NAME_EXTRA = "first_name"
        const val LAST_NAME_EXTRA = "last_name"
        const val PASSWORD_EXTRA = "password"
        const val EMAIL_EXTRA = "email"

        /**
         * Every argument except the type may be null and is stored as a null entry. Only a missing
         * type makes the screen close itself.
         */
        fun newInstance(smsConfirmationType: SmsConfirmationType, phone: String?, verifyRequestId: String?, firstName: String? = null, lastName: String? = null , password: String? = null, email: String? = null): Fragment {
            val fragment = SmsConfirmationFragment()
            val args = Bundle()
            args.putString(PHONE_EXTRA, phone)
            args.putSerializable(CONFIRMATION_TYPE, smsConfirmationType)
            args.putString(VERIFY_ID, verifyRequestId)
            args.putString(FIRST_NAME_EXTRA, firstName)
            args.putString(LAST_NAME_EXTRA, lastName)
            args.putString(PASSWORD_EXTRA, password)
            args.putString(EMAIL_EXTRA, email)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Assigned in onViewCreated and read by the timer callbacks and click handlers. Reading it
     * before assignment throws, which happens if the type argument was missing.
     */
    private lateinit var smsConfirmationType: SmsConfirmationType

    /**
     * Runs for 60000 ms with 1000 ms ticks. The instance is created once per fragment, started
     * when the view is created, restarted on every resend, and cancelled in onDestroyView so its
     * callbacks stop calling requireView on a destroyed view.
     */
    private val timerTick = object : CountDownTimer(60000, 1000) {

        override fun onFinish() {

            // When the countdown ends, the label switches to the active colour and a bold face to
            // signal it can be tapped.
            requireView().findViewById<TextView>(R.id.confirmation_send_again)?.setTextColor(resources.getColor(R.color.textMain))

            requireView().findViewById<TextView>(R.id.confirmation_send_again)?.setTypeface(
                SystemUtils.getFontWithStyle(
                R.font.helvetica_neue,
                Typeface.BOLD
            )
            )

            // The link flow offers to resend the link; every other flow offers to resend the code.
            if (smsConfirmationType == SmsConfirmationType.FORGOT_PASSWORD_LINK) {
                requireView().findViewById<TextView>(R.id.confirmation_send_again)?.text = K.string.resendLink()?.underlineText()
            } else {
                requireView().findViewById<TextView>(R.id.confirmation_send_again)?.text = K.string.resendCode()?.underlineText()
            }

            // onFinish is the only place the label gets a working listener, so resending is
            // possible only after a full countdown.
            requireView().findViewById<TextView>(R.id.confirmation_send_again)?.setOnClickListener(
                object :
                    View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Inside the timer object, start() restarts this same countdown. Its next
                        // tick replaces this listener with the empty one, so rapid taps cannot
                        // queue repeated resends once ticking resumes.
                        start()
                        presenter?.resend(smsConfirmationType)
                    }
                })

        }

        // Each tick re-applies the inactive colour and regular face, undoing the styling set by
        // onFinish after a restart.
        override fun onTick(millisUntilFinished: Long) {

            requireView().findViewById<TextView>(R.id.confirmation_send_again)?.setTextColor(resources.getColor(R.color.textNotActive))

            requireView().findViewById<TextView>(R.id.confirmation_send_again)?.setTypeface(
                SystemUtils.getFontWithStyle(
                    R.font.helvetica_neue
                )
            )

            // Integer division floors the value, e.g. 42999 ms left shows 42 seconds.
            val secondsLeft = (millisUntilFinished / 1000).toInt()

            if (smsConfirmationType == SmsConfirmationType.FORGOT_PASSWORD_LINK) {
                requireView().findViewById<TextView>(R.id.confirmation_send_again)?.text = K.string.resendLinkIn(secondsLeft)
            } else {
                requireView().findViewById<TextView>(R.id.confirmation_send_again)?.text = K.string.resendCodeIn(secondsLeft)
            }

            // Resending is disabled while the countdown runs
            requireView().findViewById<TextView>(R.id.confirmation_send_again)?.setOnClickListener(
                object :
                    View.OnClickListener {
                    override fun onClick(view: View?) {

                    }
                })
        }

    }

    /**
     * The generic title is set first and then replaced only for CHANGE_PHONE. The when covers all
     * four types, and the next button is enabled in every case.
     */
    override fun initTextFieldsRemote() {
        requireView().findViewById<TextView>(R.id.toolbar_title)?.text = K.string.confirmation()
        when (smsConfirmationType) {
            SmsConfirmationType.CHANGE_PHONE -> {
                requireView().findViewById<TextView>(R.id.toolbar_title)?.text = K.string.changeMobileNumber()
                requireView().findViewById<ProgressableButtonView>(R.id.next)?.setText(K.string.save())
            }
            SmsConfirmationType.SIGN_UP -> {
                requireView().findViewById<ProgressableButtonView>(R.id.next)?.setText(K.string.confirm())
            }
            SmsConfirmationType.FORGOT_PASSWORD_PHONE -> {
                requireView().findViewById<ProgressableButtonView>(R.id.next)?.setText(K.string.confirm())
            }
            SmsConfirmationType.FORGOT_PASSWORD_LINK -> {
                requireView().findViewById<ProgressableButtonView>(R.id.next)?.setText(K.string.done())
            }
        }
        requireView().findViewById<ProgressableButtonView>(R.id.next)?.setClickEnabled(true)

        // In the link flow there is no code to type, so the subtitle describes the sent link and
        // the code field is removed from layout.
        if (smsConfirmationType == SmsConfirmationType.FORGOT_PASSWORD_LINK) {
            requireView().findViewById<TextView>(R.id.confirmation_subtitle)?.text =
                K.string.weSentRecoveryLink()
            requireView().findViewById<SmsCodeView>(R.id.sms_code)?.gone()
        } else {
            requireView().findViewById<TextView>(R.id.confirmation_subtitle)?.text = K.string.codeSendTo()
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_sms_confirmation
    }

    override fun onDestroyView() {
        // The timer is cancelled before the base class tears the view down.
        timerTick.cancel()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter exists only if the fragment has a context; otherwise it stays null and
        // every presenter?. call below is skipped.
        presenter = context?.let { SmsConfirmationPresenter(it, this) }
        // If the type is missing, the fragment pops itself and returns before super.onViewCreated,
        // skipping all of the setup below.
        smsConfirmationType = (arguments?.getSerializable(CONFIRMATION_TYPE) as SmsConfirmationType?)
            ?: run { getParentActivity()?.popFragment(); return }
        super.onViewCreated(view, savedInstanceState)

        // The presenter keeps these values for sendCode and resend; any of them may be null.
        presenter?.email = arguments?.getString(EMAIL_EXTRA)
        presenter?.firstName = arguments?.getString(FIRST_NAME_EXTRA)
        presenter?.lastName = arguments?.getString(LAST_NAME_EXTRA)
        presenter?.password = arguments?.getString(PASSWORD_EXTRA)
        presenter?.phone = arguments?.getString(PHONE_EXTRA)
        presenter?.verifyRequestId = arguments?.getString(VERIFY_ID)

        // The same text view shows the email in the link flow and the phone number otherwise.
        if (smsConfirmationType == SmsConfirmationType.FORGOT_PASSWORD_LINK) {
            requireView().findViewById<TextView>(R.id.number)?.text = presenter?.email
        } else {
            requireView().findViewById<TextView>(R.id.number)?.text = presenter?.phone
        }


        // Started together with the view, so resending is locked for the first 60 seconds.
        timerTick.start()

        requireView().findViewById<ProgressableButtonView>(R.id.next)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                // Code flows send only when the typed code is exactly SmsCodeView.CODE_LENGTH
                // long. A shorter or null code, or a missing view, goes to showCodeFieldError with
                // a null message, which vibrates and clears the field but shows no error text.
                if (smsConfirmationType != SmsConfirmationType.FORGOT_PASSWORD_LINK) {
                    requireView().findViewById<SmsCodeView>(R.id.sms_code)?.let {
                        when (it.getCode()?.length) {
                            SmsCodeView.CODE_LENGTH -> {
                                // showLoader blocks interaction across the activity; the presenter
                                // is expected to end it through hideLoader or showError.
                                showLoader()
                                presenter?.sendCode(
                                    requireView().findViewById<SmsCodeView>(R.id.sms_code)?.getCode(),
                                    smsConfirmationType
                                )
                            }
                            else -> showCodeFieldError(null)
                        }
                    } ?: run {
                        showCodeFieldError(null)
                    }
                } else {
                    // In the link flow the button only leaves for the main screen, with no
                    // presenter call.
                    getParentActivity()?.let { NavigationManager.getInstance(it).navigateToMainScreen() }
                }
            }
        })
        requireView().findViewById<BackButton>(R.id.back)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                getParentActivity()?.onBackPressed()
            }
        })
        // Any edit hides the error label, but the red highlight is cleared only once the text is
        // non-empty, so an emptied field keeps it.
        requireView().findViewById<SmsCodeView>(R.id.sms_code)?.setAfterTextChangedListener(
            object :
                SearchView.AfterTextChangedListener {
                override fun doAfterTextChanged(text: String) {
                    requireView().findViewById<TextView>(R.id.confirmation_error)?.gone()
                    if (text.isNotEmpty()) {
                        requireView().findViewById<SmsCodeView>(R.id.sms_code)?.highlightError(false)
                    }
                }
            })
        // Tapping the shown number goes back to the previous screen, where it can be edited.
        requireView().findViewById<LinearLayout>(R.id.number_edit)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                    getParentActivity()?.onBackPressed()
            }
        })

        // While the keyboard is open, the next button sits edge to edge with a flat colour. When
        // the keyboard closes, the 16 dp margins and the rounded drawable return, and only that
        // path calls requestLayout.
        getParentActivity()?.let {
            it.setKeyboardListener { opened ->
                if (opened) {
                    requireView().findViewById<ProgressableButtonView>(R.id.next)?.setMarginsPx(
                        0,
                        0,
                        0,
                        0
                    )
                    requireView().findViewById<ProgressableButtonView>(R.id.next)
                        ?.setActivetDrawable(ColorDrawable(resources.getColor(R.color.primaryButton)))
                } else {
                    requireView().findViewById<ProgressableButtonView>(R.id.next)?.setMarginsDp(
                        16f,
                        16f,
                        16f,
                        16f
                    )
                    requireView().findViewById<ProgressableButtonView>(R.id.next)?.requestLayout()
                    requireView().findViewById<ProgressableButtonView>(R.id.next)
                        ?.setActivetDrawable(resources.getDrawableByID(R.drawable.round_corners_75_primary_button))
                }
            }
        }

        // The keyboard opens on the first digit after the screen transition time, and only in
        // flows that need a code.
        if (smsConfirmationType != SmsConfirmationType.FORGOT_PASSWORD_LINK) {
            Handler(Looper.getMainLooper()).postDelayed({
                getParentActivity()?.let {
                    it.showSoftKeyboard(requireView().findViewById<SmsCodeView>(R.id.sms_code)?.firstDigitField)
                }
            }, resources.getInteger(R.integer.transition_time).toLong())
        }
    }

    /**
     * The message is ignored; the only visible effect is that the loader stops and input is
     * unblocked.
     */
    override fun showError(message: String?) {
        hideLoader()
    }

    override fun showLoader() {
        requireView().findViewById<ProgressableButtonView>(R.id.next)?.showLoader()
        getParentActivity()?.blockUserInteraction()
    }

    override fun hideLoader() {
        // Must pair with showLoader, or the activity stays blocked.
        requireView().findViewById<ProgressableButtonView>(R.id.next)?.hideLoader()
        getParentActivity()?.unBlockUserInteraction()
    }

    /**
     * Vibrates for 200 ms, wipes the entered digits, highlights the field and refocuses it. Text
     * is shown only for a non-null, non-empty message and stays until the next edit hides it.
     */
    override fun showCodeFieldError(localizedMessage: String?) {
        SystemUtils.vibrate(200)
        requireView().findViewById<SmsCodeView>(R.id.sms_code)?.clearInput()
        requireView().findViewById<SmsCodeView>(R.id.sms_code)?.highlightError(true)
        requireView().findViewById<SmsCodeView>(R.id.sms_code)?.requestFocusDigit()
        if (localizedMessage != null && localizedMessage.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.confirmation_error)?.visible()
            requireView().findViewById<TextView>(R.id.confirmation_error)?.text = localizedMessage
        }
    }

    /**
     * Does not call hideLoader itself.
     */
    override fun returnBackSuccess(currentPassword: String?) {
        when (smsConfirmationType) {
            // Popping twice removes this screen and the one before it.
            SmsConfirmationType.CHANGE_PHONE -> {
                getParentActivity()?.popFragment()
                getParentActivity()?.popFragment()
            }
            SmsConfirmationType.SIGN_UP -> {
                getParentActivity()?.pushFragment(
                    LinkLocationFragment.newInstance(),
                    R.anim.slide_to_left_in
                )
            }
            SmsConfirmationType.FORGOT_PASSWORD_PHONE -> {
                // Passes the received password on to the change-password screen. The link flow
                // never reaches this method through the next button and falls to the empty branch.
                getParentActivity()?.let { NavigationManager.getInstance(it).navigateToChangePassword(currentPassword) }
            }
            else -> {}
        }
    }


}
