/*
 * Contract the presenter uses to push user data back into the security screen.
 */
package com.veltaza.feedc.screens.settings.security

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.UserModel

interface SecurityView : BaseView {

    fun setData(userModel: UserModel?)

}
