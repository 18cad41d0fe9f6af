/*
 * onCreate inflates the binding, wires the buttons and starts the first load. Each load runs on
 * scope: it reads the rows on the IO dispatcher, after deleting them all when clearFirst is set.
 * Back on the main thread it updates the count, shows either the empty message or the list, and
 * installs a new RowAdapter. RowAdapter maps each StatisticsEntity to one inflated row and formats
 * its two durations with formatDuration. Every load writes to binding, so none may start before
 * onCreate has set it.
 */
package com.mellatix.displaypolposhtml.dialog.controlpanel

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellatix.displaypolposhtml.database.entity.StatisticsEntity
import com.mellatix.displaypolposhtml.database.repository.StatisticsRepository
import com.mellatix.displaypolposhtml.databinding.DialogCpStatisticsBinding
import com.mellatix.displaypolposhtml.databinding.ItemCpStatisticRowBinding
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the scheduler playback statistics, newest first, one row per run. Clear All empties the
 * table without asking.
 */
class StatisticsDialog(context: Context) : Dialog(context) {

    private lateinit var binding: DialogCpStatisticsBinding
    /** Cancelled in dismiss, so no load writes to the binding after the dialog closes. */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogCpStatisticsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        binding.recyclerViewStatistics.layoutManager = LinearLayoutManager(context)
        binding.btnClose.setOnClickListener { dismiss() }
        // Clearing goes through the same path as loading, so the delete and the re-read happen in
        // one IO block. The list then shows the table as it is after the delete.
        binding.btnClearAll.setOnClickListener { load(clearFirst = true) }
        load(clearFirst = false)
    }

    override fun dismiss() {
        // The scope is never recreated, so loads launched on this instance after dismissal do not
        // run.
        scope.cancel()
        super.dismiss()
    }

    private fun load(clearFirst: Boolean) {
        scope.launch {
            // The delete and the read both run off the main thread. Only the resulting row list
            // comes back to the main dispatcher.
            val rows = withContext(Dispatchers.IO) {
                val repo = StatisticsRepository.getInstance(context)
                if (clearFirst) repo.deleteAll()
                repo.getAll()
            }
            binding.tvRowCount.text = "${rows.size} record(s)"
            // Only one of the two views is visible at a time: 0 rows shows the message, and 1 or
            // more shows the list.
            binding.tvEmptyMessage.visibility         = if (rows.isEmpty()) View.VISIBLE else View.GONE
            binding.recyclerViewStatistics.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
            // Each load installs a new adapter over the full row list instead of updating the old
            // one in place.
            binding.recyclerViewStatistics.adapter    = RowAdapter(rows)
        }
    }

    private class RowAdapter(private val rows: List<StatisticsEntity>) :
        RecyclerView.Adapter<RowAdapter.Holder>() {

        class Holder(val row: ItemCpStatisticRowBinding) : RecyclerView.ViewHolder(row.root)

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemCpStatisticRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val e = rows[position]
            holder.row.apply {
                tvId.text               = e.id.toString()
                tvSchedulerName.text    = e.schedulerName
                tvCatalogName.text      = e.catalogName
                tvStartDate.text        = e.startDate
                tvEndDate.text          = e.endDate
                tvCreateDate.text       = e.createDate
                tvCycleCount.text       = e.cycleCount.toString()
                tvInterruptCount.text   = e.interruptCount.toString()
                tvInterruptTime.text    = formatDuration(e.interruptTime)
                tvTotalRunningTime.text = formatDuration(e.totalRunningTime)
            }
        }
    }
}

/** Milliseconds as "HH:MM:SS", e.g. 3_723_000 -> "01:02:03". */
private fun formatDuration(ms: Long): String {
    // Integer division drops the part below one second, so 59_999 ms gives 59 s and "00:00:59".
    val s = ms / 1000
    // Hours are not wrapped at 24, so 90_000_000 ms gives 90000 s and "25:00:00".
    return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
}
