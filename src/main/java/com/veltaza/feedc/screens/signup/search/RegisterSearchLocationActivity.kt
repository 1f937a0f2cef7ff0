/*
 * Shows a location search screen that takes typed text, feeds it to the presenter and returns the
 * picked place to the caller. Each text change empties the adapter and starts a new search, and
 * the presenter's callbacks then toggle the loader, fill the list or show the empty-result panel.
 * When the caller passes both start coordinates, the screen animates in from them and animates
 * back to them before finishing. A tapped row goes back to the caller under PLACE_EXTRA with
 * RESULT_OK, after a location permission request if the row is the current-location entry.
 */
package com.veltaza.feedc.screens.signup.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation

import androidx.recyclerview.widget.LinearLayoutManager

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.getContentView
import com.veltaza.feedc.extensions.showSoftKeyboard
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.SearchResult

import kotlinx.android.synthetic.main.screeb_signup_location_search.*

class RegisterSearchLocationActivity : BaseActivity<RegisterSearchLocationPresenter>(), RegisterSearchLocationView {
    private var adapter: RegisterSearchLocationAdapter? = null

    // Set only when both START_X and START_Y extras are present; while both are non-null, finish
    // plays the reverse animation.
    private var startX: Int? = null

    private var startY: Int? = null

    override fun getLayoutResource() = R.layout.screeb_signup_location_search

    override fun initTextFieldsRemote() {
        register_search?.hint = K.string.typeCity()
        toolbar_title?.text = K.string.chooseLocation()
        loading_text?.text = K.string.loading()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = RegisterSearchLocationPresenter(this, this)
        back?.setOnClickListener { onBackPressed() }
        // Clearing before the new search keeps rows from the previous query out of the list while
        // the next results load.
        register_search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                adapter?.clearData()
                presenter?.search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Enter animation, for example with START_Y = 300 the whole content starts 300 px lower
        // and slides up to 0 while fading in over 500 ms, and the search field starts shifted by
        // START_X and slides to 0 in parallel.
        if (intent.hasExtra(START_X) && intent.hasExtra(START_Y)) {
            startX = intent.getIntExtra(START_X, 0)
            startY = intent.getIntExtra(START_Y, 0)
            // Turning off the default window transition leaves only the custom animation visible.
            overridePendingTransition(0, 0)
            val transaction = AnimationSet(true)
            val alpha = AlphaAnimation(0.0f, 1.0f)
            val translateY = TranslateAnimation(0.0f, 0.0f, startY?.toFloat() ?: 0.0f, 0.0f)
            register_search?.translationX = startX?.toFloat() ?: 0.0f
            transaction.addAnimation(alpha)
            transaction.addAnimation(translateY)
            transaction.duration = 500L
            getContentView()?.startAnimation(transaction)
            // The keyboard opens only after the field has reached its place, so it does not pop up
            // mid-animation.
            ViewPropertyObjectAnimator.animate(register_search).translationX(0.0f).setDuration(500L).withEndAction {
                showSoftKeyboard(register_search)
            }.start()
        } else {
            showSoftKeyboard(register_search)
        }
        register_search_list?.layoutManager = LinearLayoutManager(this)
        // When the caller does not pass USE_LOCATION, the current-location row is shown.
        adapter = RegisterSearchLocationAdapter(this, intent?.getBooleanExtra(USE_LOCATION, true) ?: true) {
            // A result without id is the "use my current location" entry
            if (it.id == null) PermissionManager.requestLocationPermission(this,
                    { backResult(it) }, { backResult(it) }, { backResult(it) })
            else backResult(it)
        }

        register_search_list?.adapter = adapter
        // The error panel starts hidden, and recommendations fill the list before the user has
        // typed anything.
        hideSearchError()
        presenter?.getRecomentation()
    }

    // Returns the chosen place to the calling activity and closes the screen, which runs the exit
    // animation in finish when start coordinates were given.
    fun backResult(place: SearchResult) {
        val intent = Intent()
        intent.putExtra(PLACE_EXTRA, place)
        setResult(RESULT_OK, intent)
        supportFinishAfterTransition()
    }

    override fun showLoader() {
        loading_layout?.visible()
    }


    override fun hideLoader() {
        loading_layout?.gone()
    }

    override fun setResults(list: List<SearchResult>) {
        adapter?.addData(list)
    }


    override fun showSearchError() {
        error?.visible()
        error_button?.gone()
        // The message is built from four localized strings joined by single spaces.
        error_text?.text = """${K.string.noSearchResults()} ${K.string.signUpPleaseEnterYour()} ${K.string.signUpCurrent()} ${K.string.signUpVillageTownCity()}"""
        error_image?.setImageResource(R.drawable.image_empty_search)
    }

    override fun hideSearchError() {
        error?.gone()
    }

    // Plays the enter animation in reverse: content fades out and slides down by startY while the
    // search field slides back to startX. super.finish is deferred to the end action so the
    // animation is seen, and the default exit transition is then turned off.
    override fun finish() {
        if (startX != null && startY != null) {
            val transaction = AnimationSet(true)
            val alpha = AlphaAnimation(1.0f, 0.0f)
            val translateY = TranslateAnimation(0.0f, 0.0f, 0.0f, startY?.toFloat() ?: 0.0f)
            transaction.addAnimation(alpha)
            transaction.addAnimation(translateY)
            transaction.duration = 500L
            getContentView()?.startAnimation(transaction)
            ViewPropertyObjectAnimator.animate(register_search).translationX(startX?.toFloat() ?: 0.0f).setDuration(500L).withEndAction {
                super.finish()
                overridePendingTransition(0, 0)
            }.start()
        } else {
            super.finish()
        }
    }

    // Keys for the extras read in onCreate and for the result written in backResult.
    companion object {
        const val PLACE_EXTRA = "place"
        const val REQUEST_CODE = 23678
        const val USE_LOCATION = "use_location"
        const val START_X = "start_x"
        const val START_Y = "start_y"
    }
}
