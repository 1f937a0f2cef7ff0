/*
 * Shows a bottom sheet for inviting friends to the app through a share link read from
 * SharedPreferenceManager.appUrl. onViewCreated stores that URL, fills a horizontal list of share
 * targets from initShareApps and wires the copy-link and send-as-message buttons. It also builds a
 * QR code of the URL off the main thread and shows it in the sheet. Every share action, whether
 * from a button or from ShareAdapter through the ShareView callback, ends in shareToApplication,
 * which hands the target and the URL to NavigationManager.
 */
package com.veltaza.feedc.screens.settings

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.getStatusBarHeight
import com.veltaza.feedc.extensions.setSpaceBetweenItems
import com.veltaza.feedc.models.enums.ShareSocialItem
import com.veltaza.feedc.screens.share.ShareAdapter
import com.veltaza.feedc.screens.share.ShareView
import com.veltaza.feedc.utils.SystemUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class InvitePopup : BaseBottomSheetFragment<BaseActivity<*>, BasePresenter<*>>(), ShareView {

    /**
     * Set in onViewCreated before any listener or the QR job can read it, so initQrCode and
     * shareToApplication must not run before that.
     */
    private lateinit var shareUrl: String

    /**
     * Held so that onDestroyView can cancel a QR job that is still running.
     */
    private var qrDisposable: Disposable? = null

    override fun initTextFieldsRemote() {
        requireView().findViewById<TextView>(R.id.invite_friends_title)?.text = K.string.inviteFriends()
        requireView().findViewById<TextView>(R.id.invite_friends_qr_code_text)?.text = K.string.scanTheQr()
        requireView().findViewById<TextView>(R.id.invite_friends_send_as_message)?.text = K.string.sendAsAMessage()
        requireView().findViewById<TextView>(R.id.invite_friends_copy_link)?.text = K.string.shareCopyLink()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before the QR job below starts, because initQrCode encodes this value.
        shareUrl = SharedPreferenceManager.appUrl

        // initialise share adapter
        requireView().findViewById<RecyclerView>(R.id.invite_friends_share_applications)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Copy link has its own button, so initShareApps leaves LINK out of this list.
        requireView().findViewById<RecyclerView>(R.id.invite_friends_share_applications)?.adapter = context?.let { ShareAdapter(it, this, initShareApps()) }

        // add space between share items
        requireView().findViewById<RecyclerView>(R.id.invite_friends_share_applications)?.setSpaceBetweenItems(8f, 0f, 8f, 0f)

        // on item share user clicked
        requireView().findViewById<TextView>(R.id.invite_friends_copy_link)?.setOnClickListener { shareToApplication(ShareSocialItem.LINK) }

        // send as message
        requireView().findViewById<TextView>(R.id.invite_friends_send_as_message)?.setOnClickListener { shareToApplication(null) }

        // generate qr bitmap, close the popup on error
        qrDisposable = Single.fromCallable { initQrCode() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ bitmap ->
                    requireView().findViewById<ImageView>(R.id.invite_friends_qr_code)?.setImageBitmap(bitmap)
                }, {
                    // If encoding throws, the popup closes rather than showing an empty QR area.
                    dismiss()
                })
    }

    override fun onDestroyView() {
        // Disposing first stops a late result from calling requireView() after the view is gone,
        // which would throw.
        qrDisposable?.dispose()
        qrDisposable = null
        super.onDestroyView()
    }

    /**
     * Runs on an io thread; it only reads shareUrl and resources, not views.
     */
    fun initQrCode(): Bitmap {
        // generate qr image
        val matrix = MultiFormatWriter().encode(shareUrl, BarcodeFormat.QR_CODE, dp2px(resources, 100f), dp2px(resources, 100f), null)

        // The encoder may return a matrix of a different size than requested, so the bitmap takes
        // the matrix dimensions.
        val w = matrix.width
        val h = matrix.height

        // convert bit matrix to bitmap
        val ret = IntArray(w * h)
        // Pixels are stored row by row, so with w = 300 the module at x = 2, y = 1 goes to index 1
        // * 300 + 2 = 302; set modules take R.color.blackToWhite and all others
        // R.color.whiteToBlack.
        for (y in 0 until h) for (x in 0 until w) ret[y * w + x] = if (matrix[x, y]) resources.getColor(R.color.blackToWhite) else resources.getColor(R.color.whiteToBlack)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(ret, 0, w, 0, 0, w, h) }
    }

    /** check what apps were installed on user mobile device **/
    fun initShareApps(): List<ShareSocialItem> {
        // LINK and FEEDC are removed first, then each remaining item is kept only if it can be
        // shown on this device.
        return ShareSocialItem.values().toList()
                .filterNot { it == ShareSocialItem.LINK || it == ShareSocialItem.FEEDC }
                .filter {
                    when (it) {
                        // Messenger is checked through the Facebook SDK's MessageDialog rather
                        // than by a package lookup.
                        ShareSocialItem.FB_MESSENGER -> MessageDialog.canShow(ShareLinkContent::class.java)
                        else -> {
                            // Items with no bundle id cannot be looked up, so they are always
                            // listed.
                            if (it.bundleId.isEmpty()) true // cannot check application installed - still display it
                            else SystemUtils.isAppInstalled(context!!, it.bundleId)
                        }
                    }
                }
    }

    override fun shareToApplication(shareItem: ShareSocialItem?) {
        // Nothing is shared if the sheet has no parent activity.
        parentActivity?.let {
            NavigationManager.getInstance(it).share(shareItem, shareUrl)
        }
    }

    override fun getLayoutResource() = R.layout.screen_invite_friends

    companion object {
        fun newInstance(): InvitePopup {
            val popup = InvitePopup()
            // The sheet is given the full screen height minus the status bar height.
            popup.arguments = popup.createBundle(popupHeight = getScreenHeight() - App.appContext.resources.getStatusBarHeight())
            return popup
        }
    }
}
