package com.veltaza.feedc.posts

import android.widget.TextView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextView

/**
 * The app's `AppCompatTextView.setTextAsync` extension (extensions/TextView_Extensions.kt) is compiled here against
 * android-all, whose TextView has a hidden member of the same name; the member wins, so the app's calls land on it
 * and the text is never set (on a device, built against the public SDK, the extension runs and sets the text).
 * This shadow makes that hidden member set the text, as the extension does.
 */
@Implements(TextView::class)
class AsyncTextShadow : ShadowTextView() {
    @RealObject private lateinit var view: TextView

    @Implementation
    protected fun setTextAsync(text: CharSequence?): Runnable {
        view.text = text
        return Runnable { }
    }
}
