/*
 * Fills a grid with one bucket's photos, videos or both, fetched through FileUtils callbacks. The
 * tiles are sorted newest first by modification timestamp, and an optional camera tile can be
 * added in front. Two view holder types draw the tiles. Camera tiles report clicks to the
 * listener. Media tiles show a thumbnail, a video duration and a selection counter badge, and
 * report clicks to the listener as a select or a remove. updateGallerySelection rewrites each
 * tile's counter from an ordered URI list, in both the live holders and pickerTiles, so rebound
 * tiles show the same state.
 */
package com.veltaza.feedc.screens.gallery

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.GalleryFile
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.FileUtils
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.view.TedSquareImageView

class GalleryAdapter(private val context: Context, private var onItemClickListener: OnImageSelectedListener?) : HoldersAdapter<BaseViewHolder>(context) {
  /**
   * Backing list for every position; when the camera is enabled, index 0 holds the camera tile.
   */
  private var pickerTiles: MutableList<GalleryFile>? = ArrayList()
  private var bucketId: String? = null
  private var isCameraEnabled = false
  private var mode: String? = com.veltaza.feedc.screens.gallery.GalleryActivity.MODE_IMAGE_AND_VIDEO

  companion object {
    const val CAMERA_ITEM = -1
    const val GALLERY_ITEM = -2
  }

  /**
   * The id is the tile's hashCode, so tiles that hash equally share an id.
   */
  override fun getItemId(position: Int): Long {
    return pickerTiles?.get(position)?.hashCode()?.toLong() ?: super.getItemId(position)
  }

  /**
   * Replaces the list before loading. A null mode falls back to image and video. A mode matching
   * none of the three constants leaves the list empty and never calls completion.
   */
  fun init(bucketId: String?, mode: String?, isCameraEnabled: Boolean = false, completion: () -> Unit) {
    this.bucketId = bucketId
    this.isCameraEnabled = isCameraEnabled
    pickerTiles = ArrayList()
    this.mode = mode ?: com.veltaza.feedc.screens.gallery.GalleryActivity.MODE_IMAGE_AND_VIDEO
    when {
      this.mode == com.veltaza.feedc.screens.gallery.GalleryActivity.MODE_PHOTO -> {
        initPhoto {
          pickerTiles?.let { tiles ->
            if (tiles.size > 1) tiles.sortByDescending { it.modifytimeStamp }
          }
          // The camera tile is inserted after sorting so it stays first whatever the timestamps
          // are.
          if (this.isCameraEnabled) {
            pickerTiles?.add(0, GalleryFile().apply {
              imageUri = null
              mediaType = "camera"
            })
          }
          notifyDataSetChanged()
          completion.invoke()
        }
      }
      this.mode == com.veltaza.feedc.screens.gallery.GalleryActivity.MODE_VIDEO -> {
        initVideo {
          pickerTiles?.let { tiles ->
            if (tiles.size > 1) tiles.sortByDescending { it.modifytimeStamp }
          }
          if (this.isCameraEnabled) {
            pickerTiles?.add(0, GalleryFile().apply {
              imageUri = null
              mediaType = "camera"
            })
          }
          notifyDataSetChanged()
          completion.invoke()
        }
      }
      this.mode == com.veltaza.feedc.screens.gallery.GalleryActivity.MODE_IMAGE_AND_VIDEO -> {
        // Videos are loaded inside the photo callback so both sets are in the list before the
        // shared sort, which interleaves them by timestamp.
        initPhoto {
          initVideo {
            pickerTiles?.let { tiles ->
              if (tiles.size > 1) tiles.sortByDescending { it.modifytimeStamp }
            }
            if (this.isCameraEnabled) {
              pickerTiles?.add(0, GalleryFile().apply {
                imageUri = null
                mediaType = "camera"
              })
            }
            notifyDataSetChanged()
            completion.invoke()
          }
        }
      }
    }
  }

  private fun initVideo(completion: () -> Unit) {
    FileUtils.getVideosByBucketId(context, bucketId) { result ->
      pickerTiles?.addAll(result)
      completion.invoke()
    }
  }

  private fun initPhoto(completion: () -> Unit) {
    FileUtils.getImagesByBucketId(context, bucketId) { result ->
      pickerTiles?.addAll(result)
      completion.invoke()
    }
  }

  override fun getItemViewType(position: Int): Int {
    // The camera tile is recognised by its "camera" media type, not by its null URI.
    return if (pickerTiles?.get(position)?.mediaType == "camera") CAMERA_ITEM else GALLERY_ITEM
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
    return if (viewType == CAMERA_ITEM) {
      CameraViewHolder(context, View.inflate(context, R.layout.item_gallery_camera, null))
    } else {
      GalleryViewHolder(context, View.inflate(context, R.layout.item_gallery_grid, null))
    }
  }

  override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
    super.onBindViewHolder(holder, position)
    if (holder is GalleryViewHolder) {
      holder.bind(pickerTiles?.get(position))
    }
    if (holder is CameraViewHolder) {
      holder.bind(pickerTiles?.get(position))
    }
  }

  override fun getItemCount(): Int {
    return pickerTiles?.size ?: 0
  }

  inner class GalleryViewHolder(private val context: Context, override val containerView: View) : BaseViewHolder(containerView) {
    private val resources = context.resources
    var data: GalleryFile? = null
    private var cancellationSignal: CancellationSignal? = null

    fun bind(pickerTile: GalleryFile?) {
      data = pickerTile
      // A fresh signal per bind lets onViewHolderRecycled cancel the thumbnail load started here.
      cancellationSignal = CancellationSignal()
      ImageUtils.loadImageThumbnail(context, containerView.findViewById<TedSquareImageView>(R.id.iv_thumbnail), data?.imageUri, cancellationSignal!!)
      updateState(data)
      // Media types are compared with lowercased enum names. Any other type leaves the duration
      // view as the previous binding left it.
      if (data?.mediaType == MediaType.VIDEO.name.toLowerCase()) {
        containerView.findViewById<TextView>(R.id.tv_duration)?.visible()
        containerView.findViewById<TextView>(R.id.tv_duration)?.text = DateUtils.getStringDuration(data!!.durationMillis)
      } else if (data?.mediaType == MediaType.PHOTO.name.toLowerCase()) {
        containerView.findViewById<TextView>(R.id.tv_duration)?.gone()
      }
      itemView.setOnClickListener {
        // A counter of 0 means unselected, so a click selects. Any other value removes by URI.
        if (data?.counter == 0) {
          onItemClickListener?.onImageSelected(data)
        } else {
          onItemClickListener?.onImageRemoved(data?.imageUri)
        }
      }
    }

    fun updateState(pickerTile: GalleryFile?) {
      // A positive counter shows the number badge and a 4dp padding around the card content. Zero
      // or null clears both.
      if ((pickerTile?.counter ?: 0) > 0) {
        val size = resources.dp2px(4f)
        containerView.findViewById<CardView>(R.id.card)?.setContentPadding(size, size, size, size)
        containerView.findViewById<TextView>(R.id.tv_count)?.visible()
        containerView.findViewById<TextView>(R.id.tv_count)?.text = "${pickerTile?.counter}"
      } else {
        containerView.findViewById<CardView>(R.id.card)?.setContentPadding(0, 0, 0, 0)
        containerView.findViewById<TextView>(R.id.tv_count)?.gone()
      }
    }

    /**
     * Pending thumbnail work is cancelled and the image released before the holder is reused for
     * another tile.
     */
    override fun onViewHolderRecycled() {
      cancellationSignal?.cancel()
      cancellationSignal = null
      ImageUtils.clearResources(containerView.findViewById<TedSquareImageView>(R.id.iv_thumbnail))
      super.onViewHolderRecycled()
    }
  }

  inner class CameraViewHolder(private val context: Context, override val containerView: View) : BaseViewHolder(containerView) {
    private val resources = context.resources
    fun bind(pickerTile: GalleryFile?) {
      itemView.setOnClickListener { onItemClickListener?.onCameraClicked() }
      containerView.findViewById<TedSquareImageView>(R.id.iv_thumbnail)?.visible()
    }
  }

  fun updateGallerySelection(uriList: List<Uri?>) {
    // Without a bucket, counters are renumbered to skip selected URIs that are not among these
    // tiles. For example, uriList [b, x, a] with only a and b present gives b = 1 and a = 2.
    if (this.bucketId == null) {
      // Visible holders are reset first so deselected tiles lose their badges.
      holders.filterIsInstance<GalleryViewHolder>().forEach { holder ->
        holder.data?.let {
          it.counter = 0
        }
        holder.updateState(holder.data)
      }
      val mediaFiles = ArrayList<GalleryFile>()
      (pickerTiles ?: arrayListOf()).forEach { media ->
        media.counter = 0
        // Collects only the tiles whose URI is selected, in tile order; the counting loop below
        // reorders them by uriList.
        for (uri in uriList) {
          if (media.imageUri == uri) {
            mediaFiles.add(media)
            break
          }
        }
      }
      var count = 0
      uriList.forEach {
        mediaFiles.forEach { media ->
          if (media.imageUri == it) {
            // count advances once per matching tile. Two tiles sharing a URI would take
            // consecutive numbers.
            count++
            findHolder { holder ->
              val tile = (holder as? GalleryViewHolder)?.data
              tile?.imageUri == it
            }?.apply {
              (this as? GalleryViewHolder)?.let { v ->
                v.data?.counter = count
                v.updateState(v.data)
              }
            }
            media.counter = count
          }
        }
      }
    } else {
      // With a bucket, a counter is the URI's index in uriList plus one, so URIs missing from this
      // bucket leave gaps. For example, [b, x, a] gives a = 3.
      holders.filterIsInstance<GalleryViewHolder>().forEach { holder ->
        if (uriList.contains(holder.data?.imageUri)) {
          holder.data?.counter = uriList.indexOf(holder.data?.imageUri) + 1
        } else {
          holder.data?.counter = 0
        }
        holder.updateState(holder.data)
      }
      // The backing list is updated too, so holders bound later show the same counters.
      pickerTiles?.forEach { media ->
        if (uriList.contains(media.imageUri)) {
          media.counter = uriList.indexOf(media.imageUri) + 1
        } else {
          media.counter = 0
        }
      }
    }
  }

  /**
   * The Listener for handling the user interactions
   */
  interface OnImageSelectedListener {
    /**
     * Called when the user selected the CameraView
     */
    fun onCameraClicked()

    /**
     * Called when the user selected the Image
     */
    fun onImageSelected(file: GalleryFile?)

    /**
     * Called when the user taps a tile that already has a counter, passing only its URI.
     */
    fun onImageRemoved(uri: Uri?)
  }
}
