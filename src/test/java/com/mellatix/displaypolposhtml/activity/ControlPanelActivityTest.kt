/*
 * Drives the control panel under Robolectric on SDK 35 by tapping its rows and views, then checks
 * what the screen, the application shadow and the dialog shadow recorded. Each test builds a fresh
 * activity through start(), so no state carries over between tests. Started activities are read
 * back from the application shadow's queue one at a time: each nextAction() call consumes one
 * intent, and an empty queue gives null. Dialogs are found as the latest one shown, so each check
 * reads the dialog opened by the tap just before it.
 */
package com.mellatix.displaypolposhtml.activity

import android.app.AppOpsManager
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.dialog.AppLogViewerDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.CatalogueDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.ConnectionSettingsDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.StatisticsDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.TmsServerDialog
import com.mellatix.displaypolposhtml.utils.AppUtilsCommon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ControlPanelActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume; the idle afterwards runs
     * anything those steps posted to the main looper, so the views are filled before any
     * assertion.
     */
    private fun start(): ControlPanelActivity =
        Robolectric.buildActivity(ControlPanelActivity::class.java).setup().get().also { idle() }

    /**
     * The !! makes a missing view id fail the test at once instead of letting a null reach the
     * assertion.
     */
    private fun ControlPanelActivity.tap(id: Int) = findViewById<View>(id)!!.performClick()
    private fun ControlPanelActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Dialog.edit(id: Int) = findViewById<EditText>(id)!!
    private fun Dialog.tap(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * Pops the next started-activity intent from the queue; the result is null when nothing has
     * been started since the last call, which the brightness check relies on.
     */
    private fun nextAction(): String? = shadowOf(app).nextStartedActivity?.action

    @Test
    fun deviceInfoShowsAndSerialTapCopiesIt() {
        // Robolectric leaves ANDROID_ID empty, so a known value is written before the activity
        // starts for the screen to show and copy.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "SER-42")
        val a = start()
        assertEquals(AppUtilsCommon.getAppVersion(app), a.text(R.id.tvAppVersion))
        // The screen shows a dash for an empty IP address, so the expectation applies the same
        // fallback.
        assertEquals(AppUtilsCommon.getIpAddress().ifEmpty { "—" }, a.text(R.id.tvIpAddress))
        assertEquals("SER-42", a.text(R.id.tvSerialNo))

        a.tap(R.id.tvSerialNo)
        // The serial tap must put a clip on the system clipboard whose first item is the serial;
        // primaryClip!! fails the test if nothing was copied.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("SER-42", clip.getItemAt(0).text.toString())
    }

    /**
     * Opens the network row's PIN dialog, types the PIN and submits it. The dialog is returned so
     * its error field can be read, and each call opens a new dialog.
     */
    private fun submitPin(a: ControlPanelActivity, pin: String): Dialog {
        a.tap(R.id.rowNetwork)
        return ShadowDialog.getLatestDialog().apply { edit(R.id.etPin).setText(pin); tap(R.id.btnSubmit) }
    }

    @Test
    fun wifiPinGateAndForgotPin() {
        val a = start()
        // A wrong PIN keeps the dialog and sets an error on its field. 7654 is accepted as the
        // current PIN and opens Wi-Fi settings.
        val wrong = submitPin(a, "1111")
        assertEquals("Incorrect PIN", wrong.edit(R.id.etPin).error?.toString())
        submitPin(a, "7654")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextAction())

        // Set new PIN: only once the current PIN is entered
        a.tap(R.id.rowNetwork)
        val gate = ShadowDialog.getLatestDialog()
        // Forgot PIN with an empty field only sets an error: the latest dialog is still the gate,
        // so no new-PIN dialog was opened.
        gate.tap(R.id.tvForgotPin)
        assertEquals("Enter the current PIN first", gate.edit(R.id.etPin).error?.toString())
        assertEquals(gate, ShadowDialog.getLatestDialog())
        gate.edit(R.id.etPin).setText("7654")
        gate.tap(R.id.tvForgotPin)
        val d = ShadowDialog.getLatestDialog()
        // Three digits are refused with an error. 2468 is then saved, and the next PIN gate
        // accepts it.
        d.edit(R.id.etNewPin).setText("123")
        d.tap(R.id.btnSave)
        assertEquals("PIN must be exactly 4 digits", d.edit(R.id.etNewPin).error?.toString())
        d.edit(R.id.etNewPin).setText("2468")
        d.tap(R.id.btnSave)
        submitPin(a, "2468")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextAction())
    }

    @Test
    fun systemSettingsRowsAndBrightnessPermissionBranches() {
        val a = start()
        a.tap(R.id.rowBluetooth)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextAction())
        a.tap(R.id.rowDateTime)
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextAction())

        val seek = a.findViewById<SeekBar>(R.id.seekBrightness)
        // The listener is called directly with fromUser true, as a drag would call it, without
        // moving the seek bar itself.
        val listener = shadowOf(seek).onSeekBarChangeListener
        // Write permission held: 50% is written as 127.
        listener.onProgressChanged(seek, 50, true)
        // 127 is half of the 0–255 screen brightness range, rounded down.
        assertEquals(127, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        // A null result means the write succeeded and no settings screen was started.
        assertEquals(null, nextAction())

        // Without it: "Modify system settings" for this package.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:write_settings", Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED
        )
        listener.onProgressChanged(seek, 30, true)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
        // The intent carries a package: URI, so the settings screen opens for this app.
        assertEquals("package:${app.packageName}", intent.dataString)

        // Volume: 100% sets the music stream to its maximum.
        val volume = a.findViewById<SeekBar>(R.id.seekVolume)!!
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 100, true)
        val audio = app.getSystemService(AudioManager::class.java)!!
        // The expected value is the stream maximum that AudioManager reports, so 100% must map to
        // whatever the device returns.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun tmsBadgeFollowsBroadcasts() {
        val a = start()
        // Before any broadcast the badge reads OFFLINE. The pairs are sent in order, so the second
        // one checks that a disconnect turns a connected badge back to OFFLINE.
        assertEquals("OFFLINE", a.text(R.id.tvTmsBadge))
        listOf("WS_CONNECTED" to "CONNECTED", "WS_DISCONNECTED" to "OFFLINE").forEach { (action, badge) ->
            LocalBroadcastManager.getInstance(a).sendBroadcast(Intent("com.mellatix.eventum.$action"))
            idle()
            assertEquals(badge, a.text(R.id.tvTmsBadge))
        }
    }

    @Test
    fun versionTripleTapDialogRowsAndUp() {
        val a = start()
        // The three taps run back to back with no clock advance between them, and together they
        // must open the log viewer.
        repeat(3) { a.tap(R.id.tvAppVersion) }
        assertTrue(ShadowDialog.getLatestDialog() is AppLogViewerDialog)

        // Each row maps to the dialog class it must open. The exact class is compared, so a
        // subclass would fail.
        mapOf(
            R.id.rowTmsStatus to TmsServerDialog::class.java,
            R.id.rowConnectivity to ConnectionSettingsDialog::class.java,
            R.id.rowCatalogue to CatalogueDialog::class.java,
            R.id.rowStatistics to StatisticsDialog::class.java
        ).forEach { (row, cls) ->
            a.tap(row)
            idle()
            assertEquals(cls, ShadowDialog.getLatestDialog().javaClass)
        }

        // Up must return true and leave the activity finishing, which means it closes the panel.
        assertTrue(a.onSupportNavigateUp())
        assertTrue(a.isFinishing)
    }
}
