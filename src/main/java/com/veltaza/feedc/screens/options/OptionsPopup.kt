/*
 * Bottom sheet that builds its option rows in code from an array of label strings. newInstance
 * puts the labels and a dark-theme flag into the arguments and sets the listener on the instance.
 * onViewCreated reads the flag before calling super and the labels after it, then initOptions
 * builds the rows. Each row gets an icon when its label is a key in imagesMap, plus one bold line
 * of text, and a divider separates neighbouring rows. Tapping a row reports its label and then
 * dismisses the sheet.
 */
package com.veltaza.feedc.screens.options

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.utils.SystemUtils

/**
 * Shows options for long press
 */
class OptionsPopup : BaseBottomSheetFragment<BaseActivity<*>, BasePresenter<*>>() {

    /**
     * The listener is not stored in the arguments, so only the instance it was assigned to has it.
     */
    var optionClickListener: OptionClickListener? = null

    /**
     * Replaced from the arguments in onViewCreated; a missing array leaves it empty and no rows
     * are built.
     */
    var options = emptyArray<String>()
    private var isDarkTheme = false

    /**
     * Keyed by label text, so an option gets an icon only when its string equals a key exactly.
     * Several labels share one drawable, such as follow and unfollow.
     */
    private val imagesMap = hashMapOf(
            K.string.shareCopyLink() to R.drawable.ic_copy,
            K.string.openInBrowser() to R.drawable.ic_link_preview,
            K.string.camera() to R.drawable.ic_camera,
            K.string.takePhoto() to R.drawable.ic_camera,
            K.string.photoLibrary() to R.drawable.ic_gallery,
            K.string.follow() to R.drawable.ic_follow_user,
            K.string.unfollow() to R.drawable.ic_follow_user,
            K.string.savePost() to R.drawable.ic_bookmark,
            K.string.unsavePost() to R.drawable.ic_bookmark,
            K.string.reportPost() to R.drawable.ic_report_post,
            K.string.report() to R.drawable.ic_report_post,
            K.string.hideUsersPost() to R.drawable.ic_hide_user_post,
            K.string.editPost() to R.drawable.ic_pen,
            K.string.edit() to R.drawable.ic_pen,
            K.string.editEvent() to R.drawable.ic_pen,
            K.string.remove() to R.drawable.ic_trash,
            K.string.delete() to R.drawable.ic_trash,
            K.string.removeRepost() to R.drawable.ic_trash,
            K.string.blockUser() to R.drawable.ic_block,
            K.string.unblockUser() to R.drawable.ic_block,
            K.string.share() to R.drawable.ic_share,
            K.string.shareProfile() to R.drawable.ic_share
    )

    override fun getLayoutResource() = R.layout.screen_options_popup

    /**
     * Picks the sheet background from isDarkTheme, so the flag has to be set before this runs.
     */
    override fun initTextFieldsRemote() {
        if (isDarkTheme) {
            view?.setBackgroundResource(R.drawable.bottom_sheet_shape_video_gallery_cell_background)
        } else {
            view?.setBackgroundResource(R.drawable.bottom_sheet_shape_actions_background)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read before super.onViewCreated so that the flag is already set during the base class's
        // handling in that call.
        isDarkTheme = arguments?.getBoolean(DARK_THEME, false) ?: false

        super.onViewCreated(view, savedInstanceState)

        options = arguments?.getStringArray(OPTIONS) ?: emptyArray()

        initOptions()
    }

    private fun initOptions() {
        // Existing rows are removed first, so a second call rebuilds the list instead of appending
        // duplicate rows.
        view!!.findViewById<LinearLayout>(R.id.long_press_options)?.removeAllViews()

        val optionsSize = options.size
        for (index in 0 until optionsSize) {
            val option = options[index]

            val paddingHorizontal = resources.dp2px(24f)
            val itemHeight = resources.dp2px(44f)
            val margin = resources.dp2px(8f)
            val imagePadding = resources.dp2px(12f)
            val rowHeight = resources.dp2px(57f)

            val optionLayout = LinearLayout(context).apply {
                // Rows have a fixed 57dp height; CENTER_VERTICAL centres the 44dp icon and the
                // text inside it.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
                setPaddingRelative(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom)
                gravity = Gravity.CENTER_VERTICAL
                // Captures this row's label. With no listener set, a tap only dismisses the sheet.
                setOnClickListener {
                    optionClickListener?.onOptionBottomSheetClicked(option)
                    dismiss()
                }
            }

            val optionImage = ImageView(context).apply {
                layoutParams = ViewGroup.MarginLayoutParams(itemHeight, itemHeight).apply {
                    marginEnd = margin
                }
                // A 12dp inset on each side of the 44dp icon box leaves 20dp for the drawable.
                setPadding(imagePadding, imagePadding, imagePadding, imagePadding)
                scaleType = ImageView.ScaleType.FIT_CENTER

                if (isDarkTheme) {
                    setBackgroundResource(R.drawable.circle_video_gallery_controls_background)
                    setImageColorResId(R.color.videoGalleryTextMain)
                } else {
                    setBackgroundResource(R.drawable.circle_controls_background)
                    setImageColorResId(R.color.textMain)
                }
            }

            val optionText = TextView(context).apply {
                // The text fills the width left after the icon; one line with END ellipsis cuts
                // off long labels.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                textSize = 14f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END

                if (isDarkTheme) {
                    setTextColor(resources.getColor(R.color.videoGalleryTextMain))
                    setBackgroundColor(resources.getColor(R.color.videoGalleryCellBackground))
                } else {
                    setTextColor(resources.getColor(R.color.textMain))
                    setBackgroundColor(resources.getColor(R.color.actionButton))
                }
                typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
            }

            optionText.text = option

            // Labels with no entry get no icon, so their text starts right at the row padding.
            if (imagesMap.containsKey(option)) {
                imagesMap[option]?.let { optionImage.setImageResource(it) }
                optionLayout.addView(optionImage)
            }

            optionLayout.addView(optionText)
            view!!.findViewById<LinearLayout>(R.id.long_press_options)?.addView(optionLayout)

            // A divider is added only between rows, so three options get dividers after indices 0
            // and 1, two in all.
            if (index < options.size - 1) {
                view!!.findViewById<LinearLayout>(R.id.long_press_options)?.apply {
                    addView(View(this@OptionsPopup.context).apply {
                        // Each divider is 1dp high, converted with dp2px, and takes its colour
                        // from the theme flag.
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.dp2px(1f))
                        if (isDarkTheme) {
                            setBackgroundColor(resources.getColor(R.color.videoGalleryBorder))
                        } else {
                            setBackgroundColor(resources.getColor(R.color.border))
                        }
                    })
                }
            }
        }
    }

    companion object {

        /**
         * Argument keys that newInstance writes and onViewCreated reads; they must stay the same
         * in both places.
         */
        private const val OPTIONS = "options"
        private const val DARK_THEME = "dark_theme"

        /**
         * @param options [Array] of [String] of options that will appear when you long click
         */
        fun newInstance(options: Array<String>, isForceDark: Boolean = false, optionClickListener: OptionClickListener? = null): OptionsPopup {
            // The labels and isForceDark, which defaults to false, go into the bundle from
            // createBundle, while the listener is assigned to the instance directly.
            return OptionsPopup().apply {
                this.optionClickListener = optionClickListener
                arguments = createBundle().apply {
                    putStringArray(OPTIONS, options)
                    putBoolean(DARK_THEME, isForceDark)
                }
            }
        }
    }
}
