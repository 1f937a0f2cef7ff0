/*
 * Recycler adapter that shows notifications grouped under sticky date headers, with a push-enable
 * cell at the top. The raw list in notifications is the source, and notifyDataSetUpdated rebuilds
 * cells from it. The position-based methods (ids, view types, binding, header lookup, count) read
 * cells. Headers and the push-enable cell are synthetic Notification objects told apart only by
 * their id, and the sticky-header decoration finds headers through isHeader and
 * getHeaderPositionForItem.
 */
package com.veltaza.feedc.screens.notifications.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseRecyclerAdapter
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.models.Notification
import com.veltaza.feedc.screens.feed.halper.UniqueIntIdHelper
import com.veltaza.feedc.screens.notifications.OnNotificationClickListener
import com.veltaza.feedc.screens.notifications.holders.NotificationEnableHolder
import com.veltaza.feedc.screens.notifications.holders.NotificationHeaderHolder
import com.veltaza.feedc.screens.notifications.holders.NotificationHolder
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.ui.StickHeaderItemDecoration

class NotificationAdapter(private val context: Context, private val notificationClickListener: OnNotificationClickListener) :
    BaseRecyclerAdapter<BaseViewHolder>(context), StickHeaderItemDecoration.StickyHeaderInterface {

    companion object {
        const val PUSH_ENABLE: Int = -1
        const val NOTIFICATION: Int = -2
        const val HEADER: Int = -3
    }

    /**
     * Source list, set by setNotifications and trimmed by remove; cells is derived from it and
     * must be rebuilt after any change.
     */
    private var notifications: MutableList<Notification> = mutableListOf()
    private var cells: MutableList<Notification> = mutableListOf()

    override fun getItemId(position: Int): Long = cells[position].hashCode().toLong()

    /**
     * Walks back from the item to the nearest header row, and clamps to 0, the push-enable cell,
     * if none is found. For cells [push, Today, n1, n2], item 3 checks positions 3 and 2, then
     * stops at header 1.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var headerPosition = itemPosition
        do {
            if (isHeader(headerPosition)) {
                break
            }
            headerPosition--
        } while (headerPosition >= 0)
        if (headerPosition < 0) {
            headerPosition = 0
        }
        return headerPosition
    }

    override fun bindHeaderData(header: View, headerPosition: Int) {
        (header as? TextView)?.text = cells[headerPosition].title
    }

    /**
     * Derived from the view type, so it follows the id rules of getItemViewType.
     */
    override fun isHeader(itemPosition: Int): Boolean = getItemViewType(itemPosition) == HEADER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            HEADER -> NotificationHeaderHolder(
                LayoutInflater.from(
                    context
                ).inflate(R.layout.item_notification_header_date, parent, false)
            )
            PUSH_ENABLE -> NotificationEnableHolder(inflateViewByID(R.layout.item_notification_enable_push, parent), notificationClickListener)
            else -> NotificationHolder(context, LayoutInflater.from(context).inflate(R.layout.item_notification_new, parent, false), notificationClickListener)
        }
    }

    // Date headers carry ids below -1, the push-enable cell has id -1
    override fun getItemViewType(position: Int): Int = when {
        (cells[position].id ?: 0L) < -1 -> HEADER
        (cells[position].id ?: 0L) == -1L -> PUSH_ENABLE
        else -> NOTIFICATION
    }

    /**
     * Each holder type binds the cell at its position; header and push cells are the synthetic
     * entries built in notifyDataSetUpdated.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is NotificationHeaderHolder) {
            holder.bind(cells[position])
        }
        if (holder is NotificationHolder) {
            holder.bind(cells[position])
        }
        if (holder is NotificationEnableHolder) {
            holder.bind(cells[position])
        }
    }

    override fun getItemCount(): Int = cells.size

    override fun getHeaderLayout(headerPosition: Int): Int = R.layout.item_notification_header_date

    fun setNotifications(notifications: List<Notification>) {
        this.notifications.clear()
        this.notifications.addAll(notifications)
        notifyDataSetUpdated()
    }

    /**
     * Matches by equals; an absent notification leaves both notifications and cells untouched.
     */
    fun remove(notification: Notification) {
        val position = notifications.indexOf(notification)
        if (position >= 0) {
            notifications.removeAt(position)
            notifyDataSetUpdated()
        }
    }

    /**
     * Rebuilds cells in a fixed order: the push cell, then the Today, Last seven days and Earlier
     * sections. Each section gets a header only if it has notifications.
     */
    fun notifyDataSetUpdated() {
        cells = mutableListOf()
        val today: MutableList<Notification> = mutableListOf()
        val last7days: MutableList<Notification> = mutableListOf()
        val earlier: MutableList<Notification> = mutableListOf()
        notifications.forEach {
            when {
                // Timestamps are in seconds and are scaled to milliseconds for DateUtils; a
                // missing timestamp is treated as 0.
                DateUtils.isToday((it.timestamp ?: 0L) * 1000) -> today.add(it)
                DateUtils.isLast7Days((it.timestamp ?: 0L) * 1000)
                        && !DateUtils.isToday((it.timestamp ?: 0L) * 1000) -> last7days.add(it)
                else -> earlier.add(it)
            }
        }
        if (today.isNotEmpty()) {
            cells.add(Notification().apply {
                id = UniqueIntIdHelper.getInstance().id
                title = K.string.today()
            })
            cells.addAll(today)
        }
        if (last7days.isNotEmpty()) {
            cells.add(Notification().apply {
                id = UniqueIntIdHelper.getInstance().id
                title = K.string.lastSevenDays()
            })
            cells.addAll(last7days)
        }
        if (earlier.isNotEmpty()) {
            cells.add(Notification().apply {
                id = UniqueIntIdHelper.getInstance().id
                title = K.string.earlier()
            })
            cells.addAll(earlier)
        }
        // The push cell is inserted at index 0 after the sections are built, so it is present even
        // when there are no notifications, and cells is never empty after a rebuild.
        cells.add(0, Notification().apply { id = -1 })
        notifyDataSetChanged()
    }
}
