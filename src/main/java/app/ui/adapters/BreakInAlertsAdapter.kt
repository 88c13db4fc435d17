/*
 * Lists break-in alerts under one header row. Position 0 is always the header and the alert at
 * list index i sits at position i + 1, so the item count adds one and binding subtracts one. The
 * header shows either a turn-off or a turn-on button, depending on a shared preference, and both
 * buttons call back into the adapter's context as a SessionLockCallback. Each alert row loads its
 * picture, formats its timestamp, and offers an options popup whose delete choice asks for
 * confirmation and then removes the alert from the database in a coroutine. The displayed list
 * changes only through setBreakInAlerts.
 */
package app.ui.adapters

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import app.lock.SessionLockCallback

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R

import com.evnemex.extensions.glide.ImageLoader
import model.BreakInAlert

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * context must implement SessionLockCallback, because both header buttons cast it to that type.
 */
class BreakInAlertsAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * headerViewType and alertViewType are the only two values getItemViewType returns and
     * onCreateViewHolder accepts.
     */
    private val headerViewType = 0
    private val alertViewType = 1
    /**
     * Set only through setBreakInAlerts; until then only the header row exists.
     */
    private lateinit var mBreakInAlerts: List<BreakInAlert>

    fun setBreakInAlerts(breakInAlerts: List<BreakInAlert>) {
        mBreakInAlerts = breakInAlerts
    }

    override fun getItemCount(): Int {
        // For example, 3 alerts give 4 positions, and an unset list gives 1, which is the header
        // alone.
        return if (this::mBreakInAlerts.isInitialized) mBreakInAlerts.size + 1 else 1
    }

    /**
     * The id is the position itself, so an alert's id changes whenever the rows shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header; every later position is an alert row.
        return if (position == 0) {
            headerViewType
        } else alertViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == alertViewType) {
            val itemLayoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_break_in_alerts, parent, false)
            return AlertViewHolder(itemLayoutView)
        } else if (viewType == headerViewType) {
            val itemLayoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.break_in_alerts_header, parent, false)
            return HeaderViewHolder(itemLayoutView)
        }
        // Reached only for a view type other than the two declared ones.
        throw RuntimeException("there is no type that matches the type $viewType + make sure your using types correctly")
    }

    inner class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val picImage: ImageView = itemView.findViewById(R.id.break_in_alert_pic)
        val dateText: TextView
        val timeText: TextView
        val optionsButton: ImageView

        init {
            dateText = itemView.findViewById(R.id.date_break_in_alert)
            timeText = itemView.findViewById(R.id.time_break_in_alert)
            optionsButton = itemView.findViewById(R.id.break_in_alert_options)
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val turnOffButton: Button = itemView.findViewById(R.id.turnOffBreakInAlertsBtn)
        val turnOnButton: Button = itemView.findViewById(R.id.turnOnBreakInAlertsBtn)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AlertViewHolder) {
            // Subtracting one skips the header: position 1 maps to index 0 and position n maps to
            // index n - 1.
            val breakInAlert = mBreakInAlerts[position - 1]
            // DiskCacheStrategy.NONE keeps the picture out of the disk cache, so each bind reloads
            // it from picUrl unless it is still held in memory.
            ImageLoader.with(holder.itemView.context)
                .load(breakInAlert.picUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(holder.picImage)
            // The first pattern gives the full month name, a two-digit day and the year. The
            // second gives the weekday name and a 24-hour time. Both use the default locale.
            val dateFormat: DateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
            val timeFormat: DateFormat = SimpleDateFormat("EEEE HH:mm", Locale.getDefault())
            // DateFormat.format(Object) accepts a Date or a Number of epoch milliseconds, so
            // timestamp must be one of those.
            holder.dateText.text = dateFormat.format(breakInAlert.timestamp)
            holder.timeText.text = timeFormat.format(breakInAlert.timestamp)
            holder.optionsButton.setOnClickListener { view ->
                showAlertOptions(holder, this, breakInAlert, view)
            }
        } else if (holder is HeaderViewHolder) {
            // The preference is read again on each header bind, so the visible button matches the
            // stored state only as of the last bind.
            if (EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    .getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false)
            ) {
                // show break-in alerts off button
                holder.turnOffButton.visibility = View.VISIBLE
                holder.turnOffButton.setOnClickListener { view: View -> onTurnOffClicked(this, view) }
                holder.turnOnButton.visibility = View.GONE
            } else {
                // show break-in alerts on button
                holder.turnOnButton.visibility = View.VISIBLE
                holder.turnOnButton.setOnClickListener { view: View -> onTurnOnClicked(this, view) }
                holder.turnOffButton.visibility = View.GONE
            }
        }
    }

    private fun deleteAlert(context: Context, alert: BreakInAlert) {
        // The launch returns at once, and the delete runs on the coroutine's default dispatcher
        // without the adapter waiting for it.
        GlobalScope.launch {
            AppDatabase.getDatabase(context).breakInAlertDao.deleteAlert(alert)
        }
    }

    private fun showAlertOptions(
        holder: RecyclerView.ViewHolder,
        adapter: BreakInAlertsAdapter,
        alert: BreakInAlert,
        view: View
    ) {
        // The popup is anchored to the options button. The cast holds because only AlertViewHolder
        // rows install this listener.
        val popupMenu = PopupMenu(holder.itemView.context, (holder as AlertViewHolder).optionsButton)
        popupMenu.inflate(R.menu.break_in_alert_options)
        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
            onAlertOptionSelected(
                holder,
                adapter,
                alert,
                menuItem
            )
        }
        popupMenu.show()
    }

    private fun onAlertOptionSelected(
        holder: RecyclerView.ViewHolder,
        adapter: BreakInAlertsAdapter,
        alert: BreakInAlert,
        menuItem: MenuItem
    ): Boolean {
        // Only the delete item has an action, yet every selection returns true and counts as
        // handled.
        if (menuItem.itemId == R.id.ctx_delete_alert) {
            val builder = AlertDialog.Builder(holder.itemView.context)
            builder.setTitle((holder as AlertViewHolder).dateText.resources.getString(R.string.delete_alert) + "?")
            builder.setPositiveButton(R.string.delete) { dialogInterface: DialogInterface, i: Int ->
                onDeleteConfirmed(
                    adapter,
                    holder,
                    alert,
                    dialogInterface,
                    i
                )
            }
            // A null listener makes cancel simply dismiss the dialog without deleting anything.
            builder.setNegativeButton(android.R.string.cancel, null)
            val dialog = builder.create()
            dialog.show()
        }
        return true
    }

    private fun onDeleteConfirmed(
        adapter: BreakInAlertsAdapter,
        holder: RecyclerView.ViewHolder,
        alert: BreakInAlert,
        dialog: DialogInterface,
        id: Int
    ) {
        // The database is reached through the holder's view context rather than the adapter's
        // context.
        adapter.deleteAlert(holder.itemView.context, alert)
    }

    /**
     * The adapter's context must implement SessionLockCallback (BreakInAlertsActivity does), or this
     * cast throws ClassCastException.
     */
    private fun onTurnOffClicked(adapter: BreakInAlertsAdapter, view: View) {
        (adapter.context as SessionLockCallback).onUnlock()
    }

    /**
     * The same cast as for turning alerts off, here calling onLock.
     */
    private fun onTurnOnClicked(adapter: BreakInAlertsAdapter, view: View) {
        (adapter.context as SessionLockCallback).onLock()
    }
}
