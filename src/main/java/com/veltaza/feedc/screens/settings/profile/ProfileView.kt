/*
 * Callbacks that ProfilePresenter uses to show the user model, mark or clear errors on single
 * fields, ask for a save, leave the screen and report load failures.
 */
package com.veltaza.feedc.screens.settings.profile

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.FieldErrorType

interface ProfileView : BaseView {
    fun loadAvatar(photo: Any?)
    fun loadCover(cover: Any?)
    fun setUserModel(userModel: UserModel)
    fun showValidationError(message: String, filed: FieldErrorType)
    fun hideValidationError(filed: FieldErrorType)
    fun update()
    fun navigateBack()
    fun showLoadingError(errorMessage: String?)

}
