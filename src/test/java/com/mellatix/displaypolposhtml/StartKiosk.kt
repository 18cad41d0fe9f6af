package com.mellatix.displaypolposhtml

import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import com.mellatix.displaypolposhtml.activity.MainActivityKiosk
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.service.ConnectionService
import java.net.Socket
import java.time.Duration
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The README's start runner, not a test (its name keeps it out of normal runs): starts the kiosk
 * as the app does and keeps its main looper turning for -Dkiosk.seconds (default 30) seconds, so
 * its socket servers, TMS connection and screens can be used from outside meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class StartKiosk {

    companion object {
        /**
         * Starts ConnectionService and the kiosk. Robolectric does not create bound services
         * itself, so the service's binder is handed to the kiosk's bindService. Returns once the
         * USB and Wi-Fi socket servers accept connections. The device gets its primary external
         * storage, which Robolectric leaves out.
         */
        fun launch(): Pair<ActivityController<MainActivityKiosk>, ServiceController<ConnectionService>> {
            val app = RuntimeEnvironment.getApplication()
            ShadowEnvironment.addExternalDir("sdcard")
            val service = Robolectric.buildService(ConnectionService::class.java).create()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, ConnectionService::class.java), service.get().onBind(null)
            )
            val kiosk = Robolectric.buildActivity(MainActivityKiosk::class.java).setup()
            service.startCommand(0, 1)
            val wifiPort = PrefManager.getString(app, "pref_wifi_port").ifEmpty { "8080" }.toInt()
            val deadline = System.currentTimeMillis() + 5000
            for (port in listOf(5555, wifiPort)) {
                while (runCatching { Socket("127.0.0.1", port).close() }.isFailure &&
                    System.currentTimeMillis() < deadline) Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idle()
            return kiosk to service
        }
    }

    @Before
    fun logToStdout() {
        ShadowLog.stream = System.out
    }

    /** -Dkiosk.serial=S gives the device the serial S (Robolectric's is empty), e.g. one the API stand-in knows. */
    @Test
    fun run() {
        System.getProperty("kiosk.serial")?.let {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, it)
        }
        launch()
        repeat(System.getProperty("kiosk.seconds", "30").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
