package com.sollenex.streamplayer

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Orchestrates the in-app update flow: checking for a published build,
 * prompting the user and reporting once the new build is running.
 */
object UpdateManager {

    /** Skip re-prompting the same version within this window when not forced. */
    private const val OPTIONAL_COOLDOWN_MS = 6 * 60 * 60 * 1000L

    /**
     * Once this build is actually running, report `/app/installed`.
     * Fires once per versionCode per device: the reported versionCode is stored
     * only after a successful call.
     */
    fun confirmInstall(activity: AppCompatActivity) {
        val versionCode = activity.appVersionCode()
        // A non-positive code is never reported. It would also match the stored default of 0 and
        // be treated as already reported.
        if (versionCode <= 0) return
        val prefs = activity.getSharedPreferences("streamplayer", Context.MODE_PRIVATE)
        // Already reported for this build. Because the key is written only after a successful
        // call, a failed or cancelled report is retried on the next launch.
        if (prefs.getInt("installed_reported_vc", 0) == versionCode) return
        val country = DeviceProfile.detectCountry(activity, null)
        // The call is tied to the activity's lifecycle. If the activity is destroyed mid-request,
        // nothing is stored and the report is retried later.
        activity.lifecycleScope.launch {
            val repo = UpdateRepository(BASE_URL)
            val ok = repo.reportInstalled(versionCode, country, Session.token(activity))
            if (ok) {
                prefs.edit().putInt("installed_reported_vc", versionCode).apply()
            }
        }
    }

    /** Prompt when a newer version is published, honouring the cooldown for optional updates. */
    suspend fun maybePrompt(activity: AppCompatActivity) {
        val repo = UpdateRepository(BASE_URL)
        // In the automatic flow a failed check stays silent.
        val update = repo.fetch() ?: return
        val current = activity.appVersionCode()
        val decision = updateDecision(update, current)
        if (decision == UpdateDecision.NONE) return

        val forced = decision == UpdateDecision.FORCED
        // Forced updates ignore the cooldown, so they are shown on every check.
        if (!forced && !UpdatePrefs.shouldPrompt(activity, update.versionCode, OPTIONAL_COOLDOWN_MS)) return
        // The fetch suspends, so the activity may have started finishing meanwhile. A dialog
        // cannot be shown on it then.
        if (activity.isFinishing) return

        // Only optional prompts start the cooldown, and it starts when the dialog is shown.
        if (!forced) UpdatePrefs.markPrompted(activity, update.versionCode)
        showDialog(activity, update, forced)
    }

    /**
     * Manual flow: bypasses the cooldown and gives feedback in every outcome,
     * so the user is never left guessing.
     */
    suspend fun checkManually(activity: AppCompatActivity) {
        val repo = UpdateRepository(BASE_URL)
        val update = repo.fetch()
        val current = activity.appVersionCode()
        // Re-checked after the suspending fetch, before any toast or dialog.
        if (activity.isFinishing) return
        when {
            update == null ->
                Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_SHORT).show()
            updateDecision(update, current) == UpdateDecision.NONE ->
                Toast.makeText(activity, R.string.update_up_to_date, Toast.LENGTH_SHORT).show()
            else -> showDialog(activity, update, updateDecision(update, current) == UpdateDecision.FORCED)
        }
    }

    private fun showDialog(activity: AppCompatActivity, update: AppUpdate, forced: Boolean) {
        val message = buildString {
            append(activity.getString(R.string.update_message, update.versionName))
            // Blank notes are left out, so the message has no trailing empty lines.
            if (update.notes.isNotBlank()) {
                append("\n\n")
                append(update.notes)
            }
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (forced) R.string.update_required_title else R.string.update_available_title)
            .setMessage(message)
            .setCancelable(!forced)
            .setPositiveButton(R.string.update_now) { _, _ -> launch(activity, update, forced) }
        // A forced dialog cannot be cancelled and has no "later" button, leaving only the update
        // action.
        if (!forced) builder.setNegativeButton(R.string.update_later, null)
        val dialog = builder.create()
        if (forced) dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * "mandatory" carries the computed forced flag, not the raw update.mandatory field.
     */
    private fun launch(activity: AppCompatActivity, update: AppUpdate, forced: Boolean) {
        activity.startActivity(
            Intent(activity, UpdateActivity::class.java)
                .putExtra("url", update.downloadUrl)
                .putExtra("version_code", update.versionCode)
                .putExtra("version_name", update.versionName)
                .putExtra("notes", update.notes)
                .putExtra("mandatory", forced)
        )
    }
}
