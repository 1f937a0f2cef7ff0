/*
 * Declares no members of its own; everything comes from BaseView.
 */
package com.veltaza.feedc.screens.settings.delete_account

import com.veltaza.feedc.base.BaseView

interface DeleteAccountView : BaseView
