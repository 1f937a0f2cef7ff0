package com.veltaza.feedc.screens.attachments

import android.content.Context
import android.location.Location
import android.view.View
import androidx.cardview.widget.CardView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.bigDistanceNumberFormat
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.screens.feed.halper.MapHelper
import com.google.android.gms.maps.MapView
import me.grantland.widget.AutofitTextView

/**
 * Shows a place attachment as a map preview with a title and a category or distance subtitle.
 */
class LocationViewHolder(
    private val context: Context,
    private val attachmentsParent: AttachmentParentScreen,
    view: View,
    private var onLocationClickListener: OnAttachmentClickListener?
) : BaseMediaViewHolder(context, view) {

    private var mapHelper: MapHelper? = null
    private var attachment: Attachment? = null

    fun bind(
        attachment: Attachment?,
        position: Int,
        itemCount: Int,
        cornerRadiusPx: Int = resources.dp2px(6f)
    ) {
        super.bind(position, itemCount, cornerRadiusPx)
        // Runs after the base bind, so the card corners are always square, whatever cornerRadiusPx
        // is.
        containerView.findViewById<CardView>(R.id.card)?.radius = 0f
        this.attachment = attachment
        containerView.findViewById<AutofitTextView>(R.id.location_title)?.text = attachment?.title
        containerView.findViewById<AutofitTextView>(R.id.location_subtitle)?.text =
            getSubtitle(attachment)
        // Must come after the field is set, because initLocation reads this.attachment.
        initLocation()
        containerView.setOnClickListener {
            // Attachments with id "my_location", or a holder without a listener, open the external
            // map app instead.
            if (onLocationClickListener != null && attachment?.id != "my_location") {
                onLocationClickListener?.onLocationAttachmentClicked(attachment)
            } else {
                navigateToMapApplication(attachment)
            }
        }
    }

    private fun navigateToMapApplication(attachment: Attachment?) {
        // Clicks do nothing when the context is not a BaseActivity.
        if (context is BaseActivity<*>)
            NavigationManager.getInstance(context).navigateToMapApplication(
                attachment?.map?.location?.latitude,
                attachment?.map?.location?.longitude,
                attachment?.map?.zoom?.toDouble(),
                attachment?.title
            )
    }

    /**
     * Returns "" if the attachment or category is missing, the category alone if either location
     * is unknown, and otherwise the category with a distance.
     */
    private fun getSubtitle(attachment: Attachment?): String? {
        val location = attachment?.map?.location
        val lastLocation = LocationManager.lastLocation

        val categoryTitle = attachment?.placeTypeName
        return if (attachment == null || categoryTitle == null)
            ""
        else if (lastLocation == null || location == null)
            categoryTitle
        else {
            val postLocation = Location("").apply {
                longitude = location.longitude ?: 0.0
                latitude = location.latitude ?: 0.0
            }

            // distanceTo gives metres between the last known device location and the place.
            val distance = lastLocation.distanceTo(postLocation).bigDistanceNumberFormat()
            K.string.placeInDistance(categoryTitle, distance)
        }
    }

    private fun initLocation() {
        val mapView: MapView = containerView.findViewById(R.id.location_map)
        // Each bind creates a new MapHelper; the previous one is only cleared on recycle.
        mapHelper = MapHelper(mapView)
        mapHelper?.setMapLocation(attachment?.map)
    }

    override fun onViewHolderRecycled() {
        super.onViewHolderRecycled()
        mapHelper?.clearView()
    }

}
