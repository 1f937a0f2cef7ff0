/*
 * Drives a screen that either creates a new event or edits one passed in through the intent. Each
 * input (title, description, ticket URL, cover image, location, date) is stored in the presenter
 * as soon as it changes. After each change, the create button's click flag is recomputed from
 * presenter.isValidFields(). Image and location choices arrive through onActivityResult, and the
 * chosen date arrives through onDateTimeSelected. An enabled create press hands off to the
 * presenter, while a disabled one only highlights the offending fields.
 */
package com.veltaza.feedc.screens.new_event

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.util.PatternsCompat

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.screens.search.locations.SearchLocationActivity
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.view.DateTimePickerDialog
import com.veltaza.feedc.utils.view.ProgressableButtonView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the presenter's view and as the listener for DateTimePickerDialog, so the presenter and
 * the picker both call back into this class.
 */
class CreateEventActivity : BaseActivity<CreateEventPresenter>(), CreateEventView, DateTimePickerDialog.DateTimeSelectListener {


    override fun getLayoutResource(): Int = R.layout.activity_new_event

    /**
     * Fills labels and hints from K.string and starts the create button non-clickable. The button
     * only becomes clickable when one of the field handlers below re-runs isValidFields().
     */
    override fun initTextFieldsRemote() {
        (findViewById<View?>(R.id.new_event_toolbar_title) as TextView?)?.text = K.string.createEventTitle()
        (findViewById<View?>(R.id.new_event_toolbar_subtitle) as TextView?)?.text = K.string.createEventSubtitle()

        (findViewById<View?>(R.id.new_event_title) as EditText?)?.hint = K.string.createEventAddTitle()
        (findViewById<View?>(R.id.new_event_description) as EditText?)?.hint = K.string.createEventAddDescription()

        (findViewById<View?>(R.id.new_event_image_name) as TextView?)?.setDrawableSize(16f, 16f)
        (findViewById<View?>(R.id.new_event_image_name) as TextView?)?.hint = K.string.uploadCoverPicture()
        (findViewById<View?>(R.id.new_event_location_name) as TextView?)?.setDrawableSize(14f, 16f)
        (findViewById<View?>(R.id.new_event_location_name) as TextView?)?.hint = K.string.addLocation()
        (findViewById<View?>(R.id.new_event_date) as TextView?)?.setDrawableSize(16f, 16f)
        (findViewById<View?>(R.id.new_event_date) as TextView?)?.hint = K.string.chooseDate()
        (findViewById<View?>(R.id.new_event_ticket) as EditText?)?.setDrawableSize(14f, 16f)
        (findViewById<View?>(R.id.new_event_ticket) as EditText?)?.hint = K.string.ticketUrl()

        (findViewById<View?>(R.id.new_event_create) as ProgressableButtonView?)?.text = K.string.create()

        (findViewById<View?>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled = false
    }

    /* days in format Sunday April 19 */
    private val dateFormat: SimpleDateFormat
    /* time in format 3:00 PM */
    private val timeFormat: SimpleDateFormat
    /**
     * Read from the IS_RETURN_RESULT extra and defaults to false. Only when it is true does
     * finish(Event?) hand the event back to the caller.
     */
    private var isReturnResult: Boolean = false

    /**
     * Both formats follow the device locale. setDate joins them, so an English device shows
     * something like "Sunday April 19", then K.string.at(), then "3:00 PM".
     */
    init {
        dateFormat = SimpleDateFormat("EEEE MMMM dd", Locale.getDefault())
        timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter must exist before editEvent is assigned, because the edit/create decision
        // further down reads presenter?.editEvent.
        presenter = CreateEventPresenter(this, this)
        // Stays null when the screen is opened to create a new event.
        presenter?.editEvent = intent?.getParcelableExtra(EVENT_EXTRA)
        isReturnResult = intent?.getBooleanExtra(IS_RETURN_RESULT, false) ?: false

        //set listeners
        (findViewById<View?>(R.id.new_event_location_name) as TextView?)?.setOnClickListener {
            // The chosen place comes back in onActivityResult under
            // SearchLocationActivity.REQUEST_CODE.
            NavigationManager.getInstance(this)?.navigateToLocationsSearch()
        }
        (findViewById<View>(R.id.back) as ImageView?)?.setOnClickListener { finish(null) }

        (findViewById<View>(R.id.new_event_date) as TextView?)?.setOnClickListener { DateTimePickerDialog(this, this).show() }
        (findViewById<View>(R.id.new_event_title) as TextView?)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Restores the normal styling that the create click handler applies to an empty title.
            // It then stores the text and re-evaluates whether create can be pressed.
            override fun afterTextChanged(s: Editable?) {
                (findViewById<View>(R.id.new_event_title) as EditText?)?.setTextColor(resources.getColor(R.color.textMain))
                (findViewById<View>(R.id.new_event_title) as EditText?)?.setHintTextColor(resources.getColor(R.color.textMain))
                (findViewById<View>(R.id.new_event_title) as EditText?)?.setBackgroundResource(R.drawable.round_corners_10_controls_background)

                //check validation
                presenter?.title = s
                (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled = presenter?.isValidFields() ?: false
            }
        })
        (findViewById<View>(R.id.new_event_description) as TextView?)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                (findViewById<View>(R.id.new_event_description) as EditText?)?.setTextColor(resources.getColor(R.color.textMain))
                (findViewById<View>(R.id.new_event_description) as EditText?)?.setHintTextColor(resources.getColor(R.color.textNotActive))
                (findViewById<View>(R.id.new_event_description) as EditText?)?.setBackgroundResource(R.drawable.round_corners_10_controls_background)

                // Same pattern as the title: store the new text, then recompute the button state.
                presenter?.description = s
                (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled = presenter?.isValidFields() ?: false
            }
        })
        (findViewById<View>(R.id.new_event_ticket) as TextView?)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                (findViewById<View>(R.id.new_event_ticket) as TextView?)?.setTextColor(resources.getColor(R.color.textMain))
                (findViewById<View>(R.id.new_event_ticket) as TextView?)?.setHintTextColor(resources.getColor(R.color.textNotActive))
                // The presenter receives the trimmed text, so "  x  " is stored as "x".
                presenter?.ticketURL = s?.trim()
                (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled = presenter?.isValidFields() ?: false
            }
        })

        (findViewById<View?>(R.id.new_event_image_name) as TextView?)?.setOnClickListener {
            // Position 0 opens the camera in image mode, and position 1 opens the gallery for one
            // photo. Position 2 (cancel) or any other value does nothing.
            DialogsManager.showOptionsAlert(this@CreateEventActivity, arrayOf(K.string.camera(), K.string.photoLibrary(), K.string.cancel())) { position ->
                when (position) {
                    0 -> NavigationManager.getInstance(this@CreateEventActivity)?.navigateToCamera(NavigationManager.CameraMode.MODE_IMAGE)
                    1 -> NavigationManager.getInstance(this@CreateEventActivity)?.navigateToGallery(1, GalleryActivity.MODE_PHOTO)
                }
            }
        }

        // Captured once here; the create click listener keeps using this captured value.
        val editEvent = presenter?.editEvent != null
        if (editEvent) {
            (findViewById<View?>(R.id.new_event_toolbar_title) as TextView?)?.text = K.string.editEvent()
            // Uses setText, which fires the text watchers registered above and so also fills
            // presenter.title and description. The watchers must be attached before this call.
            setEditEventFields(presenter?.editEvent)
        }

        (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.setOnClickListener {
            // The button still receives clicks while disabled, so this branch decides between
            // submitting and showing validation hints.
            if ((findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled == true) {
                if (editEvent) {
                    presenter?.updateEvent()
                } else {
                    // Analytics are sent only when creating, never when updating.
                    AnalyticsManager.getInstance(this)?.sendGeneralEvent("Started creating the event", "Add Event", null)
                    presenter?.createEvent()
                }
            } else {
                // Marks an empty title with the primary border and colour. The title's watcher
                // clears this on the next edit.
                if ((findViewById<View?>(R.id.new_event_title) as EditText?)?.text?.isEmpty() == true) {
                    (findViewById<View?>(R.id.new_event_title) as EditText?)?.setBackgroundResource(R.drawable.round_corners_10_controls_background_with_border_primary)
                    (findViewById<View?>(R.id.new_event_title) as EditText?)?.setTextColor(resources.getColor(R.color.primary))
                    (findViewById<View?>(R.id.new_event_title) as EditText?)?.setHintTextColor(resources.getColor(R.color.primary))
                }
                // Same highlighting for an empty description.
                if ((findViewById<View?>(R.id.new_event_description) as EditText?)?.text?.isEmpty() == true) {
                    (findViewById<View?>(R.id.new_event_description) as EditText?)?.setBackgroundResource(R.drawable.round_corners_10_controls_background_with_border_primary)
                    (findViewById<View?>(R.id.new_event_description) as EditText?)?.setTextColor(resources.getColor(R.color.primary))
                    (findViewById<View?>(R.id.new_event_description) as EditText?)?.setHintTextColor(resources.getColor(R.color.primary))
                }
                // An empty ticket field is never flagged. A non-empty one is flagged only when its
                // whole text fails to match PatternsCompat.AUTOLINK_WEB_URL.
                if ((findViewById<View?>(R.id.new_event_ticket) as EditText?)?.text?.isNotEmpty() == true
                        && (findViewById<View?>(R.id.new_event_ticket) as EditText?)?.text?.let { Regex(PatternsCompat.AUTOLINK_WEB_URL.pattern()).matches(it) } != true) {
                    (findViewById<View?>(R.id.new_event_ticket) as EditText?)?.setTextColor(resources.getColor(R.color.primary))
                    (findViewById<View?>(R.id.new_event_ticket) as EditText?)?.setHintTextColor(resources.getColor(R.color.primary))
                }
            }
        }
    }

    /**
     * Copies an existing event into the form. Each setter here also updates the presenter and the
     * button state.
     */
    private fun setEditEventFields(editEvent: Event?) {
        (findViewById<View>(R.id.new_event_title) as EditText?)?.setText(editEvent?.title)
        (findViewById<View>(R.id.new_event_description) as EditText?)?.setText(editEvent?.description)
        // Storing the existing photo URL lets the event count as having a cover without uploading
        // again. The URL itself is shown as the image name.
        presenter?.photoUrl = editEvent?.photo
        setImageName(editEvent?.photo)
        setPlace(editEvent?.place)
        // The event stores seconds, while setDate expects milliseconds, so 1,700,000,000 becomes
        // 1,700,000,000,000.
        setDate((editEvent?.timestamp?.times(1000)))
        // The ticket field is filled only when the event has a ticket URL.
        editEvent?.ticketURL?.let { (findViewById<View>(R.id.new_event_ticket) as EditText?)?.setText(it) }
    }

    /**
     * Shows the spinner on the create button in addition to the base loader.
     */
    override fun showLoader() {
        (findViewById<View?>(R.id.new_event_create) as ProgressableButtonView?)?.showLoader()
        super.showLoader()
    }

    /**
     * Hides both the button spinner and the base loader.
     */
    override fun hideLoader() {
        (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.hideLoader()
        super.hideLoader()
    }

    /**
     * If the image field still shows the uploading placeholder set in onActivityResult, it is
     * cleared so a failed upload leaves the field empty.
     */
    override fun showError(message: String?) {
        if ((findViewById<View>(R.id.new_event_image_name) as TextView?)?.text == (K.string.postUploading())) {
            (findViewById<View>(R.id.new_event_image_name) as TextView?)?.text = ""
        }
        super.showError(message)
    }

    /**
     * Shows the name, then re-checks validity, since a cover image affects whether create is
     * allowed.
     */
    override fun setImageName(name: String?) {
        (findViewById<View>(R.id.new_event_image_name) as TextView?)?.text = name
        (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled = presenter?.isValidFields() ?: false
    }

    /**
     * Handles three request codes independently: location search, camera and gallery. A result is
     * applied only when resultCode is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SearchLocationActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // The attachment's type is forced to the lowercased LOCATION name, and its subtitle is
            // dropped before it is stored as the place.
            val attachment: Attachment? = data?.getParcelableExtra("location_attachment")
            attachment?.type = MediaType.LOCATION.name.lowercase(Locale.getDefault())
            attachment?.subtitle = null
            setPlace(attachment)
        }
        // Camera output is used only if it is an image. Its orientation is normalised before the
        // upload starts, and the placeholder text shown meanwhile is the one showError looks for.
        if (requestCode == CameraActivity.REQUEST_CODE && resultCode == RESULT_OK && FileUtils.isImageFile(this@CreateEventActivity, data?.data)) {
            ImageUtils.normalizePhotoOrientation(this@CreateEventActivity, data?.data)
            (findViewById<View>(R.id.new_event_image_name) as TextView?)?.text = K.string.postUploading()
            presenter?.uploadImage(data?.data)
        }
        if (requestCode == GalleryActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            val files = data?.getParcelableArrayListExtra<GalleryFile>(GalleryActivity.SELECTED_MEDIA)
            // Only the first selected file is used, and only if it is an image.
            if (files != null && files.isNotEmpty() && FileUtils.isImageFile(this@CreateEventActivity, files[0]?.imageUri)) {
                (findViewById<View>(R.id.new_event_image_name) as TextView?)?.text = K.string.postUploading()
                presenter?.uploadImage(files[0]?.imageUri)
            }
        }
    }

    /**
     * Set place attachment
     * @param attachment
     */
    private fun setPlace(attachment: Attachment?) {
        // Stores the place, shows its title (blank when null) and recomputes the button state.
        presenter?.place = attachment
        (findViewById<View>(R.id.new_event_location_name) as TextView?)?.text = attachment?.title
        (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled = presenter?.isValidFields() ?: false
    }

    /**
     * A null value in any of the five parts throws NullPointerException.
     */
    override fun onDateTimeSelected(year: Int?, month: Int?, dayOfMonth: Int?, currentHour: Int?, currentMinute: Int?) {
        // Calendar's month is zero-based, so month 3 means April. Seconds and milliseconds are not
        // reset by this set call and keep the current time's values.
        val calendar = Calendar.getInstance()

        calendar.set(
                year ?: throw NullPointerException(),
                month ?: throw NullPointerException(),
                dayOfMonth ?: throw NullPointerException(),
                currentHour ?: throw NullPointerException(),
                currentMinute ?: throw NullPointerException()
        )
        setDate(calendar.getTimeInMillis())
    }

    /**
     * Takes milliseconds since the epoch and stores them in the presenter before formatting them
     * for display.
     */
    private fun setDate(ts: Long?) {
        presenter?.timestamp = ts

        // SimpleDateFormat formats a Long as epoch milliseconds. Both parts use the same ts, so
        // the date and time shown always describe one instant.
        val date = dateFormat.format(ts).plus(" ").plus(K.string.at()).plus(" ").plus(timeFormat.format(ts))
        (findViewById<View>(R.id.new_event_date) as TextView?)?.text = (date)
        (findViewById<View>(R.id.new_event_create) as ProgressableButtonView?)?.isClickEnabled = presenter?.isValidFields() ?: false
    }

    /**
     * Called from the back button with null, so a result is set only when a saved event is passed
     * in and the caller asked for one.
     */
    override fun finish(newEvent: Event?) {
        if (isReturnResult && newEvent != null) {
            val intent = Intent()
            intent.putExtra(EVENT_EXTRA, newEvent)
            setResult(RESULT_OK, intent)
        }
        // The transition is overridden after finishing, so the screen slides down instead of using
        // the default animation.
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }

    companion object {

        /**
         * The same key carries the event to edit into this screen and the saved event back out.
         */
        const val EVENT_EXTRA = "event"
        const val IS_RETURN_RESULT = "is_return_result"
        const val REQUEST_CODE = 7485
    }
}
