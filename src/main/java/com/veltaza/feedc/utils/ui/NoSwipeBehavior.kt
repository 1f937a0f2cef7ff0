/*
 * Bottom bar behavior that refuses swipe dismissal for every child view.
 */
package com.veltaza.feedc.utils.ui

import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar

class NoSwipeBehavior() : BaseTransientBottomBar.Behavior() {

    override fun canSwipeDismissView(child: View): Boolean {
        return false
    }
}
