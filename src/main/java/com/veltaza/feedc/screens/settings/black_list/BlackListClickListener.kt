/*
 * Callback that passes the user of a tapped row action to its host.
 */
package com.veltaza.feedc.screens.settings.black_list

import com.veltaza.feedc.models.UserModel

interface BlackListClickListener {
    fun onBlackListUSerClicked(userModel: UserModel?)
}
