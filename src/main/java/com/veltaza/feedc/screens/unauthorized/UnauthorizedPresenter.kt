/*
 * Presenter for both unauthorized screens, adding nothing to BasePresenter.
 */
package com.veltaza.feedc.screens.unauthorized

import android.content.Context
import com.veltaza.feedc.base.BasePresenter

class UnauthorizedPresenter(context: Context, view: UnauthorizedView) : BasePresenter<UnauthorizedView>(context, view)
