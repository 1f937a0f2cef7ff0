/*
 * On click, flips the parent activity between portrait and landscape, then posts
 * PlayerRotationResetRunnable on the main looper to allow rotation again five seconds later.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.os.Handler
import android.os.Looper
import android.view.View
import com.veltaza.feedc.extensions.isLandscape
import com.veltaza.feedc.extensions.isPortrait
import com.veltaza.feedc.extensions.setLandscape
import com.veltaza.feedc.extensions.setPortrait

class OrientationToggleListener(val fragment: WatchStreamFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        val res = fragment.resources
        if(res.isLandscape()) {
            fragment.getParentActivity()?.setPortrait()
        } else if(res.isPortrait()) {
            fragment.getParentActivity()?.setLandscape()
        }
        // This is posted even when neither orientation matched, and each click posts its own
        // reset, so rapid clicks queue several.
        Handler(Looper.getMainLooper()).postDelayed(
                PlayerRotationResetRunnable(this),
                5000)
    }
}
