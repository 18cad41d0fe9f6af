package com.mellatix.displaypolposhtml

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import com.mellatix.displaypolposhtml.utils.AppLogger
import com.mellatix.displaypolposhtml.utils.CurrentActivityHolder

class EventumApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Force light mode ONLY for this app
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )

        // Initialise the logger and install a process-wide crash handler that
        // logs unhandled exceptions before passing them to the previous handler.
        AppLogger.init(this)
        CurrentActivityHolder.register(this)
        // The previous handler is captured before replacing it, so that crashes still reach it
        // after being logged.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppLogger.e("FATAL", "Uncaught exception in thread ${thread.name}", throwable)
            // If no handler was installed before, nothing runs after the log call.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
