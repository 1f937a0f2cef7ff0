/*
 * Feeds a RecyclerView with interest cards, keeping its own list of interests. The owner replaces
 * the whole list through setAll and changes one item's selection through updateCategory, and both
 * redraw every card. Each holder shows the title and subtitle. It paints the card black with an
 * interest-coloured strip when the item is selected, or the controls colour when it is not, and
 * sends taps to the listener given at construction.
 */
package com.veltaza.feedc.screens.signup.interests

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.Interest

/**
 * Adapter for the personalize interests screen's grid
 */
class PersonalizeInterestsAdapter(
    private val context: Context,
    val onPersonalizeInterestClickListener: OnPersonalizeInterestClickListener?
) : BaseRecyclerAdapter<PersonalizeInterestsAdapter.PersonalizeInterestHolder>(context) {

    /**
     * setAll copies into this list, so later changes to the caller's list do not reach the grid.
     */
    private val categories = mutableListOf<Interest>()

    override fun getItemId(position: Int): Long {
        // The id is the interest's hashCode widened to Long, so it depends on whatever that
        // hashCode uses.
        return categories[position].hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalizeInterestsAdapter.PersonalizeInterestHolder {
        val v = LayoutInflater
            .from(context)
            .inflate(R.layout.item_personalize_interest, parent, false)
        return PersonalizeInterestHolder(context, v)
    }

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: PersonalizeInterestHolder, position: Int) {
        holder.bind(categories[position])
    }

    /**
     * Set all items from the provided list to this interests adapter
     *
     * @param list List of interests
     */
    fun setAll(list: List<Interest>) {
        categories.clear()
        categories.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Update the selection state of the matching category and refresh the list.
     *
     * @param category Interest
     */
    fun updateCategory(category: Interest?) {
        // Matches by id, not by reference, so a different Interest object with the same id updates
        // the stored one. A null category matches only stored items whose id is null. If nothing
        // matches, no item changes, but the list still redraws.
        val currentCategory = categories.firstOrNull { it.id == category?.id }
        // A null category clears the stored flag.
        currentCategory?.isSelected = category?.isSelected ?: false
        notifyDataSetChanged()
    }

	/**
	 * View holder for a single interest
	 */
	inner class PersonalizeInterestHolder(
		private val context: Context,
		view: View
	) : BaseViewHolder(view) {
		private val resources = context.resources

		/**
		 * Every view is set in both branches because holders are recycled, and a view left unset
		 * would keep the look of an interest bound earlier.
		 */
		fun bind(category: Interest?) {
			(containerView.findViewById<View>(R.id.title) as? TextView)?.let { title ->
				title.text = category?.title
			}
			(containerView.findViewById<View>(R.id.subtitle) as? TextView)?.let { title ->
				title.text = category?.subtitle
			}
            if (category?.isSelected == true) {
                (itemView as? CardView)?.setCardBackgroundColor(Color.BLACK)
                (containerView.findViewById<View>(R.id.state_background) as? LinearLayout)?.setBackgroundResource(R.color.interests)
            } else {
                (itemView as? CardView)
                    ?.setCardBackgroundColor(context.resources.getColor(R.color.controlsBackground))

                (containerView.findViewById<View>(R.id.state_background) as? LinearLayout)?.setBackgroundResource(R.color.controlsBackground)

            }
			// The listener is set again on each bind, so it captures the interest shown now rather
			// than one bound before.
			itemView.setOnClickListener {
                this@PersonalizeInterestsAdapter.onPersonalizeInterestClickListener?.onInterestClicke(category)
            }
		}
	}

    /**
     * On selected interest listener
     */
    interface OnPersonalizeInterestClickListener {
        /**
         * Fires an event when a single interest is clicked
         *
         * @param category Interest
         */
        fun onInterestClicke(category: Interest?)
    }
}
