/*
 * Sets up process-wide work at app start: it launches a background thread that calls
 * NativeExtract.initUserAgent with the application context, then registers lifecycle callbacks so
 * that Crumbs.screen receives each activity's simple class name whenever that activity resumes.
 */
package com.sollenex.streamplayer

import android.app.Activity
import android.app.Application
import android.os.Bundle

class StreamApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Prime the user agent off the UI thread.
        Thread { NativeExtract.initUserAgent(this) }.start()
        // Page breadcrumbs: record each resumed screen.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Resume fires again on each return to a screen, so a revisited screen is recorded
            // each time.
            override fun onActivityResumed(activity: Activity) { Crumbs.screen(activity.javaClass.simpleName) }
            // These empty overrides exist only because the callback interface declares each of
            // these methods abstract.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
