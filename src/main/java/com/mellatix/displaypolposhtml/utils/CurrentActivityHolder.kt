/*
 * Holds whichever activity is currently resumed. It is updated by lifecycle callbacks once
 * register has been called with the application.
 */
package com.mellatix.displaypolposhtml.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks the resumed activity (ApkUpdater starts the installer from it).
 */
object CurrentActivityHolder : Application.ActivityLifecycleCallbacks {

    /** The resumed activity, or null. */
    @Volatile
    var current: Activity? = null
        /**
         * Only the lifecycle callbacks change it.
         */
        private set

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        current = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only when the paused activity is the one held, so a late pause of another
        // activity does not erase a newer one.
        if (current === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
