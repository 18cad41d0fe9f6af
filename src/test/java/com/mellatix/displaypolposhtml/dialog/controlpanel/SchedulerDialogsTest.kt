/*
 * Tests scheduler and statistics storage and the two dialogs that show them, using the singleton
 * repositories on the Robolectric application. One test pins SchedulerRepository.getActive to a
 * start-inclusive, end-exclusive window on full HH:mm strings. Another fills schedulers, content
 * rows and files, checks which folders ContentRepository reports, then opens CatalogueDialog's
 * Scheduler tab, checks its count and row binding, confirms Delete All and checks that the rows
 * and scheduler folders are gone while the catalog folder stays. The third fills
 * StatisticsRepository and checks StatisticsDialog's count, empty view, time formatting and Clear
 * All. Both dialogs fill in later than show() returns, so checks poll with waitUntil.
 */
package com.mellatix.displaypolposhtml.dialog.controlpanel

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.adapter.SchedulerAdapter
import com.mellatix.displaypolposhtml.database.entity.ContentEntity
import com.mellatix.displaypolposhtml.database.entity.SchedulerEntity
import com.mellatix.displaypolposhtml.database.entity.StatisticsEntity
import com.mellatix.displaypolposhtml.database.repository.ContentRepository
import com.mellatix.displaypolposhtml.database.repository.SchedulerRepository
import com.mellatix.displaypolposhtml.database.repository.StatisticsRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SchedulerDialogsTest {

    /**
     * A getter, so each use fetches the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so an activity is built only when a dialog test first needs it; the Material theme
     * lets the dialogs' Material widgets inflate.
     */
    private val themed by lazy {
        ContextThemeWrapper(Robolectric.buildActivity(Activity::class.java).setup().get(),
            R.style.Theme_MaterialComponents_Light_NoActionBar)
    }

    /**
     * Every row shares schedulerId "1" and catalogId "7"; only the name and window differ between
     * them.
     */
    private fun scheduler(name: String, start: String, end: String) = SchedulerEntity(schedulerId = "1",
        schedulerName = name, catalogId = "7", catalogName = "Summer", catalogStructureName = "",
        structureId = "3", startTime = start, endTime = end)

    private fun waitUntil(done: () -> Boolean) {
        // Up to 1000 rounds of idling the main looper plus a 10 ms sleep, about ten seconds; once
        // done() holds, the remaining rounds do nothing, and the final assert fails the test on a
        // timeout.
        repeat(1000) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue(done())
    }

    @Test
    fun activeWindowIsStartInclusiveEndExclusiveOnFullHHmm() {
        val repo = SchedulerRepository.getInstance(context)
        // By plain string order "Short" would hold 12:00; "0:00" is too short.
        repo.insertAll(listOf(scheduler("Short", "0:00", "23:00"), scheduler("Morning", "09:00", "10:00")))
        // A window includes its start: 09:00 matches 09:00–10:00, and so does 09:59.
        assertEquals("Morning", repo.getActive("09:00")?.schedulerName)
        assertEquals("Morning", repo.getActive("09:59")?.schedulerName)
        // It excludes its end, so 10:00 is outside.
        assertNull(repo.getActive("10:00"))
        assertNull(repo.getActive("08:59"))
        assertNull(repo.getActive("12:00"))
    }

    @Test
    fun schedulerTabListsAndCountsThenDeleteAllRemovesRowsAndFilesButNotCatalog() {
        SchedulerRepository.getInstance(context)
            .insertAll(listOf(scheduler("Always", "00:00", "24:00"), scheduler("Never", "25:00", "26:00")))
        val files = context.filesDir
        val summer = File(files, "catalogscheduler/Summer")
        val winter = File(files, "catalogscheduler/Winter")
        val kept = File(files, "catalog/Main/c.png")
        // kept sits under catalog/ rather than catalogscheduler/, so deleting scheduler content
        // must leave it.
        val local = listOf(File(summer, "a.png"), File(summer, "b.png"), File(winter, "c.png"), kept)
        local.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        val contentRepo = ContentRepository.getInstance(context)
        // The fourth row has an empty local path and adds nothing to the result below.
        contentRepo.insertAll(listOf(local[0].path, local[1].path, local[2].path, "").mapIndexed { i, p ->
            ContentEntity(catalogId = "7", fileId = "$i", fileName = "f$i", position = i,
                originalFileName = "f$i", filePath = "", localFileName = "", localPath = p)
        })
        // Full local paths come back as folder paths relative to the files directory, one per
        // folder: the two Summer files give one entry. Sorted so the check does not depend on
        // return order.
        assertEquals(listOf("catalogscheduler/Summer", "catalogscheduler/Winter"),
            contentRepo.deleteAllReturnPaths().sorted())

        val dialog = CatalogueDialog(themed).apply { show() }
        // Tab index 1 is the Scheduler tab.
        dialog.findViewById<TabLayout>(R.id.tabLayout)!!.getTabAt(1)!!.select()
        val count = dialog.findViewById<TextView>(R.id.tvSchedulerCount)!!
        // Waits on the prefix, since the count label is filled once the rows load.
        waitUntil { count.text.startsWith("2 scheduler") }
        // Only Always counts as currently active.
        assertEquals("2 scheduler(s) in database  |  1 currently active", count.text.toString())
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerViewScheduler)!!
        val adapter = list.adapter as SchedulerAdapter
        // Builds and binds rows for positions 0 and 1 by hand, using view type 0 for both.
        val rows = (0..1).map { i -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) } }
        // The active marker shows on Always and is hidden on Never, in insertion order.
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.tvActive.visibility })
        assertEquals("Always Summer 00:00 – 24:00", rows[0].let { "${it.tvName.text} ${it.tvCatalog.text} ${it.tvWindow.text}" })

        dialog.findViewById<View>(R.id.btnDeleteAllSchedulers)!!.performClick()
        // Delete All asks first; pressing the positive button runs the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With no rows, the label drops the active part entirely.
        waitUntil { count.text.toString() == "0 scheduler(s) in database" }
        assertFalse(summer.exists())
        assertFalse(winter.exists())
        assertTrue(kept.exists())
        // getAll is a Flow; first() takes its current list.
        assertTrue(runBlocking { SchedulerRepository.getInstance(context).getAll().first() }.isEmpty())
        assertTrue(contentRepo.deleteAllReturnPaths().isEmpty())
        dialog.dismiss()
    }

    @Test
    fun statisticsDialogListsRunsAndClearAllEmptiesIt() {
        val repo = StatisticsRepository.getInstance(context)
        val run = StatisticsEntity(schedulerName = "Morning", catalogName = "Summer",
            startDate = "d1", endDate = "", createDate = "d1")
        // insert returns the new row id, used both for the update and for the expected tvId cell.
        val id = repo.insert(run)
        // Times are in milliseconds: 65 000 is 1 min 5 s, shown as 00:01:05, and 3 723 000 is 3723
        // s, 1 h 2 min 3 s, shown as 01:02:03.
        repo.update(run.copy(id = id, cycleCount = 3, interruptCount = 2,
            interruptTime = 65_000, totalRunningTime = 3_723_000))
        // Inserted after Morning's row, which leaves Morning at position 1 in the newest-first
        // list.
        repo.insert(run.copy(schedulerName = "Evening"))

        val dialog = StatisticsDialog(themed).apply { show() }
        val rowCount = dialog.findViewById<TextView>(R.id.tvRowCount)!!
        val empty = dialog.findViewById<View>(R.id.tvEmptyMessage)!!
        waitUntil { rowCount.text.toString() == "2 record(s)" }
        assertEquals(View.GONE, empty.visibility)
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerViewStatistics)!!
        // The adapter's own type is not used here, so it is cast to a generic adapter to create
        // and bind a holder.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Newest first
        val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 1) }.itemView
        val cells = listOf(R.id.tvId, R.id.tvSchedulerName, R.id.tvCycleCount,
            R.id.tvInterruptCount, R.id.tvInterruptTime, R.id.tvTotalRunningTime)
            .map { row.findViewById<TextView>(it)!!.text.toString() }
        assertEquals(listOf("$id", "Morning", "3", "2", "00:01:05", "01:02:03"), cells)

        // Clear All needs no confirmation; the click alone empties the table.
        dialog.findViewById<View>(R.id.btnClearAll)!!.performClick()
        waitUntil { rowCount.text.toString() == "0 record(s)" }
        assertEquals(View.VISIBLE, empty.visibility)
        assertTrue(repo.getAll().isEmpty())
        dialog.dismiss()
    }
}
