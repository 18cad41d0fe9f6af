/*
 * Handles the POS-configuration reply for the kiosk activity. When the reply succeeds and its body
 * is flagged isSuccess, it compares the returned merchant, key, POS name and store id with the
 * stored values. If any differ, it drops an open WebSocket; it then saves those values along with
 * fixed server, auto-connect and serial-port settings. Next it calls checkAndAutoConnect(true),
 * and two seconds later, on the main thread, asks the connection service to open the second serial
 * port. An HTTP failure is only logged, and a null body or isSuccess false changes nothing.
 */
package com.mellatix.displaypolposhtml.activity

import android.os.Handler
import android.os.Looper

import com.mellatix.displaypolposhtml.model.ApiResponse
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.AppLogger

import retrofit2.Response

/** Handle the response of the fetchPOSData request: store the POS credentials and reconnect. */
fun MainActivityKiosk.handleFetchPosDataResponse(response: Response<ApiResponse>) {
    if (response.isSuccessful) {
        val posData = response.body()
        AppLogger.d("MainActivityKiosk", "fetchPOSData success url=${response.raw().request.url}")
        if (posData != null && posData.isSuccess) {
            val newMerchantId = posData.merchantId.toString()
            val newApiKey = posData.key.toString()
            val newPosName = posData.posName.toString()
            val newStoreId = posData.storeId.toString()

            // The stored values must be read here, before the saves below overwrite the same keys.
            // If they were read afterwards, credentialsChanged would always be false.
            val oldMerchantId = PrefManager.getString(this@handleFetchPosDataResponse, "pref_merchant_name")
            val oldApiKey = PrefManager.getString(this@handleFetchPosDataResponse, "pref_api_key")
            val oldPosName = PrefManager.getString(this@handleFetchPosDataResponse, "pref_pos_name")
            val oldStoreId = PrefManager.getString(this@handleFetchPosDataResponse, "pref_store_id")

            val credentialsChanged = newMerchantId != oldMerchantId || newApiKey != oldApiKey ||
                    newPosName != oldPosName || newStoreId != oldStoreId

            // The socket is closed only when it is open and at least one of the four values
            // differs, so an unchanged reply leaves a live connection alone.
            if (credentialsChanged && MainActivityKiosk.webSocketClient?.isOpen == true) {
                AppLogger.d("MainActivityKiosk", "fetchPOSData: credentials changed, reconnecting with new credentials")
                connectionService?.disconnectWebSocket()
            }

            PrefManager.saveString(this@handleFetchPosDataResponse, "pref_merchant_name", newMerchantId)
            PrefManager.saveString(this@handleFetchPosDataResponse, "pref_api_key", newApiKey)
            PrefManager.saveString(this@handleFetchPosDataResponse, "pref_pos_name", newPosName)
            PrefManager.saveString(this@handleFetchPosDataResponse, "pref_store_id", newStoreId)
            PrefManager.saveString(
                this@handleFetchPosDataResponse,
                "pref_server_url",
                DEFAULT_SERVER_URL
            )

            PrefManager.saveBoolean(this@handleFetchPosDataResponse, "pref_auto_connect", true)
            PrefManager.saveString(
                this@handleFetchPosDataResponse,
                "pref_usb2_device",
                "/dev/ttyS2"
            )
            PrefManager.saveInt(
                this@handleFetchPosDataResponse,
                "pref_usb2_baudrate",
                9600
            )
            PrefManager.saveBoolean(this@handleFetchPosDataResponse, "pref_usb2_auto_connect", true)

            checkAndAutoConnect(true)

            // These reads return what was just saved, so the port is normally "/dev/ttyS2" at 9600
            // baud. The empty check keeps a port name if the stored string comes back empty.
            val usb2Device = PrefManager.getString(this@handleFetchPosDataResponse, "pref_usb2_device")
            val usb2Baudrate = PrefManager.getInt(
                this@handleFetchPosDataResponse,
                "pref_usb2_baudrate",
                9600
            )
            val deviceToConnect = if (usb2Device.isNotEmpty()) usb2Device else "/dev/ttyS2"
            // connectionService is read when the delayed task runs, not now, so if it is null
            // after 2000 ms the serial connect is skipped.
            Handler(Looper.getMainLooper()).postDelayed({
                connectionService?.connectUsb2Serial(deviceToConnect, usb2Baudrate)
            }, 2000L)
        }
    } else {
        AppLogger.e(
            "MainActivityKiosk",
            "fetchPOSData failed code=${response.code()} url=${response.raw().request.url}"
        )
    }
}
