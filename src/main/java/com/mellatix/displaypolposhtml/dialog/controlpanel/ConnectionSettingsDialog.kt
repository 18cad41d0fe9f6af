package com.mellatix.displaypolposhtml.dialog.controlpanel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.prefrence.PrefManager

/**
 * Connectivity dialog: the Wi-Fi socket port, the USB2 serial device (path, baud rate,
 * auto-connect) and the USB3 MTP folder.
 *
 * Browse runs [onBrowse]; the caller's folder picker hands its result to [updateMtpFolderPath].
 * Save stores the settings and sends CONNECTION_SETTINGS_CHANGED, on which the kiosk re-applies
 * them to the running links.
 */
class ConnectionSettingsDialog(
    context: Context,
    private val onBrowse: () -> Unit
) : Dialog(context) {

    companion object {
        private const val ACTION_CONNECTION_SETTINGS_CHANGED = "com.mellatix.eventum.CONNECTION_SETTINGS_CHANGED"
        private const val DEFAULT_WIFI_PORT = "8080"
        private const val DEFAULT_USB2_DEVICE = "/dev/ttyS2"
        private const val DEFAULT_USB2_BAUDRATE = 9600
    }

    private lateinit var etWifiPort: EditText
    private lateinit var etUsb2Device: EditText
    private lateinit var etUsb2BaudRate: EditText
    private lateinit var switchUsb2AutoConnect: CompoundButton
    private var tvMtpFolderPath: TextView? = null

    /** The folder shown in the dialog; stored only on Save. */
    private var mtpFolder: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_connection_settings)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.92).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        etWifiPort            = requireViewById<EditText>(R.id.etWifiPort)
        etUsb2Device          = requireViewById<EditText>(R.id.etUsb2Device)
        etUsb2BaudRate        = requireViewById<EditText>(R.id.etUsb2BaudRate)
        switchUsb2AutoConnect = requireViewById<CompoundButton>(R.id.switchUsb2AutoConnect)
        tvMtpFolderPath       = requireViewById<TextView>(R.id.tvMtpFolderPath)

        loadSettings()

        requireViewById<Button>(R.id.btnBrowseMtpFolder).setOnClickListener { onBrowse() }
        requireViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        requireViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    /** Shows the folder picked by the caller's picker; Save stores it. */
    fun updateMtpFolderPath(path: String) {
        mtpFolder = path
        showMtpFolder()
    }

    private fun loadSettings() {
        etWifiPort.setText(PrefManager.getString(context, "pref_wifi_port").ifEmpty { DEFAULT_WIFI_PORT })
        etUsb2Device.setText(PrefManager.getString(context, "pref_usb2_device").ifEmpty { DEFAULT_USB2_DEVICE })
        etUsb2BaudRate.setText(
            PrefManager.getInt(context, "pref_usb2_baudrate", DEFAULT_USB2_BAUDRATE).toString()
        )
        switchUsb2AutoConnect.isChecked = PrefManager.getBoolean(context, "pref_usb2_auto_connect")
        // A path picked before the views existed is kept over the saved one.
        if (mtpFolder.isEmpty()) mtpFolder = PrefManager.getString(context, "pref_mtp_folder")
        showMtpFolder()
    }

    private fun showMtpFolder() {
        tvMtpFolderPath?.text = mtpFolder.ifEmpty { "No folder selected" }
    }

    /**
     * The port must be a whole number 1–65535 and the baud rate a positive whole number; the first
     * bad field gets the error and nothing is stored.
     */
    private fun save() {
        val port = etWifiPort.text.toString().trim().toIntOrNull()
        if (port == null || port !in 1..65535) {
            etWifiPort.error = "Port must be 1–65535"
            etWifiPort.requestFocus()
            return
        }
        val baudRate = etUsb2BaudRate.text.toString().trim().toIntOrNull()
        if (baudRate == null || baudRate <= 0) {
            etUsb2BaudRate.error = "Invalid baud rate"
            etUsb2BaudRate.requestFocus()
            return
        }

        PrefManager.saveString(context, "pref_wifi_port", port.toString())
        PrefManager.saveString(context, "pref_usb2_device", etUsb2Device.text.toString().trim())
        PrefManager.saveInt(context, "pref_usb2_baudrate", baudRate)
        PrefManager.saveBoolean(context, "pref_usb2_auto_connect", switchUsb2AutoConnect.isChecked)
        PrefManager.saveString(context, "pref_mtp_folder", mtpFolder)

        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent(ACTION_CONNECTION_SETTINGS_CHANGED))
        Toast.makeText(context, "Connection settings saved", Toast.LENGTH_SHORT).show()
        dismiss()
    }
}
