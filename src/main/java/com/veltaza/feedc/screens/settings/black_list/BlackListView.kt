/*
 * Screen callbacks for removing one user row or replacing the whole list.
 */
package com.veltaza.feedc.screens.settings.black_list

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.UserModel

interface BlackListView : BaseView {
    fun removeUser(userModel: UserModel?)
    fun setListData(users: List<UserModel>)
}
