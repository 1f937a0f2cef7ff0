/*
 * Runs the profile edit screen. It shows name, username, bio, website, avatar and cover, checks
 * the text as it is typed, lets the user pick images, and passes edits to ProfilePresenter.
 * onViewCreated creates the presenter, asks it for the profile and wires every listener. The
 * presenter then fills the screen back through setUserModel, loadAvatar, loadCover and the
 * validation-error methods. Picked images come back through onActivityResult. Camera and gallery
 * avatars go through cropping, while gallery covers are used as they are. The isCoverLoad flag,
 * set in openCoverSelector, tells onActivityResult which image a gallery result belongs to.
 */
package com.veltaza.feedc.screens.settings.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.core.util.PatternsCompat

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.addFilter
import com.veltaza.feedc.extensions.removeLastChar
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.extensions.showSnackBarWithAction
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.FieldErrorType
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.gallery.GalleryActivity
import com.veltaza.feedc.screens.media.CameraActivity
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import com.google.android.material.appbar.AppBarLayout
import com.yalantis.ucrop.UCrop

import kotlinx.android.synthetic.main.screen_profile.*

import kotlin.math.abs

class ProfileFragment : BaseFragment<BaseActivity<*>, ProfilePresenter>(), ProfileView, AppBarLayout.OnOffsetChangedListener {

    override fun getLayoutResource(): Int {
        return R.layout.screen_profile
    }

    /**
     * Only the cover picker sets this to true. onActivityResult reads it to send a gallery result
     * to the cover instead of to avatar cropping. It then sets it back to false after every
     * result, so it never carries over to a later pick.
     */
    private var isCoverLoad = false

    override fun initTextFieldsRemote() {
        profile_first_name_label?.text = K.string.fullName()
        profile_username_label?.text = K.string.username()
        profile_bio_label?.text = K.string.aboutMe()
        profile_bio?.hint = K.string.aboutMePlaceholder()
        profile_website?.hint = K.string.website()
        save?.text = K.string.save()
        profile_website_label?.text = K.string.website()
        profile_bio_optional_label?.text = K.string.optional()
        profile_website_optional_label?.text = K.string.optional()

        // Uses 120 when the config has no about-validation limit. The same number drives both the
        // label and the LengthFilter, so with max 120 the label shows 120 and input stops at 120
        // characters.
        val max = ConfigManager.validationModel?.aboutValidation?.max ?: 120
        profile_bio_max_length_label?.text = K.string.characterMax(max)
        profile_bio?.addFilter(InputFilter.LengthFilter(max))

        // The toolbar starts transparent over the cover, so the back icon starts white, matching
        // the not-scrolled branch of onOffsetChanged.
        back?.setImageColorResId(android.R.color.white)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter stays null when there is no context, and then every presenter?. call below
        // does nothing.
        presenter = context?.let { ProfilePresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        presenter?.getProfile()

        back?.setOnClickListener { parentActivity?.onBackPressed() }

        app_bar?.addOnOffsetChangedListener(this)

        user_avatar?.setOnClickListener { openAvatarSelector() }

        profile_cover?.setOnClickListener { openCoverSelector() }

        save?.setOnClickListener {
            if (presenter != null) {
                val firstName = profile_first_name?.text?.toString()
                val userName = profile_username?.text?.toString()

                // Name and username must pass validateFields before the website is checked at all.
                if (presenter!!.validateFields(firstName, userName)) {

                    val website = profile_website?.text?.toString()
                    // The website is optional, so an empty field skips the check. matches needs
                    // the whole text to fit the URL pattern, so any extra text after a valid
                    // address still fails.
                    if (!website.isNullOrEmpty() && !PatternsCompat.AUTOLINK_WEB_URL.toRegex().matches(website)) {
                        SystemUtils.vibrate(100L)
                        profile_website?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
                        return@setOnClickListener
                    }

                    // The loader is shown before tryToUpdate. hideLoader hides the same progress
                    // view again.
                    showLoader()
                    presenter?.tryToUpdate()
                }
            }
        }

        profile_first_name?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                hideValidationError(FieldErrorType.FIRST_NAME)
                // Letters in any script, space, dot, apostrophe and hyphen are allowed, and empty
                // text is accepted. Typing "Ann3" shakes the field and drops the last character,
                // leaving "Ann".
                if (s != null && s.isNotEmpty() && !"^[\\p{L} .'-]+\$".toRegex().matches(s)) {
                    SystemUtils.vibrate(100L)
                    profile_first_name?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
                    profile_first_name?.removeLastChar()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        profile_username?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                hideValidationError(FieldErrorType.USERNAME)
                // Only lowercase Latin letters, digits and underscore are allowed, and * also
                // accepts empty text. "Bob" fails because of the capital B. Valid text goes to the
                // server check only when it differs from the stored username, so typing back your
                // own name sends no request.
                if (s != null && !"^[a-z0-9_]*$".toRegex().matches(s)) {
                    SystemUtils.vibrate(100L)
                    profile_username?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
                    profile_username?.removeLastChar()
                } else {
                    val userName = s.toString()
                    if (userName != ConfigManager.userModel?.username) {
                        presenter?.checkUsername(userName)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }


    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // verticalOffset is zero or negative as the bar collapses, which is why abs is used. At
        // density 2 the limit is 200px, so an offset of -300 switches to the solid background with
        // themed icons.
        if (abs(verticalOffset) > resources.dp2px(100f)) {
            toolbar?.setBackgroundResource(R.color.background)
            back?.setImageColorResId(R.color.blackToWhite)
            save?.setTextColor(resources.getColor(R.color.blackToWhite))
        } else {
            toolbar?.setBackgroundResource(android.R.color.transparent)
            back?.setImageColorResId(android.R.color.white)
            save?.setTextColor(resources.getColor(android.R.color.white))
        }
    }


    override fun update() {
        if (presenter != null) {
            // Only the first name is capitalized, for example "anna" becomes "Anna". The other
            // fields are sent as typed, and each is null if its view is gone.
            val firstName = profile_first_name?.text?.toString()?.capitalize()
            val userName = profile_username?.text?.toString()
            val website = profile_website?.text?.toString()
            val about = profile_bio?.text?.toString()

            presenter?.update(firstName, userName, website, about)
        }
    }

    /**
     * Setting the username text also runs the username watcher above.
     */
    override fun setUserModel(userModel: UserModel) {
        profile_first_name?.setText(userModel.firstName)
        profile_username?.setText(userModel.username)
        profile_bio?.setText(userModel.about)
        loadAvatar(userModel.photo)
        loadCover(userModel.cover)
        profile_website?.setText(userModel.website)
    }

    /**
     * The photo can be any source ImageUtils accepts. Null shows the controlsBackground colour
     * instead of an image.
     */
    override fun loadAvatar(photo: Any?) {
        if (photo != null) {
            ImageUtils.loadAvatar(user_avatar, photo)
        } else {
            user_avatar?.setImageResource(R.color.controlsBackground)
        }
    }

    override fun loadCover(cover: Any?) {
        if (cover != null) {
            ImageUtils.loadImage(profile_cover, cover)
        } else {
            profile_cover?.setImageResource(R.color.controlsBackground)
        }
    }

    override fun showLoader() {
        progress?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        progress?.gone()
        super.hideLoader()
    }

    override fun showLoadingError(errorMessage: String?) {
        // The alert has only a cancel label and is given navigateBack as its last callback.
        DialogsManager.showAlert(parentActivity, errorMessage, null, null, K.string.cancel(), null) { navigateBack() }
    }


    /**
     * Remove is offered when a cropped photo is waiting, or when the presenter has a real photo
     * value. The literal string "null" marks a removed photo, so it does not count.
     */
    private fun openAvatarSelector() {
        val options = arrayListOf(K.string.takePhoto(), K.string.photoLibrary())
        if (presenter?.devicePhotoUri != null) {
            options.add(K.string.remove())
        } else if (presenter?.photo != null && presenter?.photo != "null") {
            options.add(K.string.remove())
        }

        // Returns before the sheet opens if no activity is attached.
        val activity = parentActivity ?: return
        DialogsManager.showOptionsBottomSheet(parentActivity, options.toTypedArray(), onOptionClicked = object : OptionClickListener {
            override fun onOptionBottomSheetClicked(option: String) {
                when (option) {
                    K.string.takePhoto() -> PermissionManager.requestCameraPermission(activity) { NavigationManager.getInstance(activity)?.navigateToCamera(NavigationManager.CameraMode.MODE_IMAGE) }
                    K.string.photoLibrary() -> PermissionManager.requestLibraryPermission(activity) { NavigationManager.getInstance(activity)?.navigateToGallery(1, GalleryActivity.MODE_PHOTO) }
                    K.string.remove() -> {
                        // Remove sets the marker and drops any pending cropped photo. Undo
                        // restores only the photo from ConfigManager.userModel, so a crop made
                        // before removing is not brought back.
                        presenter?.photo = "null"
                        presenter?.devicePhotoUri = null
                        loadAvatar(null)
                        parentActivity?.showSnackBarWithAction((view as? ViewGroup)?.getChildAt(0), K.string.pictureRemoved(), actionText = K.string.undo(), action = {
                            presenter?.photo = ConfigManager.userModel?.photo
                            loadAvatar(presenter?.photo)
                        })
                    }
                }
            }
        })
    }

    /**
     * The cover can only come from the gallery, so the sheet has no camera option.
     */
    private fun openCoverSelector() {
        val options = arrayListOf(K.string.photoLibrary())
        if (presenter?.deviceCoverUri != null) {
            options.add(K.string.remove())
        } else if (presenter?.cover != null && presenter?.cover != "null") {
            options.add(K.string.remove())
        }

        val activity = parentActivity ?: return
        DialogsManager.showOptionsBottomSheet(parentActivity, options.toTypedArray(), onOptionClicked = object : OptionClickListener {
            override fun onOptionBottomSheetClicked(option: String) {
                when (option) {
                    K.string.photoLibrary() -> PermissionManager.requestLibraryPermission(activity) {
                        // The flag is set only after library permission is granted, right before
                        // the gallery opens.
                        isCoverLoad = true
                        NavigationManager.getInstance(activity)?.navigateToGallery(1, GalleryActivity.MODE_PHOTO)
                    }
                    K.string.remove() -> {
                        presenter?.cover = "null"
                        presenter?.deviceCoverUri = null
                        loadCover(null)
                        parentActivity?.showSnackBarWithAction((view as? ViewGroup)?.getChildAt(0), K.string.pictureRemoved(), actionText = K.string.undo(), action = {
                            presenter?.cover = ConfigManager.userModel?.cover
                            loadCover(presenter?.cover)
                        })
                    }
                }
            }
        })
    }

    /**
     * Returns false when there is no presenter. The first name is compared as typed, unlike
     * update, which capitalizes it.
     */
    fun isChangedProfile(): Boolean {
        if (presenter != null) {
            val firstName = profile_first_name?.text?.toString()
            val userName = profile_username?.text?.toString()
            val website = profile_website?.text?.toString()
            val about = profile_bio?.text?.toString()
            return presenter!!.isChangedProfile(firstName, userName, website, about)
        }
        return false
    }


    /**
     * Only FIRST_NAME and USERNAME have error views. Other field types are ignored here and in
     * hideValidationError.
     */
    override fun showValidationError(message: String, filed: FieldErrorType) {
        when (filed) {
            FieldErrorType.FIRST_NAME -> {
                profile_first_name_error?.visible()
                profile_first_name_error?.text = message
            }
            FieldErrorType.USERNAME -> {
                profile_username_error?.visible()
                profile_username_error?.text = message
            }
            else -> {}
        }
    }

    /**
     * Clears the text as well as hiding the view, so an old message cannot reappear if the view is
     * shown again.
     */
    override fun hideValidationError(filed: FieldErrorType) {
        when (filed) {
            FieldErrorType.FIRST_NAME -> {
                profile_first_name_error?.gone()
                profile_first_name_error?.text = ""
            }
            FieldErrorType.USERNAME -> {
                profile_username_error?.gone()
                profile_username_error?.text = ""
            }
            else -> {}
        }
    }


    /**
     * The three checks are independent and each matches its own request code. A camera image goes
     * to cropping. A cropped result becomes devicePhotoUri, gets its orientation normalized and is
     * shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CameraActivity.REQUEST_CODE && data?.data != null && resultCode == Activity.RESULT_OK) {
            parentActivity?.let { ImageUtils.cropAvatar(it, data.data) }
        }
        if (requestCode == GalleryActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.hasExtra(GalleryActivity.SELECTED_MEDIA)) {
            val files: ArrayList<GalleryFile>? = data.getParcelableArrayListExtra(GalleryActivity.SELECTED_MEDIA)
            if (!files.isNullOrEmpty()) {
                // Only the first selected file is used, since the gallery was opened with a count
                // of 1.
                val file = files[0]
                val uri = file?.imageUri
                // A cover uses the gallery URI straight away. An avatar is cropped first and
                // returns later as a UCrop result, after isCoverLoad has already been reset.
                if (isCoverLoad) {
                    presenter?.deviceCoverUri = uri
                    loadCover(presenter?.deviceCoverUri)
                } else if (parentActivity != null) {
                    ImageUtils.cropAvatar(parentActivity!!, uri)
                }
            }
        }
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK && data != null) {
            presenter?.devicePhotoUri = UCrop.getOutput(data)
            context?.let {
                ImageUtils.normalizePhotoOrientation(it, presenter?.devicePhotoUri)
            }
            loadAvatar(presenter?.devicePhotoUri)
        }
        // Reset after every result, including cancelled ones, so a cancelled cover pick does not
        // mark the next avatar pick as a cover.
        isCoverLoad = false
    }

    /**
     * Uses the activity's back handling, the same as the back button.
     */
    override fun navigateBack() {
        parentActivity?.onBackPressed()
    }
}
