/*
 * Builds the three welcome pages in code. Each page is a vertical LinearLayout holding an image
 * that takes the spare height, a bold title and a three-line subtitle. Content comes from three
 * parallel lists read at the pager position. The layout returned by instantiateItem also serves as
 * the page key that isViewFromObject matches and destroyItem removes.
 */
package com.veltaza.feedc.screens.welcome

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.utils.SystemUtils

class WelcomePagerAdapter(private val context: Context) : PagerAdapter() {

    /**
     * The titles, subTitles and images lists are read at the same index, so all three must keep as
     * many entries as getCount returns.
     */
    private val titles = arrayListOf(K.string.newWelcomeTitle(),
            K.string.newWelcomeTitle1(), K.string.newWelcomeTitle2())
    private val subTitles = arrayListOf(K.string.newWelcomeSubtitle(),
            K.string.newWelcomeSubtitle1(), K.string.newWelcomeSubtitle2())
    private val images = arrayListOf(R.drawable.image_welcome, R.drawable.image_welcome1,
            R.drawable.image_welcome2)


    /**
     * Fixed at 3 to match the lists; a larger value would make instantiateItem index past their
     * end.
     */
    override fun getCount(): Int {
        return 3
    }

    /**
     * This works because instantiateItem returns the page view itself as its key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val layout = LinearLayout(context)
        val padding = layout.resources.dp2px(24f)
        layout.gravity = Gravity.BOTTOM
        layout.orientation = LinearLayout.VERTICAL

        val image = ImageView(layout.context)
        val imageLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Weight 1 gives the image all the height left after the title and subtitle, which pushes
        // the text to the bottom.
        imageLayoutParams.weight = 1f
        image.layoutParams = imageLayoutParams
        image.scaleType = ImageView.ScaleType.CENTER_INSIDE
        image.setImageResource(images[position])

        // The safe cast passes null instead of throwing when the context is not a BaseActivity.
        SystemUtils.attachServerChangeModeView(image.context as? BaseActivity<*>, image)
        layout.addView(image)

        val title = TextView(layout.context)
        val titleLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // If dp2px(24f) yields 48, the title gets 48 on each side and a top margin of 48*2/3f =
        // 32, while the subtitle gets 48/3f = 16.
        titleLayoutParams.setMargins(padding, (padding * 2 / 3f).toInt(), padding, 0)
        title.layoutParams = titleLayoutParams
        title.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        title.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
        title.textSize = 20f
        title.setTextColor(title.resources.getColor(R.color.textMain))
        title.text = titles[position]

        layout.addView(title)

        val subtitle = TextView(layout.context)
        val subtitleLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        subtitleLayoutParams.setMargins(padding, (padding / 3f).toInt(), padding, 0)
        subtitle.layoutParams = subtitleLayoutParams
        // The subtitle is always three lines tall whatever its text, so the title and image keep
        // the same height on every page.
        subtitle.setLines(3)
        subtitle.gravity = Gravity.CENTER_HORIZONTAL
        subtitle.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue)
        subtitle.textSize = 14f
        subtitle.setTextColor(subtitle.resources.getColor(R.color.textMain))
        subtitle.text = subTitles[position]

        layout.addView(subtitle)

        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem only ever returns the LinearLayout it builds.
        container.removeView(`object` as View)
    }

}
