/*
 * Opens the connection settings dialog through ControlPanelActivity's Connectivity row and checks
 * its validation, saving and folder picker. One test enters an out-of-range port and a non-numeric
 * baud rate, checks each field's error and that nothing was stored, then saves valid values and
 * checks the preferences, a single local broadcast, the toast and dismissal. The other launches
 * the document-tree picker, delivers a result to the activity and checks that the derived storage
 * path is shown and saved. open() sets the activity field, which the picker test later uses to
 * deliver the result, so open() must run first.
 */
package com.mellatix.displaypolposhtml.dialog.controlpanel

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.activity.ControlPanelActivity
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConnectionSettingsDialogTest {

    /**
     * Application context whose preferences the dialog writes and the assertions read.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open(); holds the activity that started the picker.
     */
    private lateinit var activity: ControlPanelActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opened from the control panel's Connectivity row. */
    private fun open(): Dialog {
        // Each call builds a fresh activity, so no dialog state carries over between tests.
        activity = Robolectric.buildActivity(ControlPanelActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.rowConnectivity)!!.performClick()
        idle()
        // The latest dialog is the one the row click just showed.
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.edit(id: Int) = findViewById<EditText>(id)!!
    private fun Dialog.tap(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun badValuesAreRefusedThenGoodSettingsAreSavedAndAnnounced() {
        var announced = 0
        // Registered before the dialog opens so the save's broadcast is counted; the counter later
        // proves exactly one was sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { announced++ }
        }, IntentFilter("com.mellatix.eventum.CONNECTION_SETTINGS_CHANGED"))
        val d = open()
        // 8080 is shown when no port is stored yet.
        assertEquals("8080", d.edit(R.id.etWifiPort).text.toString())
        // 70000 is above the 65535 upper bound.
        d.edit(R.id.etWifiPort).setText("70000")
        d.tap(R.id.btnSave)
        assertEquals("Port must be 1–65535", d.edit(R.id.etWifiPort).error?.toString())
        d.edit(R.id.etWifiPort).setText("9090")
        // A non-numeric baud rate is refused even though the port is now valid.
        d.edit(R.id.etUsb2BaudRate).setText("fast")
        d.tap(R.id.btnSave)
        assertEquals("Invalid baud rate", d.edit(R.id.etUsb2BaudRate).error?.toString())
        // Port 9090 was valid on the second try but was still not stored, so a save writes nothing
        // unless every field passes.
        assertEquals("", PrefManager.getString(app, "pref_wifi_port"))
        assertTrue(d.isShowing)

        d.edit(R.id.etUsb2Device).setText("/dev/pts/7")
        d.edit(R.id.etUsb2BaudRate).setText("115200")
        d.findViewById<CompoundButton>(R.id.switchUsb2AutoConnect)!!.isChecked = true
        d.tap(R.id.btnSave)
        idle()
        assertEquals("9090", PrefManager.getString(app, "pref_wifi_port"))
        assertEquals("/dev/pts/7", PrefManager.getString(app, "pref_usb2_device"))
        // The baud rate is stored as an int; reading it with default 0 shows it was written.
        assertEquals(115200, PrefManager.getInt(app, "pref_usb2_baudrate", 0))
        assertTrue(PrefManager.getBoolean(app, "pref_usb2_auto_connect"))
        assertEquals(1, announced)
        assertEquals("Connection settings saved", ShadowToast.getTextOfLatestToast())
        assertFalse(d.isShowing)
    }

    @Test
    fun browseRunsThePickerWhosePathShowsAndSaves() {
        // The expected path is built on the primary volume, so an external directory is registered
        // before the dialog opens.
        ShadowEnvironment.addExternalDir("sdcard")
        val d = open()
        d.tap(R.id.btnBrowseMtpFolder)
        // Browse launched the picker; its answer reaches the dialog through the activity.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:pos")
        // Hands the activity the result for the tree intent it started; the activity passes it on
        // to the dialog.
        shadowOf(activity).receiveResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, Intent().setData(tree)
        )
        idle()
        assertEquals("/storage/emulated/0/pos", d.findViewById<TextView>(R.id.tvMtpFolderPath)!!.text.toString())
        d.tap(R.id.btnSave)
        // Saving stores the path shown in the label.
        assertEquals("/storage/emulated/0/pos", PrefManager.getString(app, "pref_mtp_folder"))
    }
}
