/*
 * Runs the sign-up step where the user picks interests. It reads interests from its arguments,
 * shows them in a two-column grid and keeps the chosen ones in the presenter's selectedInterests.
 * Each tap toggles an interest's membership in that list and its flag, and Next is enabled only
 * while something is chosen. Next, Skip and an empty argument list all ask the presenter for
 * suggested people. The presenter then calls back either to push the followers screen or to go to
 * the main screen. The presenter is created before super.onViewCreated runs.
 */
package com.veltaza.feedc.screens.signup.interests

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.models.Interest
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.screens.signup.followers.PersonalizeFollowersFragment
import com.veltaza.feedc.utils.view.BackButton
import com.veltaza.feedc.utils.view.ProgressableButtonView

/**
 * Personalize interests screen
 *
 * User can select any interests and tap next.
 * If there are no interests, user can tap skip.
 *
 */
class PersonalizeInterestsFragment : BaseFragment<BaseActivity<*>, PersonalizeInterestsPresenter>(), PersonalizeInterestsView, PersonalizeInterestsAdapter.OnPersonalizeInterestClickListener {
	//region Constants
	companion object {
		const val INTERESTS = "interests"

		/**
		 * Return new instance of PersonalizeInterestsFragment with provided list of interests
		 *
		 * @param list List of interests
		 */
		fun newInstance(list: List<Interest>): PersonalizeInterestsFragment {
			val fragment = PersonalizeInterestsFragment()
			val bundle = Bundle()
			// Stored as a Parcelable array under INTERESTS, which onViewCreated reads back with
			// getParcelableArray.
			bundle.putParcelableArray(INTERESTS, list.toTypedArray())
			fragment.arguments = bundle
			return fragment
		}
	}
	//endregion

	//region Variables
	private var interestsAdapter: PersonalizeInterestsAdapter? = null
	//endregion

	//region Life cycle
	override fun initTextFieldsRemote() {
		view?.findViewById<TextView>(R.id.toolbar_title)?.let { it.text = K.string.personalizeYourFeedTitle() }
		view?.findViewById<TextView>(R.id.personalize_interests_subtitle)?.let { it.text = K.string.personalizeYourFeedSubtitle() }
		view?.findViewById<TextView>(R.id.skip_button)?.let { it.text = K.string.skip() }
		view?.findViewById<ProgressableButtonView>(R.id.next)?.let { it.text = K.string.next() }
        // Next starts disabled, and onInterestClicke enables it once something is selected.
        view?.findViewById<ProgressableButtonView>(R.id.next)?.let { it.isClickEnabled = false }
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter = context?.let { PersonalizeInterestsPresenter(it, this) }
		super.onViewCreated(view, savedInstanceState)

		// Yields null when the arguments or the array are missing. That case and an empty array
		// both lead to an immediate request below.
		val interests = arguments?.getParcelableArray(INTERESTS)?.toList() as? List<Interest>
		if (interests.isNullOrEmpty()) {
			// With nothing to choose from, the request goes out with an empty selection, and its
			// result moves on to the followers or main screen.
			presenter?.getSuggestedPeople()
		}

		view.findViewById<BackButton>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }
		view.findViewById<TextView>(R.id.skip_button)?.setOnClickListener {
            // Skip clears the selection first, so the request carries no interest ids.
            presenter?.selectedInterests?.clear()
            presenter?.getSuggestedPeople()
		}
		view.findViewById<ProgressableButtonView>(R.id.next)?.setOnClickListener {
            // A tap does nothing unless isClickEnabled, which onInterestClicke keeps in step with
            // the selection, is true.
            if (view.findViewById<ProgressableButtonView>(R.id.next)?.isClickEnabled == true) {
                presenter?.getSuggestedPeople()
            }
        }

		initList()
		setCategories(interests.orEmpty())
	}

	/**
	 * Initialize interests adapter
	 */
	private fun initList() {
        view?.findViewById<RecyclerView>(R.id.personalize_interests)?.layoutManager =
            GridLayoutManager(context, 2)
		// The fragment itself is the click listener, so taps land in onInterestClicke.
		interestsAdapter = context?.let { PersonalizeInterestsAdapter(it, this) }
		view?.findViewById<RecyclerView>(R.id.personalize_interests)?.adapter = interestsAdapter
        view?.findViewById<RecyclerView>(R.id.personalize_interests)?.setSpaceBetweenItems(8f, 0f, 8f, 24f)
	}

	override fun getLayoutResource(): Int {
		return R.layout.screen_personalize_interests
	}
	//endregion

	//region Personalize Interests View implementation
	override fun setCategories(list: List<Interest>) {
		interestsAdapter?.setAll(list)
	}

	override fun onInterestClicke(category: Interest?) {
		// Membership in the presenter's list decides the toggle. Example: with an empty list,
		// tapping A adds A and sets its flag, and a second tap removes A and clears the flag.
		if (presenter?.selectedInterests?.contains(category) == true) {
            presenter?.selectedInterests?.remove(category)
			category?.isSelected = false
		} else {
            category?.let { presenter?.selectedInterests?.add(it) }
			category?.isSelected = true
		}

		// The adapter copies this flag onto its stored item with the same id and redraws.
		interestsAdapter?.updateCategory(category)

        // When there is no presenter the value is null, which counts as empty, so Next stays
        // disabled.
        if (presenter?.selectedInterests.isNullOrEmpty()) {
            view?.findViewById<ProgressableButtonView>(R.id.next)?.isClickEnabled = false
        } else {
            view?.findViewById<ProgressableButtonView>(R.id.next)?.isClickEnabled = true
        }
	}

	override fun skip() {
		// Called by the presenter when the reply holds no suggestions.
		parentActivity?.let { NavigationManager.getInstance(it).navigateToMainScreen(null) }
	}

	override fun navigateToSuggestedPeople(
        interestIDs: List<String>,
        suggestions: List<Suggestion>,
        pageToken: String?,
        hasMore: Int
    ) {
		// Passes the selected ids together with the first page of suggestions and the paging
		// values from the reply.
		parentActivity?.pushFragment(PersonalizeFollowersFragment.newInstance(suggestions, interestIDs, pageToken, hasMore))
	}

	/**
	 * The loader is shown inside the Next button.
	 */
	override fun showLoader() {
		view?.findViewById<ProgressableButtonView>(R.id.next)?.showLoader()
	}

	override fun hideLoader() {
		view?.findViewById<ProgressableButtonView>(R.id.next)?.hideLoader()
	}
	//endregion
}
