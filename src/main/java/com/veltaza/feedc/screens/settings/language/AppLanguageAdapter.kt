/*
 * Lists languages in a RecyclerView and tracks one selected code. Tapping a row stores its code in
 * selectedLanguageCode and then passes the code to the AppLanguageView. The setter redraws every
 * row, so the check mark moves to the row whose code matches and leaves all others.
 */
package com.veltaza.feedc.screens.settings.language

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setImageColor
import com.veltaza.feedc.models.Language
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.item_app_language.view.*

class AppLanguageAdapter(private val context: Context, internal var view: AppLanguageView?)
    : BaseRecyclerAdapter<AppLanguageAdapter.AppLanguageHolder>(context) {

    private val languages: MutableList<Language> = mutableListOf()

    // Rebinding all rows here keeps exactly the matching row marked after a change.
    var selectedLanguageCode: String? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemId(position: Int): Long {
        // Ids come from the Language hash, so equal entries share an id.
        return languages[position].hashCode().toLong()
    }

    fun addLanguages(list: List<Language>) {
        languages += list
        // The range starts after the old items; for example, 3 existing plus 2 added gives an
        // insert at 3 with count 2.
        notifyItemRangeInserted(itemCount - list.size, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppLanguageHolder {
        return AppLanguageHolder(LayoutInflater.from(context).inflate(R.layout.item_app_language, parent, false))
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onBindViewHolder(holder: AppLanguageHolder, position: Int) {
        holder.bind(languages[position])
    }

    inner class AppLanguageHolder(view: View) : BaseViewHolder(view) {

        fun bind(language: Language) {
            if (language.code == selectedLanguageCode) {
                itemView.language_icon?.setBackgroundResource(R.drawable.circle_black)
                itemView.language_icon?.setImageResource(R.drawable.ic_done)
                itemView.language_icon?.setImageColor(Color.WHITE)
            } else {
                // Recycled holders may still carry the selected styling, so background and tint
                // are cleared explicitly.
                itemView.language_icon?.setBackgroundResource(0)
                itemView.language_icon?.setImageColor(0)
                itemView.language_icon?.setImageResource(SystemUtils.getLanguageIconResId(language.code))
            }
            itemView.language?.text = language.name
            itemView.setOnClickListener { selectedLanguageCode = language.code; view?.setLanguage(language.code) }
        }
    }
}
