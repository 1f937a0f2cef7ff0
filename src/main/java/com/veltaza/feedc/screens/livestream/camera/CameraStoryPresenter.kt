/*
 * Binds BasePresenter to CameraStoryView without adding any behaviour of its own.
 */
package com.veltaza.feedc.screens.livestream.camera

import android.content.Context
import com.veltaza.feedc.base.BasePresenter

class CameraStoryPresenter(context: Context, view: CameraStoryView) :
    BasePresenter<CameraStoryView>(context, view)
