/*
 * Drives a CatalogueDialog under Robolectric against real files written into the app's files
 * directory: a catalog manifest with two media items, an HTML zip folder and a plain HTML page.
 * The test checks the catalogue count label and the grouped list, and opens each media row to see
 * which viewer dialog it launches. It then feeds bad and then good interval values to Apply, and
 * checks the save callback, the stored preferences and the values a newly opened dialog shows. The
 * main looper is idled after each step that queues work, so views hold the results before they are
 * asserted.
 */
package com.mellatix.displaypolposhtml.dialog

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.adapter.CatalogGroupAdapter
import com.mellatix.displaypolposhtml.dialog.controlpanel.CatalogueDialog
import com.mellatix.displaypolposhtml.model.parser.CatalogManifest
import com.mellatix.displaypolposhtml.model.parser.CatalogManifestEntry
import com.mellatix.displaypolposhtml.model.parser.ManifestImage
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CatalogueDialogTest {

    /**
     * Runs every task queued on the paused main looper; the dialog's loading and click handlers
     * post work there, so assertions see their effects only after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun listsOpensMediaValidatesSavesAndListsHtmlPages() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
            // Set on the instance before setup() runs onCreate, so the Material widgets in the
            // dialog layout, such as TabLayout, have a Material theme to inflate with.
            it.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        }.setup().get()
        val files = activity.filesDir
        File(files, "catalog/Summer").mkdirs()
        File(files, "catalog/Summer/a.png").writeText("a")
        File(files, "catalog/Summer/v.mp4").writeText("v")
        // Positions 1 and 2 run opposite to the file names, so a list sorted by name would put
        // a.png first instead.
        File(files, "catalog/catalog_manifest.json").writeText(Gson().toJson(CatalogManifest(listOf(
            CatalogManifestEntry(name = "Summer", levelId = 1,
                images = listOf(ManifestImage("v.mp4", 1), ManifestImage("a.png", 2)))))))
        // The upper-case .HTML extension still counts as a page later, while app.js does not; with
        // html/page.html that makes the expected 2 pages.
        File(files, "htmlzip/z").mkdirs()
        File(files, "htmlzip/z/index.HTML").writeText("<p/>")
        File(files, "htmlzip/z/app.js").writeText("")
        File(files, "html").mkdirs()
        File(files, "html/page.html").writeText("<p/>")

        var saved: CatalogueDialog.AdsConfig? = null
        val dialog = CatalogueDialog(activity) { saved = it }
        dialog.show()
        idle()
        // One manifest entry gives one catalogue, and its two ManifestImage entries give 2 Items.
        assertEquals("1 catalogue(s) • 2 Items", dialog.findViewById<TextView>(R.id.tvFileCount)!!.text.toString())
        val rv = dialog.findViewById<RecyclerView>(R.id.recyclerViewFiles)!!
        val adapter = rv.adapter as CatalogGroupAdapter
        // Three rows are the Summer header at position 0 plus its two media rows.
        assertTrue(adapter.itemCount == 3 && adapter.isHeader(0))
        // Rows follow the manifest: the video (position 1) before the image.
        fun click(pos: Int): Any {
            // Creates and binds a holder directly instead of finding a laid-out child, so
            // performClick runs the listener that binding set up.
            val holder = adapter.createViewHolder(rv, adapter.getItemViewType(pos))
            adapter.bindViewHolder(holder, pos)
            holder.itemView.performClick()
            idle()
            // Each viewer opens as a new dialog; dismissing it makes the next click's dialog the
            // latest one.
            return ShadowDialog.getLatestDialog().also { it.dismiss() }
        }
        assertTrue(click(1) is VideoPlayerDialog)
        assertTrue(click(2) is ImageViewDialog)

        val ads = dialog.findViewById<EditText>(R.id.etAdsInterval)!!
        val sliding = dialog.findViewById<EditText>(R.id.etSlidingInterval)!!
        val apply = dialog.findViewById<View>(R.id.btnApplyNow)!!
        // An empty ad interval is refused before the sliding interval is checked, so the toast
        // names the ad start time.
        ads.setText("")
        apply.performClick()
        assertEquals("Please enter a valid ad start time (> 0)", ShadowToast.getTextOfLatestToast())
        ads.setText("12")
        // With a valid ad value, a sliding value of 0 fails the > 0 rule.
        sliding.setText("0")
        apply.performClick()
        assertEquals("Please enter a valid duration between (> 0)", ShadowToast.getTextOfLatestToast())
        // Neither refusal closes the dialog or fires the save callback.
        assertTrue(dialog.isShowing && saved == null)

        sliding.setText("7")
        // Stop becomes the false third field of AdsConfig and the false auto-scroll preference;
        // reading it with default true shows it was written.
        dialog.findViewById<RadioGroup>(R.id.rgStartStop)!!.check(R.id.rbStop)
        apply.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(CatalogueDialog.AdsConfig(12, 7, false), saved)
        // The default of 0 means reading 7 proves the sliding interval was stored.
        assertEquals(7, PrefManager.getInt(activity, "pref_sliding_interval", 0))
        assertFalse(PrefManager.getBoolean(activity, "pref_ads_auto_scroll_enabled", true))

        // Reopened, it shows the saved values; its HTML tab lists both .html files.
        val again = CatalogueDialog(activity)
        again.show()
        idle()
        assertEquals("12", again.findViewById<EditText>(R.id.etAdsInterval)!!.text.toString())
        // Tab index 2 is the HTML tab.
        again.findViewById<TabLayout>(R.id.tabLayout)!!.getTabAt(2)!!.select()
        assertEquals("2 HTML page(s) found in storage",
            again.findViewById<TextView>(R.id.tvHtmlPageCount)!!.text.toString())
        // The HTML list adapter has one row per page found, matching the count label.
        assertEquals(2, again.findViewById<RecyclerView>(R.id.recyclerViewHtmlPages)!!.adapter!!.itemCount)
        again.dismiss()
    }
}
