/*
 * Shows a full-screen dialog with three tabs. The catalogue tab browses catalogue media and edits
 * the ad and slide intervals. The scheduler tab lists scheduler rows and can delete all of them.
 * The HTML tab lists every .html file under the app's files directory. onCreate builds the tabs,
 * fills the catalogue tab, wires the buttons and subscribes to catalogue changes; dismiss undoes
 * that subscription and cancels the coroutine scope. The scheduler and HTML tabs load lazily on
 * their first selection, and Apply validates the fields, persists them through PrefManager and
 * reports an AdsConfig to the optional callback.
 */
package com.mellatix.displaypolposhtml.dialog.controlpanel

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.mellatix.displaypolposhtml.adapter.CatalogGroupAdapter
import com.mellatix.displaypolposhtml.adapter.HtmlPageAdapter
import com.mellatix.displaypolposhtml.adapter.HtmlPageItem
import com.mellatix.displaypolposhtml.adapter.SchedulerAdapter
import com.mellatix.displaypolposhtml.database.repository.ContentRepository
import com.mellatix.displaypolposhtml.database.repository.SchedulerRepository
import com.mellatix.displaypolposhtml.databinding.DialogCatalogueSettingsBinding
import com.mellatix.displaypolposhtml.dialog.ImageViewDialog
import com.mellatix.displaypolposhtml.dialog.VideoPlayerDialog
import com.mellatix.displaypolposhtml.parser.ImageCatalogParser
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.Apputils
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * onSettingsSaved runs only after Apply passes validation; Close and Discard dismiss without
 * calling it.
 */
class CatalogueDialog(
    context: Context,
    private val onSettingsSaved: ((AdsConfig) -> Unit)? = null
) : Dialog(context) {

    /**
     * A snapshot of the three values saveSettings has just written to preferences, handed to the
     * callback.
     */
    data class AdsConfig(
        val adsInterval: Int,
        val slidingInterval: Int,
        val isAutoScrollEnabled: Boolean
    )

    private lateinit var binding: DialogCatalogueSettingsBinding
    /**
     * SupervisorJob keeps one failed load or delete from cancelling sibling coroutines. The scope
     * is cancelled in dismiss and never recreated, so work still running at that point, such as a
     * deletion, is cancelled with it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        private const val TAG = "CatalogueDialog"
        // These defaults apply both when no preference is stored yet and as the parse fallback in
        // saveSettings.
        const val DEFAULT_ADS_INTERVAL = 30
        const val DEFAULT_SLIDING_INTERVAL = 5

        // The values must match the order in which setupTabs adds the tabs, because the selection
        // listener compares tab.position against them.
        private const val TAB_CATALOG   = 0
        private const val TAB_SCHEDULER = 1
        private const val TAB_HTML      = 2
    }

    /**
     * Each flag is set before its load starts and never reset, so a tab loads at most once per
     * dialog instance, even if that first load failed.
     */
    private var schedulerLoaded  = false
    private var htmlPagesLoaded  = false

    /**
     * Held in a field so the same reference is passed to both the add call in onCreate and the
     * remove call in dismiss.
     */
    private val catalogChangeListener: () -> Unit = {
        loadCatalogFiles()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogCatalogueSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        setupTabs()
        setupCatalogTab()
        setupListeners()
        // Registered last, once binding exists, because the listener calls loadCatalogFiles, which
        // touches binding.
        ImageCatalogParser.addOnCatalogChangedListener(catalogChangeListener)
    }

    override fun dismiss() {
        // Close, Discard and a successful Apply all end here, so the unsubscribe and cancel run on
        // every path that closes the dialog.
        ImageCatalogParser.removeOnCatalogChangedListener(catalogChangeListener)
        scope.cancel()
        super.dismiss()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // TAB SETUP
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupTabs() {
        // The insertion order gives positions 0, 1 and 2, matching TAB_CATALOG, TAB_SCHEDULER and
        // TAB_HTML.
        binding.tabLayout.apply {
            addTab(newTab().setText("Catalogue"))
            addTab(newTab().setText("Scheduler"))
            addTab(newTab().setText("HTML Pages"))
        }
        // TabLayout selects the first tab added to an empty layout, which happens before this
        // listener is attached, so the catalogue tab gets no callback. That is why
        // showSection(TAB_CATALOG) is called explicitly below.
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showSection(tab.position)
                // The bottom Discard and Apply buttons act only on catalogue settings, so they are
                // hidden on the other tabs.
                binding.layoutBottomButtons.visibility =
                    if (tab.position == TAB_CATALOG) View.VISIBLE else View.GONE
                when (tab.position) {
                    TAB_SCHEDULER -> loadSchedulerData()
                    TAB_HTML      -> loadHtmlPages()
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        showSection(TAB_CATALOG)
    }

    /**
     * At most one section is visible; a position other than the three constants hides all of them.
     */
    private fun showSection(position: Int) {
        binding.sectionCatalog.visibility   = if (position == TAB_CATALOG)   View.VISIBLE else View.GONE
        binding.sectionScheduler.visibility = if (position == TAB_SCHEDULER) View.VISIBLE else View.GONE
        binding.sectionHtmlPages.visibility = if (position == TAB_HTML)      View.VISIBLE else View.GONE
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CATALOGUE TAB
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupCatalogTab() {
        loadSavedSettings()
        loadCatalogFiles()
    }

    /**
     * These keys are the ones saveSettings writes. Auto-scroll defaults to true when nothing is
     * stored.
     */
    private fun loadSavedSettings() {
        val adsInterval = PrefManager.getInt(context, "pref_ads_interval", DEFAULT_ADS_INTERVAL)
        binding.etAdsInterval.setText(adsInterval.toString())
        val slidingInterval = PrefManager.getInt(context, "pref_sliding_interval", DEFAULT_SLIDING_INTERVAL)
        binding.etSlidingInterval.setText(slidingInterval.toString())
        val isAutoScroll = PrefManager.getBoolean(context, "pref_ads_auto_scroll_enabled", true)
        // Both radio buttons are set explicitly. The group's change listener is attached later in
        // setupListeners, so the indicator is updated directly here.
        binding.rbStart.isChecked = isAutoScroll
        binding.rbStop.isChecked  = !isAutoScroll
        updateLiveIndicator(isAutoScroll)
        Apputils.logDebug(TAG, "Loaded – ads: $adsInterval, sliding: $slidingInterval, autoScroll: $isAutoScroll")
    }

    /**
     * Rebuilds the list and adapter from scratch on every call, including each catalogue-change
     * callback. For example, groups with 3 and 4 files show "2 catalogue(s) • 7 Items".
     */
    private fun loadCatalogFiles() {
        try {
            val groups = ImageCatalogParser.getCatalogGroups(context)
            if (groups.isEmpty()) {
                binding.recyclerViewFiles.visibility = View.GONE
                binding.tvEmptyFiles.visibility      = View.VISIBLE
                binding.tvFileCount.text             = "0 Items"
            } else {
                val total = groups.sumOf { it.files.size }
                binding.tvEmptyFiles.visibility      = View.GONE
                binding.recyclerViewFiles.visibility = View.VISIBLE
                binding.tvFileCount.text             = "${groups.size} catalogue(s) • $total Items"
                val groupAdapter = CatalogGroupAdapter(context, groups) { file, isVideo ->
                    handleMediaClick(file, isVideo)
                }
                // Two-column grid: header rows span both columns, so each group's header sits on
                // its own row with its files in pairs below it.
                val lm = GridLayoutManager(context, 2).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int =
                            if (groupAdapter.isHeader(position)) 2 else 1
                    }
                }
                binding.recyclerViewFiles.layoutManager = lm
                binding.recyclerViewFiles.adapter       = groupAdapter
            }
        } catch (e: Exception) {
            binding.recyclerViewFiles.visibility = View.GONE
            binding.tvEmptyFiles.visibility      = View.VISIBLE
            binding.tvEmptyFiles.text            = "Error loading files:\n${e.message}"
            binding.tvFileCount.text             = "0 Items"
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SCHEDULER TAB
    // ─────────────────────────────────────────────────────────────────────────

    private fun loadSchedulerData() {
        if (schedulerLoaded) return
        schedulerLoaded = true
        scope.launch {
            try {
                val schedulers = withContext(Dispatchers.IO) {
                    // first() takes only the flow's current emission, so the list does not refresh
                    // when the table changes while the dialog is open.
                    SchedulerRepository.getInstance(context).getAll().first()
                }
                // Times are compared as "HH:mm" strings, which orders correctly for zero-padded
                // 24-hour values. With start "08:00:00" and end "17:30", take(5) yields "08:00"
                // and "17:30": "12:15" counts as active, and "17:30" does not because the end is
                // exclusive.
                val currentTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                if (schedulers.isEmpty()) {
                    binding.recyclerViewScheduler.visibility = View.GONE
                    binding.tvEmptyScheduler.visibility      = View.VISIBLE
                    binding.btnDeleteAllSchedulers.visibility = View.GONE
                    binding.tvSchedulerCount.text = "No schedulers found in database"
                    // return@launch exits only this coroutine; the delete button stays hidden when
                    // the table is empty.
                    return@launch
                }
                val activeCount = schedulers.count { scheduler ->
                    if (scheduler.startTime.length >= 5 && scheduler.endTime.length >= 5) {
                        currentTime >= scheduler.startTime.take(5) &&
                                currentTime < scheduler.endTime.take(5)
                    } else false
                }
                val countText = buildString {
                    append("${schedulers.size} scheduler(s) in database")
                    if (activeCount > 0) append("  |  $activeCount currently active")
                }
                binding.tvSchedulerCount.text = countText
                binding.recyclerViewScheduler.layoutManager = LinearLayoutManager(context)
                binding.recyclerViewScheduler.adapter =
                    SchedulerAdapter(schedulers, currentTime)
                binding.recyclerViewScheduler.visibility  = View.VISIBLE
                binding.tvEmptyScheduler.visibility       = View.GONE
                binding.btnDeleteAllSchedulers.visibility = View.VISIBLE
            } catch (e: Exception) {
                binding.tvSchedulerCount.text             = "Error loading scheduler data"
                binding.tvEmptyScheduler.visibility       = View.VISIBLE
                binding.tvEmptyScheduler.text             = "Error: ${e.message}"
                binding.btnDeleteAllSchedulers.visibility = View.GONE
            }
        }
        // Thanks to the schedulerLoaded guard, this listener is attached once.
        binding.btnDeleteAllSchedulers.setOnClickListener {
            confirmAndDeleteAllSchedulers()
        }
    }

    private fun confirmAndDeleteAllSchedulers() {
        // The deletion runs only from the positive button; Cancel just closes the alert.
        AlertDialog.Builder(context)
            .setTitle("Delete All Schedulers")
            .setMessage(
                "This will permanently delete:\n\n" +
                        "• All scheduler entries from the database\n" +
                        "• All content entries from the database\n" +
                        "• All subfolders inside the catalogscheduler storage folder\n\n" +
                        "The catalog folder is NOT affected.\n\n" +
                        "This action cannot be undone. Continue?"
            )
            .setPositiveButton("Delete All") { _, _ -> performDeleteAllSchedulers() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun performDeleteAllSchedulers() {
        // The button is disabled so a second tap cannot start another deletion while this one
        // runs; both the success and error paths re-enable it.
        binding.btnDeleteAllSchedulers.isEnabled = false
        binding.tvSchedulerCount.text            = "Deleting…"
        scope.launch {
            try {
                val contentRepo   = ContentRepository.getInstance(context)
                val schedulerRepo = SchedulerRepository.getInstance(context)

                withContext(Dispatchers.IO) {
                    // Each returned path is resolved against filesDir. Blank entries are skipped,
                    // and each failure is swallowed so one bad path does not stop the rest. The
                    // database rows are removed only after the files.
                    contentRepo.deleteAllReturnPaths()
                        .filter { it.isNotBlank() }
                        .forEach { pathOrHtmlFile ->
                            try {
                                deleteDirectoryRecursive(File(context.filesDir, pathOrHtmlFile))
                            } catch (e: Exception) {
                            }
                        }
                    contentRepo.deleteAll()
                    schedulerRepo.deleteAll()
                }

                // The UI is reset by hand, since schedulerLoaded stays true and reselecting the
                // tab will not reload it.
                binding.recyclerViewScheduler.adapter     = null
                binding.recyclerViewScheduler.visibility  = View.GONE
                binding.tvEmptyScheduler.visibility       = View.VISIBLE
                binding.tvEmptyScheduler.text             =
                    "All scheduler data has been deleted.\n\n" +
                            "New data will appear here after the next server sync."
                binding.tvSchedulerCount.text             = "0 scheduler(s) in database"
                binding.btnDeleteAllSchedulers.visibility = View.GONE
                binding.btnDeleteAllSchedulers.isEnabled  = true
                Toast.makeText(context, "All scheduler data deleted successfully.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                binding.tvSchedulerCount.text            = "Error during deletion"
                binding.btnDeleteAllSchedulers.isEnabled = true
                Toast.makeText(context, "Error deleting data: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HTML PAGES TAB
    // ─────────────────────────────────────────────────────────────────────────

    private fun loadHtmlPages() {
        // Scans every subfolder of filesDir on the calling (main) thread. The extension match
        // ignores case, so "Index.HTML" is included. The list is sorted by file name only, so
        // files with the same name in different folders sit next to each other.
        if (htmlPagesLoaded) return
        htmlPagesLoaded = true
        try {
            val filesRoot  = context.filesDir

            // For example, "<filesDir>/x/page.html" becomes the relative path "x/page.html" once
            // the prefix and the leading separator are stripped.
            val htmlPages = filesRoot.walkTopDown()
                .filter { it.isFile && it.extension.equals("html", ignoreCase = true) }
                .map { file ->
                    HtmlPageItem(
                        name = file.name,
                        sizeBytes = file.length(),
                        // Display path relative to filesDir so user knows where each file lives
                        relativePath = file.absolutePath
                            .removePrefix(filesRoot.absolutePath)
                            .trimStart(File.separatorChar),
                    )
                }
                .sortedBy { it.name }
                .toList()

            // Shows the count, including "0 HTML page(s)" when nothing is found.
            binding.tvHtmlPageCount.text =
                "${htmlPages.size} HTML page(s) found in storage"

            binding.recyclerViewHtmlPages.layoutManager = LinearLayoutManager(context)
            binding.recyclerViewHtmlPages.adapter       = HtmlPageAdapter(htmlPages)

        } catch (e: Exception) {
            binding.tvHtmlPageCount.text = "Error loading HTML pages"
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LISTENERS
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupListeners() {
        // Close and Discard both dismiss without saving, which drops any edits and radio changes.
        binding.btnClose.setOnClickListener { dismiss() }
        binding.btnDiscardChanges.setOnClickListener { dismiss() }
        binding.btnApplyNow.setOnClickListener {
            if (validateInput()) {
                saveSettings()
                Toast.makeText(context, "Catalogue settings applied", Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }
        // The indicator follows the radio selection immediately, but the preference is written
        // only on Apply.
        binding.rgStartStop.setOnCheckedChangeListener { _, checkedId ->
            updateLiveIndicator(checkedId == binding.rbStart.id)
        }
    }

    /**
     * Input is trimmed and must parse to a value above zero, so "0" and "-5" are rejected. The ads
     * field is checked first, and the first failing field gets focus.
     */
    private fun validateInput(): Boolean {
        val adsText     = binding.etAdsInterval.text.toString().trim()
        val slidingText = binding.etSlidingInterval.text.toString().trim()
        if (adsText.isEmpty() || Apputils.safeInt(adsText) <= 0) {
            Toast.makeText(context, "Please enter a valid ad start time (> 0)", Toast.LENGTH_SHORT).show()
            binding.etAdsInterval.requestFocus(); return false
        }
        if (slidingText.isEmpty() || Apputils.safeInt(slidingText) <= 0) {
            Toast.makeText(context, "Please enter a valid duration between (> 0)", Toast.LENGTH_SHORT).show()
            binding.etSlidingInterval.requestFocus(); return false
        }
        return true
    }

    private fun saveSettings() {
        // The text is parsed again here, with the defaults as fallback, after validateInput has
        // already accepted it.
        val adsInterval     = Apputils.safeInt(binding.etAdsInterval.text.toString(), DEFAULT_ADS_INTERVAL)
        val slidingInterval = Apputils.safeInt(binding.etSlidingInterval.text.toString(), DEFAULT_SLIDING_INTERVAL)
        val isAutoScroll    = binding.rbStart.isChecked
        PrefManager.saveInt    (context, "pref_ads_interval",            adsInterval)
        PrefManager.saveInt    (context, "pref_sliding_interval",        slidingInterval)
        // The slide interval is stored twice: as an int under pref_sliding_interval and as a
        // string under pref_slider_delay.
        PrefManager.saveString (context, "pref_slider_delay",            slidingInterval.toString())
        PrefManager.saveBoolean(context, "pref_ads_auto_scroll_enabled", isAutoScroll)
        Apputils.logDebug(TAG, "Saved – ads: $adsInterval, sliding: $slidingInterval, autoScroll: $isAutoScroll")
        // Invoked after all four preferences are written, so a receiver reading preferences sees
        // the new values.
        onSettingsSaved?.invoke(AdsConfig(adsInterval, slidingInterval, isAutoScroll))
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private fun updateLiveIndicator(isRunning: Boolean) {
        // Green while auto-scroll is on, grey when it is off.
        val color = if (isRunning) Color.parseColor("#4CAF50") else Color.parseColor("#BDBDBD")
        val bg    = binding.viewLiveIndicator.background
        // If the background is already a GradientDrawable, its colour is changed in place;
        // otherwise the background is replaced with a new oval in that colour.
        if (bg is android.graphics.drawable.GradientDrawable) bg.setColor(color)
        else android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(color); binding.viewLiveIndicator.background = this
        }
    }

    /**
     * A failure to open the file is logged and shown as a toast rather than propagated to the
     * adapter's click handler.
     */
    private fun handleMediaClick(file: File, isVideo: Boolean) {
        try {
            if (isVideo) VideoPlayerDialog(context, file).show()
            else         ImageViewDialog(context, file).show()
        } catch (e: Exception) {
            AppLogger.e(TAG, "Cannot open ${file.name}: ${e.message}", e)
            Toast.makeText(context, "Cannot open ${file.name}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Depth-first: children are deleted before their parent, since File.delete fails on a
     * non-empty directory. Only the top-level delete result is returned, and a plain file is
     * simply deleted.
     */
    private fun deleteDirectoryRecursive(directory: File): Boolean {
        if (directory.isDirectory) directory.listFiles()?.forEach { deleteDirectoryRecursive(it) }
        return directory.delete()
    }
}
