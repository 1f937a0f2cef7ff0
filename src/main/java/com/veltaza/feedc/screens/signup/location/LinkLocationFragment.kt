/*
 * Signup screen where the user picks a location, either by searching or by using the device's
 * current location. Tapping the current-location row sets isWaitingForLocation, shows the loader
 * and starts LocationManager with this fragment as listener. On connect, requestCurrentLocation
 * clears the flag and asks the presenter for the place. A search result arrives in
 * onActivityResult and is sent to the presenter with setPlace. Once the place is saved, the
 * presenter calls navigateNext, which goes back to the presenter to load suggested people, and the
 * presenter then calls navigateToSuggestedPeople or skip.
 */
package com.veltaza.feedc.screens.signup.location

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Interest
import com.veltaza.feedc.models.Place
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.screens.signup.SignUpActivity
import com.veltaza.feedc.screens.signup.followers.PersonalizeFollowersFragment
import com.veltaza.feedc.screens.signup.interests.PersonalizeInterestsFragment
import com.veltaza.feedc.screens.signup.search.RegisterSearchLocationActivity
import com.veltaza.feedc.utils.view.BackButton

class LinkLocationFragment : BaseFragment<SignUpActivity, LinkLocationPresenter>(), LinkLocationView,
        LocationManager.LocationServicesListener {

    companion object {
        fun newInstance(): LinkLocationFragment =
                LinkLocationFragment()
    }

    /**
     * True from the moment a current-location lookup is asked for until requestCurrentLocation
     * consumes it. Both the connect callback and onFragmentVisible check it, so a lookup still
     * pending is restarted rather than lost.
     */
    private var isWaitingForLocation = false

    /**
     * LocationManager calls this after onStart(this); the flag check in requestCurrentLocation
     * ignores connections this screen did not ask for.
     */
    override fun onLocationServicesConnected() {
        requestCurrentLocation()
    }

    /**
     * The flag is not cleared here, so the next onFragmentVisible shows the loader and starts
     * location services again.
     */
    override fun onLocationServicesFailed() {
        hideLoader()
        DialogsManager.showLocationServicesOffDialog(parentActivity)
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        if (isWaitingForLocation) {
            showLoader()
            LocationManager.onStart(this)
        }
    }

    /**
     * Labels come from K.string at runtime; every lookup is null-safe, so calling this without a
     * view changes nothing.
     */
    override fun initTextFieldsRemote() {
        view?.findViewById<TextView>(R.id.use_current_location_text)?.text = K.string.useMyCurrentLocation()
        view?.findViewById<TextView>(R.id.link_location_subtitle)?.text = K.string.signUpChooseLocationSubtitle()
        view?.findViewById<TextView>(R.id.link_location_title)?.text = K.string.signUpChooseLocationTitle()
        view?.findViewById<TextView>(R.id.toolbar_title)?.text = K.string.baseSignigFlowUsernameTitle()
        view?.findViewById<TextView>(R.id.choose_location)?.text = K.string.chooseLocation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewCreated so the presenter already exists during the base
        // setup; it stays null if there is no context.
        presenter = context?.let { LinkLocationPresenter(it, this@LinkLocationFragment) }
        super.onViewCreated(view, savedInstanceState)

        parentActivity?.let {
            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Screen O3 (Location) opened", "Location on Register", null)
        }


        view?.findViewById<TextView>(R.id.choose_location)?.setOnClickListener {
            parentActivity?.let {
                NavigationManager.getInstance(it).navigateToSignupLocationSearch()
            }
        }

        view?.findViewById<BackButton>(R.id.back)?.setOnClickListener {
            parentActivity?.onBackPressed()
        }

        // The lambda given to PermissionManager starts the lookup; isWaitingForLocation must be
        // set before LocationManager.onStart, or the connect callback would ignore it.
        view?.findViewById<LinearLayout>(R.id.use_current_location)?.setOnClickListener {
            PermissionManager.requestLocationPermission(parentActivity, {
                showLoader()
                isWaitingForLocation = true
                LocationManager.onStart(this@LinkLocationFragment)
            })
        }
    }

    /**
     * Only the search request is handled; a result that is not RESULT_OK or has no "place" extra
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RegisterSearchLocationActivity.REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val place: SearchResult? = data?.getParcelableExtra("place")
                    place?.let {
                        // A result with a null id falls back to the current-location lookup, just
                        // like the button. Otherwise its id and title become a Place, and the "By
                        // searching" event is sent either way.
                        if (it.id == null) {
                            showLoader()
                            isWaitingForLocation = true
                            LocationManager.onStart(this)
                        } else {
                            presenter?.setPlace(Place().apply {
                                id = it.id
                                name = it.title
                            })
                        }
                        parentActivity?.let {
                            AnalyticsManager.getInstance(it)?.sendGeneralEvent("Selected a city", "Location on Register", hashMapOf(
                                    "How" to "By searching"
                            ))
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutResource(): Int =
            R.layout.screen_link_location

    /**
     * Called by this fragment and by the presenter around each request.
     */
    override fun showLoader() {
        view?.findViewById<ProgressBar>(R.id.loader)?.visible()
    }

    override fun hideLoader() {
        view?.findViewById<ProgressBar>(R.id.loader)?.gone()
    }

    /**
     * The flag is cleared before the request, so a second connect callback does not send a
     * duplicate lookup.
     */
    private fun requestCurrentLocation() {
        if (isWaitingForLocation) {
            isWaitingForLocation = false
            presenter?.requestCurrentLocation()
        }
    }

    override fun navigateToInterests(list: List<Interest>) {
        parentActivity?.pushFragment(PersonalizeInterestsFragment.newInstance(list))
    }

    /**
     * PersonalizeFollowersFragment.newInstance takes suggestions before interestIDs, the reverse
     * of this method's parameter order.
     */
    override fun navigateToSuggestedPeople(interestIDs: List<String>, suggestions: List<Suggestion>, pageToken: String?, hasMore: Int) {
        parentActivity?.pushFragment(PersonalizeFollowersFragment.newInstance(suggestions, interestIDs, pageToken, hasMore))
    }

    /**
     * Leaves signup and opens the main screen; the presenter calls this when the suggestion list
     * is empty.
     */
    override fun skip() {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToMainScreen(null)
        }
    }

    /**
     * Called once the place is saved; it fetches suggested people instead of pushing a screen
     * itself.
     */
    override fun navigateNext() {
        presenter?.getSuggestedPeople()
    }
}
