package com.veltaza.feedc.utils.view

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import java.util.Calendar

/**
 * Asks for a date, then for a time of day, and hands both to the listener. Dates before today
 * cannot be picked. Cancelling either step reports nothing.
 */
class DateTimePickerDialog(
    private val activity: Activity,
    private val listener: DateTimeSelectListener?
) {

    interface DateTimeSelectListener {
        /**
         * month is 0-based (January is 0), hour is 0 to 23.
         */
        fun onDateTimeSelected(year: Int?, month: Int?, dayOfMonth: Int?, currentHour: Int?, currentMinute: Int?)
    }

    fun show() {
        val now = Calendar.getInstance()
        DatePickerDialog(activity, { _, year, month, dayOfMonth ->
            TimePickerDialog(activity, { _, hourOfDay, minute ->
                listener?.onDateTimeSelected(year, month, dayOfMonth, hourOfDay, minute)
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity)).show()
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).apply {
            datePicker.minDate = now.timeInMillis - 1000
        }.show()
    }
}
