package com.sollenex.streamplayer

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Fil d'Ariane Crashlytics : chaque breadcrumb est joint au rapport du
 * prochain crash, ce qui permet de savoir où dans l'app l'utilisateur
 * était quand ça a planté (dernier écran + dernières actions).
 */
object Crumbs {
    fun log(message: String) {
        // getInstance() throws when Firebase is not initialised, and catching it keeps a
        // breadcrumb from crashing the caller.
        try {
            FirebaseCrashlytics.getInstance().log(message)
        } catch (_: Exception) {
            // Crashlytics indisponible : le breadcrumb est perdu, sans impact.
        }
    }

    /**
     * Marqueur d'écran dédié : clé personnalisée "screen" + breadcrumb.
     */
    fun screen(name: String) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            // The key is overwritten on every call, so a report shows only the last screen, while
            // the log keeps the sequence.
            crashlytics.setCustomKey("screen", name)
            crashlytics.log("écran : $name")
        } catch (_: Exception) {
            // voir log()
        }
    }
}
