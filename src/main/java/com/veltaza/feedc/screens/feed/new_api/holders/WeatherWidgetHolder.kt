/*
 * Binds a feed cell into the weather widget: the title, the city subtitle and, when the cell
 * carries weather data, an icon and the current temperature. Because views are reused between
 * cells, each bind sets visibility for the icon, the degree label and the temperature in both
 * branches. A tap on the city line passes the cell and its useMyCurrentLocation flag to the
 * optional listener.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView

import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.FeedCell
import com.veltaza.feedc.screens.feed.new_api.listeners.OnWeatherWidgetClickListener
import com.veltaza.feedc.utils.ImageUtils

class WeatherWidgetHolder (
    private val context: Context,
    view: View,
    private val onWeatherWidgetClickListener: OnWeatherWidgetClickListener?
) : BaseViewHolder(view) {

    fun bind(cell: FeedCell) {

        // Set title and subtitle
        containerView.findViewById<AppCompatTextView>(R.id.weather_widget_title)?.setTextAsync(cell.title)
        containerView.findViewById<AppCompatTextView>(R.id.weather_widget_city)?.setTextAsync(cell.subtitle)
        containerView.findViewById<AppCompatTextView>(R.id.weather_widget_city)?.setDrawableSize(11f, 7f)

        // Only the presence of the model is checked; a model with no current data still shows
        // these views, with an empty image and null text.
        if (cell.weatherWidgetModel != null) {
            containerView.findViewById<ImageView>(R.id.weather_widget_icon)?.visible()
            containerView.findViewById<AppCompatTextView>(R.id.weather_widget_celsius)?.visible()
            containerView.findViewById<AppCompatTextView>(R.id.weather_widget_temp)?.visible()

            // Load weather icon and temperature
            ImageUtils.loadImage(containerView.findViewById<ImageView>(R.id.weather_widget_icon), cell.weatherWidgetModel?.current?.icon)
            // If temp is a floating value, toInt truncates toward zero, so 21.8 shows as "21" and
            // -3.7 as "-3"; a missing current or temp passes null.
            containerView.findViewById<AppCompatTextView>(R.id.weather_widget_temp)?.setTextAsync(cell.weatherWidgetModel?.current?.temp?.toInt()?.toString())
        } else {
            // Hide above views
            containerView.findViewById<ImageView>(R.id.weather_widget_icon)?.gone()
            containerView.findViewById<AppCompatTextView>(R.id.weather_widget_celsius)?.gone()
            containerView.findViewById<AppCompatTextView>(R.id.weather_widget_temp)?.gone()
        }

        // Set again on every bind, replacing the earlier listener, so the lambda always captures
        // the cell bound most recently.
        containerView.findViewById<AppCompatTextView>(R.id.weather_widget_city)?.setOnClickListener {
            onWeatherWidgetClickListener?.onWeatherLocationClicked(cell, cell.useMyCurrentLocation)
        }
    }

}
