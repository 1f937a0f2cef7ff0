/*
 * Binds one livestream media item into a posting list row. It shows the play icon and the preview,
 * loads the preview from the local file when one is set or from the remote thumbnail otherwise,
 * and fills an editable title field. Because the holder is bound again for new items, it keeps the
 * last title watcher so it can detach it before the new text goes in. Each later edit is forwarded
 * to the optional listener.
 */
package com.veltaza.feedc.screens.livestream.posting

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.screens.attachments.BaseMediaViewHolder
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class StreamMediaHolder(private val context: Context, view: View, private val onPostingStreamListener: OnPostingStreamListener?) :
    BaseMediaViewHolder(context, view) {

    /**
     * The watcher added on the last bind. Without removing it, a rebound row would stack watchers
     * and report every edit once per earlier bind.
     */
    private var titleWatcher: TextWatcher? = null

    fun bind(media: PostLink?, position: Int, itemCount: Int) {
        super.bind(position, itemCount, dp2px(resources, 10f))
        containerView.findViewById<ImageView>(R.id.icon_play_video)?.visible()
        containerView.findViewById<SelectableRoundedImageView>(R.id.post_photo)?.visible()
        (containerView.findViewById<TextView>(R.id.tv_live_ended))?.text = K.string.liveStreamHasEnded()

        // Prefer the local file; fall back to the remote thumbnail
        if (media?.fileUri != null) {
            ImageUtils.loadImage(containerView.findViewById(R.id.post_photo), media?.fileUri)
        } else {
            ImageUtils.loadImage(containerView.findViewById(R.id.post_photo), media?.thumbnailUrl)
        }

        containerView.findViewById<EditText>(R.id.posting_stream_title)?.hint = K.string.tapToAddTitle()
        // Detaching first keeps the following setText from reaching the listener as if the user
        // had typed the title.
        titleWatcher?.let { containerView.findViewById<EditText>(R.id.posting_stream_title)?.removeTextChangedListener(it) }
        containerView.findViewById<EditText>(R.id.posting_stream_title)?.setText(media?.title)
        containerView.findViewById<EditText>(R.id.posting_stream_title)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Sends the whole current title after each change, or null when the editable is
                // null.
                onPostingStreamListener?.onPostingStreamTitleChanged(s?.toString())
            }
        }.also { titleWatcher = it })
    }
}
