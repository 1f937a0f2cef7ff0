/*
 * Hosts a swipeable pager of the live streams passed in the intent, opening at the given position.
 * It builds one page per stream with WatchStreamPagerAdapter and tells the adapter which page is
 * current through updateFragmentVisibility: on selection and on resume it passes that page, and on
 * pause and destroy it passes -1. Paging is turned on in portrait and off in landscape as the
 * configuration changes.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.alwaysScreenOff
import com.veltaza.feedc.extensions.alwaysScreenOn
import com.veltaza.feedc.extensions.isLandscape
import com.veltaza.feedc.extensions.isPortrait
import com.veltaza.feedc.extensions.setDarkStatusBar
import com.veltaza.feedc.models.Stream
import kotlinx.android.synthetic.main.screen_stream_pager.*

class WatchStreamActivity : BaseActivity<BasePresenter<*>>(),
        ViewPager.OnPageChangeListener {

    companion object {
        const val STREAM_LIST = "stream_list"
        const val POSITION = "position"
    }

    private var streamList: List<Stream> = emptyList()
    private var currentTab: Int = 0
    private var streamPagerAdapter: WatchStreamPagerAdapter? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Обеспечиваем, чтобы экран устойства
         * оставался включенным при открытии экрана
         * плеера
         */
        alwaysScreenOn()

        /**
         * Поскольку экран плеера является "темным",
         * то при его открытии, необходимо обеспечить,
         * чтобы иконки статус бара имели цвет соответствующий
         * темным иконкам
         */
        setDarkStatusBar()

        // A missing extra yields an empty list, which makes the check below finish the activity.
        streamList = intent?.getParcelableArrayListExtra<Stream>(WatchStreamActivity.STREAM_LIST) ?: mutableListOf()
        currentTab = intent?.getIntExtra(WatchStreamActivity.POSITION, 0) ?: 0

        if(streamList.isEmpty()) {
            finish()
            return
        }

        // The limit equals the stream count, so every page stays created while swiping: with 5
        // streams, all 5 fragments are kept.
        stream_pager?.offscreenPageLimit = streamList.size
        streamPagerAdapter = WatchStreamPagerAdapter(this, supportFragmentManager, streamList)
        pagerAdapter = streamPagerAdapter

        stream_pager?.adapter = pagerAdapter
        // Jumps to the page without animation; this activity is not yet a page listener, so its
        // onPageSelected is not called from here.
        stream_pager?.setCurrentItem(currentTab, false)
        // After 500 ms the listener is attached and onPageSelected is called by hand, so the
        // starting page is marked current once.
        handler.postDelayed({
            stream_pager?.addOnPageChangeListener(this@WatchStreamActivity)
            onPageSelected(currentTab)
        }, 500)
    }

    override fun getLayoutResource() = R.layout.screen_stream_pager

    override fun initTextFieldsRemote() {

    }


    override fun onPageSelected(position: Int) {
        currentTab = position
        streamPagerAdapter?.updateFragmentVisibility(currentTab)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onResume() {
        super.onResume()
        streamPagerAdapter?.updateFragmentVisibility(currentTab)
    }

    override fun onPause() {
        super.onPause()
        // -1 is not a page index, so no page is passed as current while the activity is paused.
        streamPagerAdapter?.updateFragmentVisibility(-1)
    }

    override fun onDestroy() {
        // Drops the pending delayed setup so that it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        streamPagerAdapter?.updateFragmentVisibility(-1)

        /**
         * Поскольку экран стрима мог быть
         * включен при открытии, то его
         * необходимо отключить при закрытии
         */
        alwaysScreenOff()
        super.onDestroy()
    }

    fun onStreamPortrait() {
        stream_pager?.setPagingEnabled(true)
    }

    fun onStreamLandscape() {
        stream_pager?.setPagingEnabled(false)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val res = resources
        // Any orientation other than portrait or landscape leaves paging as it was.
        when {
            res.isPortrait() -> onStreamPortrait()
            res.isLandscape() -> onStreamLandscape()
        }
    }
}
