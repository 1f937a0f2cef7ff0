/*
 * Loads the user's profile into the view and checks the name and username against limits from
 * ConfigManager.validationModel. It also uploads images chosen on the device to Firebase Storage
 * and saves the edited profile through SettingsRepository. Chosen images wait in devicePhotoUri
 * and deviceCoverUri until tryToUpdate uploads them one at a time. Each upload success stores its
 * download URL in photo or cover, clears the device URI and calls tryToUpdate again. Once both
 * device URIs are null, the view is asked to update. A successful save changes the shared
 * ConfigManager.userModel in place, stores it, posts it on EventBus and sends the view back.
 */
package com.veltaza.feedc.screens.settings.profile

import android.content.Context
import android.net.Uri

import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseRequestObserver
import com.veltaza.feedc.eventbus.ChangeUserProfileEvent
import com.veltaza.feedc.extensions.isMonotonous
import com.veltaza.feedc.models.enums.FieldErrorType
import com.veltaza.feedc.network.CompletionImageListener
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.uploading.FirebaseStorageManager
import com.veltaza.feedc.repository.AuthRepository
import com.veltaza.feedc.repository.ConfigRepository
import com.veltaza.feedc.repository.SettingsRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class ProfilePresenter(context: Context, view: ProfileView)
    : BasePresenter<ProfileView>(context, view) {

    /**
     * Remote image URLs. They are first set from the loaded user model, replaced by download URLs
     * after uploads, and sent as they are by update(...).
     */
    var photo: String? = null
    var cover: String? = null

    /**
     * Images chosen on the device but not yet uploaded. A non-null value makes tryToUpdate upload
     * it and makes isChangedProfile report a change.
     */
    var devicePhotoUri: Uri? = null
    var deviceCoverUri: Uri? = null

    /**
     * On success the data is read from ConfigManager.userModel, not from the json argument. photo
     * and cover are set from that model after the view receives it.
     */
    fun getProfile() {
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                ConfigManager.userModel?.let {
                    view?.setUserModel(it) }
                photo = ConfigManager.userModel?.photo
                cover = ConfigManager.userModel?.cover
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                view?.showLoadingError(error.localizedMessage)
            }
        }
        ConfigRepository.requestUserInfo(observer)
        rememberObserver(observer)
    }

    fun checkUsername(username: String?) {
        onClear()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideValidationError(FieldErrorType.USERNAME)
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.showValidationError(error.localizedMessage, FieldErrorType.USERNAME)
            }
        }
        // subscribeOn acts on the source wherever it sits in the chain, so the check runs on the
        // io scheduler and the observer is called on the main thread.
        AuthRepository.checkUsername(username)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())?.subscribe(observer)
        rememberObserver(observer)
    }


    /**
     * If the download URI is null, photo becomes null. On error nothing is retried and
     * devicePhotoUri stays set, so a later tryToUpdate uploads the same image again.
     */
    fun uploadAvatar(userPhotoUri: Uri) {
        FirebaseStorageManager.uploadProfileImage(userPhotoUri, object : CompletionImageListener {
            override fun onSuccess(downLoadUri: Uri?) {
                this@ProfilePresenter.photo =
                    downLoadUri?.toString()
                // Clearing this before tryToUpdate is what moves the chain on; if it stayed set,
                // tryToUpdate would upload the same avatar again and again.
                devicePhotoUri = null
                tryToUpdate()
            }

            override fun onError(error: String?) {
                view?.hideLoader()
                view?.showError(error)
            }
        })
    }

    /**
     * Works like uploadAvatar but for the cover. A failed cover upload leaves any avatar URL
     * already stored in photo.
     */
    fun uploadCover(coverPhotoUri: Uri) {
        FirebaseStorageManager.uploadProfileCover(coverPhotoUri, object : CompletionImageListener {
            override fun onSuccess(downLoadUri: Uri?) {
                this@ProfilePresenter.cover =
                    downLoadUri?.toString()
                deviceCoverUri = null
                tryToUpdate()
            }

            override fun onError(error: String?) {
                view?.hideLoader()
                view?.showError(error)
            }
        })
    }

    fun update(name: String?, username: String?, website: String?, bio: String?) {
        // A null or empty name or username stops here, before any request, and hides the loader.
        // For example, a name of "" shows errorNameRequired.
        if ((name ?: "").isEmpty()) {
            showError(K.string.errorNameRequired())
            hideLoader()
            return
        }
        if ((username ?: "").isEmpty()) {
            showError(K.string.errorUsernameRequired())
            hideLoader()
            return
        }
        view?.showLoader()
        val observer = object : BaseRequestObserver() {
            override fun onRequestSuccess(json: Any) {
                view?.hideLoader()
                // The shared model is changed in place, so the object passed to updateUserInfo and
                // to the event is the same instance that other readers of ConfigManager.userModel
                // see.
                ConfigManager.userModel?.apply {
                    firstName = name
                    this.username = username
                    this.about = bio
                    this.website = website
                    this.photo = this@ProfilePresenter.photo
                    this.cover = this@ProfilePresenter.cover
                }
                ConfigManager.updateUserInfo(ConfigManager.userModel)
                EventBus.getDefault().post(ChangeUserProfileEvent(ConfigManager.userModel))
                view?.navigateBack()
            }

            override fun onRequestError(error: Throwable, code: Int?, errorField: String?) {
                view?.hideLoader()
                // A server field name that maps to a FieldErrorType puts the message on that
                // field. A null or unknown name shows a general error instead.
                val field = FieldErrorType.getErrorFieldOrNull(errorField)
                if (field != null) {
                    view?.showValidationError(error.localizedMessage, field)
                } else {
                    view?.showError(error.localizedMessage)
                }
            }
        }
        SettingsRepository.updateUserProfile(name, username, website, bio, photo, cover)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(observer)
        rememberObserver(observer)
    }

    /**
     * Only forwards to the view, which supplies the field values for the save.
     */
    fun update() {
        view?.update()
    }


    // Uploads pending device images one at a time, then asks the view to save the profile
    fun tryToUpdate() {
        // Example: with both URIs set, the avatar is uploaded first and its callback comes back
        // here. Then the cover is uploaded and its callback comes back again. Only then does
        // view.update run.
        if (devicePhotoUri != null) {
            uploadAvatar(devicePhotoUri!!)
        } else if (deviceCoverUri != null) {
            uploadCover(deviceCoverUri!!)
        } else {
            view?.update()
        }
    }

    /**
     * Checks the first name, then the username, and returns false at the first failure with the
     * error shown on that field. The first-name error is cleared only after all its checks pass. A
     * missing validation model or missing min/max throws a NullPointerException through !!. A null
     * first name counts as length 0 for the minimum check and skips the pattern and monotony
     * checks.
     */
    fun validateFields(firstName: String?, username: String?): Boolean {
        // Example: with min 2, "A" has length 1, which is below 2, so the too-short error shows
        // with the minimum.
        if (firstName?.isEmpty() == true || (firstName?.length ?: 0) < ConfigManager.validationModel?.fullNameValidation?.min!!) {
            view?.showValidationError(
                K.string.errorTextIsTooShort(
                    K.string.fullName(), K.string.errorCharacterMinimum(
                        ConfigManager.validationModel?.fullNameValidation?.min
                    )
                ), FieldErrorType.FIRST_NAME
            )
            return false
        }

        if (!firstName.isNullOrEmpty() && firstName.length > ConfigManager.validationModel?.fullNameValidation?.max!!) {
            view?.showValidationError(
                K.string.errorTextIsTooLong(
                    K.string.fullName(), K.string.errorCharacterMaximum(
                        ConfigManager.validationModel?.fullNameValidation?.max
                    )
                ), FieldErrorType.FIRST_NAME
            )
            return false
        }

        // Letters of any script, spaces, dots, apostrophes and hyphens
        if (firstName?.matches(Regex("^[\\p{L} .'-]+$")) == false) {
            view?.showValidationError(
                K.string.errorPleaseWriteRealName(),
                FieldErrorType.FIRST_NAME
            )
            return false
        }

        if (firstName != null && firstName.isMonotonous(3)) {
            view?.showValidationError(
                K.string.errorPleaseWriteRealName(),
                FieldErrorType.FIRST_NAME
            )
            return false
        }

        view?.hideValidationError(FieldErrorType.FIRST_NAME)

        // Same limits logic as the first name, but read from userNameValidation. For example, with
        // max 20, a 21-character username fails the next check.
        if (username?.isEmpty() == true || (username?.length ?: 0) < ConfigManager.validationModel?.userNameValidation?.min!!) {
            view?.showValidationError(
                K.string.errorTextIsTooShort(
                    K.string.username(), K.string.errorCharacterMinimum(
                        ConfigManager.validationModel?.userNameValidation?.min
                    )
                ), FieldErrorType.USERNAME
            )
            return false
        }

        if (!username.isNullOrEmpty() && username.length > ConfigManager.validationModel?.userNameValidation?.max!!) {
            view?.showValidationError(
                K.string.errorTextIsTooLong(
                    K.string.username(), K.string.errorCharacterMaximum(
                        ConfigManager.validationModel?.userNameValidation?.max
                    )
                ), FieldErrorType.USERNAME
            )
            return false
        }

        // Only lowercase ASCII letters, digits and underscores pass. "John_1" fails because of its
        // capitals.
        if (username?.matches(Regex("^[a-z0-9_]*$")) == false) {
            view?.showValidationError(K.string.errorUsernameInvalid(), FieldErrorType.USERNAME)
            return false
        }

        view?.hideValidationError(FieldErrorType.USERNAME)
        return true
    }

    fun isChangedProfile(
        firstName: String?, username: String?, website: String?,
        about: String?
    ): Boolean {
        val userModel = ConfigManager.userModel
        // Null and empty count as equal in the four text comparisons, so an empty field against a
        // null model value is no change. Any pending device image counts as a change. photo and
        // cover are compared directly with the model's values, so a null against a stored URL is a
        // change.
        return (firstName ?: "") != (userModel?.firstName ?: "")
                || (username ?: "") != (userModel?.username ?: "")
                || (website ?: "") != (userModel?.website ?: "")
                || (about ?: "") != (userModel?.about ?: "")
                || devicePhotoUri != null
                || deviceCoverUri != null
                || photo != userModel?.photo
                || cover != userModel?.cover
    }
}
