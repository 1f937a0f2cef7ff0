package com.veltaza.feedc.search

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veltaza.feedc.R
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.testing.TestApp
import org.robolectric.Shadows.shadowOf

/** Taps the launcher icon with the location allowed, waits for the main screen and shows its bottom tab [tab]. */
fun openTab(tab: Int): MainActivity {
    shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    TestApp.launchApp()
    val main = TestApp.next<MainActivity>(30_000)
    TestApp.settle()
    main.findViewById<TabLayout>(R.id.bottom_navigation)!!.getTabAt(tab)!!.select()
    TestApp.settle()
    return main
}

/** The texts of the views with id [id] in the rows the list shows. */
fun RecyclerView.texts(id: Int): List<String> =
    (0 until childCount).map { getChildAt(it).findViewById<TextView>(id)?.text.toString() }

/** The row of the list whose view [id] shows [text]. */
fun RecyclerView.row(id: Int, text: String): View = getChildAt(texts(id).indexOf(text))

/** The shown view under this one whose text is [text], if any. */
fun View.withText(text: String): TextView? = when {
    !isShown -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}
