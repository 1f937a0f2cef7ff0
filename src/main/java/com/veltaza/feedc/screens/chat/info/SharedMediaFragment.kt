/*
 * Shows the attachments handed to this fragment as a three-column grid, with a title and a back
 * button. newInstance stores the list in the arguments bundle under MEDIA_EXTRA, and onViewCreated
 * reads it back into a SharedMediaAdapter. The title text comes from K.string.sharedMedia() rather
 * than the layout.
 */
package com.veltaza.feedc.screens.chat.info

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.utils.view.BackButton

class SharedMediaFragment : BaseFragment<BaseActivity<*>, BasePresenter<*>>() {

    override fun getLayoutResource(): Int = R.layout.fragment_shared_media

    override fun initTextFieldsRemote() {
        view!!.findViewById<TextView?>(R.id.shared_media_title)?.text = K.string.sharedMedia()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the argument is missing, the grid gets neither layout manager nor adapter and stays
        // empty.
        arguments?.getParcelableArrayList<Attachment>(MEDIA_EXTRA)?.let {
            (view.findViewById(R.id.shared_media) as RecyclerView?)?.layoutManager = GridLayoutManager(context, 3)

            (view.findViewById(R.id.shared_media) as RecyclerView?)?.adapter = SharedMediaAdapter(context!!).apply {
                addAll(it)
            }
        }

        // Back goes to the host activity's back handling; when parentActivity is null the click
        // does nothing.
        view.findViewById<BackButton?>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }
    }

    companion object {

        const val MEDIA_EXTRA = "media_list"

        fun newInstance(media: List<Attachment>): BaseFragment<*, *> {
            val fragment = SharedMediaFragment()
            val bundle = Bundle()
            // This is a cast, not a conversion, so the list passed in must be an ArrayList at
            // runtime or a ClassCastException is thrown.
            bundle.putParcelableArrayList(MEDIA_EXTRA, media as ArrayList<Attachment>)
            fragment.arguments = bundle
            return fragment
        }
    }
}
