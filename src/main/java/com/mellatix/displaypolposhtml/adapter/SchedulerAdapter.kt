package com.mellatix.displaypolposhtml.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellatix.displaypolposhtml.database.entity.SchedulerEntity

/**
 * Scheduler tab rows: name, catalogue and "start – end" per scheduler. Rows active at [currentTime]
 * ("HH:mm", by the rule the dialog counts with) get a green tint and an "● ACTIVE" label. The row
 * views are built in code.
 */
class SchedulerAdapter(
    private val schedulers: List<SchedulerEntity>,
    private val currentTime: String
) : RecyclerView.Adapter<SchedulerAdapter.ViewHolder>() {

    class ViewHolder(
        root: LinearLayout,
        val tvName: TextView,
        val tvCatalog: TextView,
        val tvWindow: TextView,
        val tvActive: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun getItemCount(): Int = schedulers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val root = LinearLayout(context).apply {
            orientation  = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(32, 20, 32, 20)
        }
        fun addText(size: Float) = TextView(context).apply { textSize = size; root.addView(this) }
        val name = addText(16f).apply { setTypeface(typeface, Typeface.BOLD) }
        val catalog = addText(14f)
        val window = addText(14f)
        val active = addText(12f).apply { text = "● ACTIVE"; setTextColor(Color.parseColor("#2E7D32")) }
        return ViewHolder(root, name, catalog, window, active)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val scheduler = schedulers[position]
        val isActive  = scheduler.isActiveAt(currentTime)
        holder.tvName.text    = scheduler.schedulerName
        holder.tvCatalog.text = scheduler.catalogName
        holder.tvWindow.text  = "${scheduler.startTime} – ${scheduler.endTime}"
        holder.tvActive.visibility = if (isActive) View.VISIBLE else View.GONE
        holder.itemView.setBackgroundColor(if (isActive) Color.parseColor("#E8F5E9") else Color.TRANSPARENT)
    }
}
