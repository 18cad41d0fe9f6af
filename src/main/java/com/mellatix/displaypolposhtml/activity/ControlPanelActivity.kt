/*
 * Builds a settings screen with brightness and volume sliders, device info labels, a live server
 * connection badge, and rows that open system settings screens or app dialogs. The badge is fed by
 * two sources: a LocalBroadcastManager receiver for socket events, and a main-thread poll of
 * MainActivityKiosk.webSocketClient every 2 seconds. Both start in onResume and stop in onPause,
 * and they share lastSyncTime, which stays "Never" until a connection is first seen. The
 * connectivity dialog's callback asks for storage access and opens a folder picker; the picked
 * tree is turned into a filesystem path and pushed back into that dialog. The Wi-Fi row sits
 * behind a PIN kept in PrefManager, with a second dialog to change it.
 */
package com.mellatix.displaypolposhtml.activity

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.databinding.ActivityControlPanelBinding
import com.mellatix.displaypolposhtml.databinding.DialogSetPinBinding
import com.mellatix.displaypolposhtml.databinding.DialogWifiPinBinding
import com.mellatix.displaypolposhtml.dialog.AppLogViewerDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.CatalogueDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.ConnectionSettingsDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.StatisticsDialog
import com.mellatix.displaypolposhtml.dialog.controlpanel.TmsServerDialog
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.AppUtilsCommon
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ControlPanelActivity.kt
 *
 * A single AppCompatActivity that holds all setting sections
 * in one scrollable Toolbar-based screen.
 *
 * Pattern:
 *   Toolbar → device info (version + IP + serial)
 *           → quick-settings card (brightness + volume)
 *           → 7 tappable rows (navigate to system settings
 *              or launch dialogs)
 */
class ControlPanelActivity : AppCompatActivity() {


    /**
     * Inflated in onCreate before any listener is attached; the receiver and the poll only start
     * in onResume, so updateTmsBadge always finds it set.
     */
    private lateinit var binding: ActivityControlPanelBinding
    private lateinit var audioManager: AudioManager

    /**
     * Bound to the main looper, so the poll runs on the UI thread and may touch views directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * "Never" acts as a sentinel: refreshTmsStatus and updateTmsBadge compare against it by string
     * equality. It is replaced the first time a WS_CONNECTED broadcast arrives or a poll finds an
     * open client.
     */
    private var lastSyncTime: String = "Never"
    /**
     * Keeps the most recently opened dialog so the picker result can reach it. Each tap on the
     * connectivity row replaces it, and while it is null the `?.` call below drops the path
     * silently.
     */
    private var connectionSettingsDialog: ConnectionSettingsDialog? = null
    /**
     * Limits the trip to the "Modify system settings" screen to at most once per drag; it is
     * cleared at the start of each drag.
     */
    private var writeSettingsRequested = false
    /**
     * Registered during property initialisation, before the activity starts, which is when
     * registerForActivityResult must be called. A null uri means the user left the picker without
     * choosing.
     */
    private val mtpFolderPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        
        // Extract human-readable folder path from the selected directory URI
        val path = getPathFromUri(uri)
        if (path != null) {
            connectionSettingsDialog?.updateMtpFolderPath(path)
        } else {
            Toast.makeText(this, "Unable to get folder path", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only reacts to a denial; when every permission is granted nothing further happens here.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (!allGranted) {
            Toast.makeText(this, "Storage permission is needed for USB MTP folder access", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Re-posts itself every 2000 ms. The only thing that stops the chain is removeCallbacks in
     * onPause, and onResume starts it again, so one chain runs per resumed period.
     */
    private val statusPollRunnable = object : Runnable {
        override fun run() {
            refreshTmsStatus()
            mainHandler.postDelayed(this, 2000L)
        }
    }
    /**
     * On connect, lastSyncTime is stamped before the badge update so the new time is shown. Errors
     * and disconnects only flip the badge and keep the previous sync time.
     */
    private val tmsEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.mellatix.eventum.WS_CONNECTED" -> {
                    lastSyncTime = currentTime()
                    updateTmsBadge(true)
                }
                "com.mellatix.eventum.WS_ERROR",
                "com.mellatix.eventum.WS_DISCONNECTED" -> updateTmsBadge(false)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  LIFECYCLE
    // ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityControlPanelBinding.inflate(layoutInflater)
        // Lets content draw under the system bars; the insets listener below adds that space back
        // by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(binding.root)

        // Runs on every insets dispatch, such as after rotation or when the bars change.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

            // Get the actual Toolbar height
            val tv = TypedValue()
            theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)
            // Converts the theme's action-bar size to pixels. For example, 56dp at density 2.0
            // gives 112 px, and with a 48 px status bar the toolbar becomes 160 px tall.
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)

            // Pad the Toolbar by the status bar height
            binding.toolbar.apply {
                // Only the top padding is replaced and the other sides are kept. Because the value
                // is set rather than added, repeated dispatches do not stack.
                setPadding(paddingLeft, statusBars, paddingRight, paddingBottom)
                // Force the height to include the status bar area
                layoutParams.height = actionBarHeight + statusBars
                requestLayout()
            }

            // Pad the root so the navigation bar does not cover the bottom of the scroll view
            binding.root.setPadding(0, 0, 0, navBars)

            // Returned unconsumed so child views still receive the insets.
            insets
        }

        // Must follow setContentView so the toolbar exists. The up arrow it enables is handled by
        // onSupportNavigateUp.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must be assigned before setupVolume, which reads the stream range from it.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        setupBrightness()
        setupVolume()
        setupRowClicks()
        populateDeviceInfo()
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so each resume has exactly one
        // registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            tmsEventReceiver,
            IntentFilter().apply {
                addAction("com.mellatix.eventum.WS_CONNECTED")
                addAction("com.mellatix.eventum.WS_DISCONNECTED")
                addAction("com.mellatix.eventum.WS_ERROR")
            }
        )
        // Refresh status immediately and start polling every 2 seconds
        mainHandler.post(statusPollRunnable)
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(statusPollRunnable)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tmsEventReceiver)
    }

    private fun refreshTmsStatus() {
        // Counts as connected only when a client exists and reports itself open; a null client is
        // shown as offline.
        val client = MainActivityKiosk.webSocketClient
        val connected = client != null && client.isOpen
        // Stamps a time only when none exists yet, so a connection seen by polling before any
        // broadcast still shows a sync time; later polls leave the time unchanged.
        if (connected && lastSyncTime == "Never") lastSyncTime = currentTime()
        updateTmsBadge(connected)
    }

    private fun updateTmsBadge(connected: Boolean) {
        if (connected) {
            binding.tvTmsBadge.text = "CONNECTED"
            binding.tvTmsBadge.setTextColor(Color.parseColor("#00796B"))
            binding.tvTmsBadge.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#E0F2F1"))
            binding.tvTmsLastSync.text = "Last synced: $lastSyncTime"
        } else {
            binding.tvTmsBadge.text = "OFFLINE"
            binding.tvTmsBadge.setTextColor(Color.parseColor("#757575"))
            binding.tvTmsBadge.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#EEEEEE"))
            // Once any sync has happened, the offline state keeps showing that last time instead
            // of "Not connected".
            binding.tvTmsLastSync.text =
                if (lastSyncTime == "Never") "Not connected" else "Last synced: $lastSyncTime"
        }
    }

    /**
     * Gives a 12-hour clock time with no date, for example "02:05 PM", in the device locale.
     */
    private fun currentTime(): String =
        SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date())

    // ─────────────────────────────────────────────────────────────
    //  BRIGHTNESS  (Settings.System)
    // ─────────────────────────────────────────────────────────────

    private fun setupBrightness() {
        // Read current system brightness  (0-255 → 0-100%)
        val current = try {
            // Falls back to 128 if the setting is absent; any exception yields 65% instead. For
            // example, raw 128 → 128/255 × 100 = 50.2 → 50%, and raw 0 → 0 → raised to 1%.
            val raw = Settings.System.getInt(
                contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128
            )
            ((raw / 255f) * 100).toInt().coerceIn(1, 100)
        } catch (_: Exception) { 65 }

        // Setting progress in code triggers onProgressChanged with fromUser false, so only the
        // label changes and nothing is written.
        binding.seekBrightness.progress = current
        binding.tvBrightness.text = "$current%"

        binding.seekBrightness.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                    // A floor of 1 keeps the slider from writing a brightness of 0, even when the
                    // bar reaches 0.
                    val safe = p.coerceAtLeast(1)
                    binding.tvBrightness.text = "$safe%"
                    if (fromUser) {
                        // Brightness is a system setting — needs WRITE_SETTINGS permission
                        if (Settings.System.canWrite(this@ControlPanelActivity)) {
                            // For example, 50% → 0.5 × 255 = 127.5 → 127, and 1% → 2.55 → 2.
                            val sysBright = ((safe / 100f) * 255).toInt().coerceIn(1, 255)
                            Settings.System.putInt(
                                contentResolver,
                                Settings.System.SCREEN_BRIGHTNESS,
                                sysBright
                            )
                        } else if (!writeSettingsRequested) {
                            // Ask user to enable "Modify system settings", once a drag
                            writeSettingsRequested = true
                            startActivity(
                                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:$packageName"))
                            )
                        }
                    }
                }
                // Clearing here allows the settings screen to be offered again on the next drag if
                // permission is still missing.
                override fun onStartTrackingTouch(sb: SeekBar) { writeSettingsRequested = false }
                override fun onStopTrackingTouch(sb: SeekBar) {}
            }
        )
    }

    // ─────────────────────────────────────────────────────────────
    //  VOLUME
    // ─────────────────────────────────────────────────────────────

    private fun setupVolume() {
        val max     = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Integer division; for example, volume 7 of max 15 → 700 / 15 = 46%. A max of 0 shows 0%
        // instead of dividing by zero.
        val percent = if (max > 0) (current * 100 / max) else 0

        binding.seekVolume.progress = percent
        binding.tvVolume.text = "$percent%"

        binding.seekVolume.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                    binding.tvVolume.text = "$p%"
                    if (fromUser)
                        // Flags 0 change the volume with no system volume UI or sound. For
                        // example, 46% of max 15 → 690 / 100 = 6.
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC, max * p / 100, 0
                        )
                }
                override fun onStartTrackingTouch(sb: SeekBar) {}
                override fun onStopTrackingTouch(sb: SeekBar) {}
            }
        )
    }

    // ─────────────────────────────────────────────────────────────
    //  ROW CLICK LISTENERS  (7 tappable rows)
    // ─────────────────────────────────────────────────────────────

    private fun setupRowClicks() {

        // 1. Network → WIFI PIN DIALOG → Android Wi-Fi Settings
        binding.rowNetwork.setOnClickListener {
            showWifiPinDialog()
        }

        // 2. BLUETOOTH → system BT screen
        binding.rowBluetooth.setOnClickListener {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }

        // 3. DATE AND TIME → system date/time screen
        binding.rowDateTime.setOnClickListener {
            startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }

        // 4. TMS SERVER → detail dialog
        binding.rowTmsStatus.setOnClickListener {
            TmsServerDialog(this).show()
        }

        // 5. CONNECTIVITY → connection settings dialog
        binding.rowConnectivity.setOnClickListener {
            showConnectionSettingsDialog()
        }

        // 6. CATALOGUE
        binding.rowCatalogue.setOnClickListener {
            // The result callback is an empty lambda, so nothing chosen in the catalogue dialog
            // comes back to this screen.
            CatalogueDialog(this) { _ -> }.show()
        }

        // 7. STATISTICS
        binding.rowStatistics.setOnClickListener {
            StatisticsDialog(this).show()
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  DEVICE INFO — version, IP address, serial number
    // ─────────────────────────────────────────────────────────────

    private fun populateDeviceInfo() {
        binding.tvAppVersion.text = AppUtilsCommon.getAppVersion(this)
        // Hidden tap target: tap the app-version label 3 times within 1.5 s to open
        // the in-app log viewer.
        binding.tvAppVersion.setOnClickListener(object : View.OnClickListener {
            // This state lives inside the listener object and persists between taps for as long as
            // the activity lives.
            private var tapCount  = 0
            private var lastTapMs = 0L
            override fun onClick(v: View) {
                val now = System.currentTimeMillis()
                // Each gap is measured from the previous tap, not from the first one, so taps at 0
                // s, 1.4 s and 2.8 s count as three. The very first tap compares against 0 and
                // always starts at 1.
                tapCount = if (now - lastTapMs <= 1500L) tapCount + 1 else 1
                lastTapMs = now
                if (tapCount >= 3) {
                    // Resets the count so that a fourth quick tap starts a new sequence instead of
                    // reopening at once.
                    tapCount = 0
                    AppLogViewerDialog(this@ControlPanelActivity).show()
                }
            }
        })
        // An empty result is shown as a dash.
        binding.tvIpAddress.text = AppUtilsCommon.getIpAddress().ifEmpty { "—" }
        val serial = AppUtilsCommon.getSerialNumber(this).ifEmpty { "—" }
        binding.tvSerialNo.text = serial
        // Copies exactly the text shown on screen, which is the dash when the serial is empty.
        binding.tvSerialNo.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Serial No", serial))
            Toast.makeText(this, "Serial No copied", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showConnectionSettingsDialog() {
        // The callback asks for storage access and then opens the picker straight away; the picker
        // does not wait for the permission result.
        connectionSettingsDialog = ConnectionSettingsDialog(this) {
            // 1. Request storage permissions if needed
            requestStorageAccessIfNeeded()

            // 2. Launch the native folder picker
            openUsb3FolderPicker()
        }
        connectionSettingsDialog?.show()
    }

    private fun openUsb3FolderPicker() {
        // A null argument gives the picker no starting folder.
        mtpFolderPickerLauncher.launch(null)
    }

    /**
     * Manually parses the SAF Document Tree URI into a human readable file system directory path
     * (e.g., content://.../tree/primary%3Aprint -> /storage/emulated/0/print)
     */
    private fun getPathFromUri(uri: Uri): String? {
        // The tree document id has the form volume:relative path; the part before the colon
        // selects the root.
        val docId = DocumentsContract.getTreeDocumentId(uri)
        // Only the first two pieces are used: "primary:a:b" gives "/storage/emulated/0/a". An id
        // with no colon maps to the volume root with a trailing slash.
        val split = docId.split(":")
        val type = split[0]
        return if (type.equals("primary", ignoreCase = true)) {
            "/storage/emulated/0/" + (if (split.size > 1) split[1] else "")
        } else {
            "/storage/$type/" + (if (split.size > 1) split[1] else "")
        }
    }

    private fun requestStorageAccessIfNeeded() {
        // On Android 11 and later this relies on All files access; older versions use the runtime
        // read and write permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Toast.makeText(this, "Allow 'All files access' for USB MTP folder monitoring", Toast.LENGTH_LONG).show()
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName"))
                // If the per-package settings screen cannot be opened, the general All files
                // access list is tried instead.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                }
            }
        } else {
            val permissionsToRequest = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            // The request is launched only for permissions not yet granted; if all are already
            // held, nothing happens.
            if (permissionsToRequest.isNotEmpty()) {
                storagePermissionLauncher.launch(permissionsToRequest.toTypedArray())
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  WIFI PIN GATE
    //
    //  Shows a Dialog before opening Android Wi-Fi Settings.
    //  PIN is validated against PrefManager "pref_wifi_pin".
    //  Default PIN is "7654" — it can be changed via the dialog.
    // ─────────────────────────────────────────────────────────────

    private fun showWifiPinDialog() {
        // The PIN is read once, when the dialog opens, and the same value is used for both the
        // submit check and the change-PIN check.
        val savedPin = PrefManager.getString(this, "pref_wifi_pin").ifEmpty { "7654" }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val dialogBinding = DialogWifiPinBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)
        // A transparent window background lets only the cp_dialog_bg drawable set below be
        // visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Clips child views to the outline of the root's background drawable.
        dialogBinding.root.clipToOutline = true
        dialogBinding.root.background = resources.getDrawable(R.drawable.cp_dialog_bg, theme)

        // ── Cancel ────────────────────────────────────────────────
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }

        // ── Set new PIN → only once the current PIN is entered ───
        dialogBinding.tvForgotPin.setOnClickListener {
            // Changing the PIN requires the current PIN to be typed in the same field first.
            if (dialogBinding.etPin.text.toString() != savedPin) {
                dialogBinding.etPin.error = "Enter the current PIN first"
                return@setOnClickListener
            }
            dialog.dismiss()
            showSetNewPinDialog()
        }

        // ── Submit → validate ─────────────────────────────────────
        dialogBinding.btnSubmit.setOnClickListener {
            val entered = dialogBinding.etPin.text.toString()
            if (entered == savedPin) {
                dialog.dismiss()
                // PIN correct — now open Wi-Fi Settings
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } else {
                dialogBinding.etPin.error = "Incorrect PIN"
            }
        }

        dialog.show()
    }

    /**
     * Sub-dialog: set a new 4-digit PIN for Wi-Fi access.
     * Saves to PrefManager key "pref_wifi_pin".
     */
    private fun showSetNewPinDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val dialogBinding = DialogSetPinBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialogBinding.root.clipToOutline = true
        dialogBinding.root.background = resources.getDrawable(R.drawable.cp_dialog_bg, theme)

        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnSave.setOnClickListener {
            val newPin = dialogBinding.etNewPin.text.toString()
            // Length is the only check made here; any 4 characters are saved.
            if (newPin.length == 4) {
                PrefManager.saveString(this, "pref_wifi_pin", newPin)
                dialog.dismiss()
                Toast.makeText(this, "PIN updated successfully", Toast.LENGTH_SHORT).show()
            } else {
                dialogBinding.etNewPin.error = "PIN must be exactly 4 digits"
            }
        }

        dialog.show()
    }

    // ─────────────────────────────────────────────────────────────
    //  TOOLBAR BACK BUTTON
    // ─────────────────────────────────────────────────────────────

    override fun onSupportNavigateUp(): Boolean {
        // Closes this screen and returns to whatever activity is below it, rather than starting a
        // parent activity.
        finish()
        return true
    }

}
