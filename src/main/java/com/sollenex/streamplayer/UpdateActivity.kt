/*
 * Reads the url, version code and mandatory flag from the launching intent, downloads the package
 * into the cache on an IO coroutine, then passes it to the system installer as a FileProvider
 * content URI. The apk field is the state that download, install, the action button and onResume
 * share: while it is null a tap downloads again, and once it is set a tap installs. On API 26 and
 * later, install may first send the user to the unknown-sources setting. onResume then updates the
 * status when they come back.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.sollenex.streamplayer.databinding.ActivityUpdateBinding
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Télécharge la nouvelle version (extras de [UpdateManager]), le signale au serveur puis la
 * confie à l'installeur du système. Une mise à jour obligatoire ne se quitte pas avec Retour.
 */
class UpdateActivity : AppCompatActivity() {

    private lateinit var b: ActivityUpdateBinding
    /**
     * Set only after a download ends with ok, and never cleared by this activity.
     */
    private var apk: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(b.root)
        // A missing url becomes empty; OkHttp's request builder rejects it inside runCatching, so
        // the screen ends in the error state.
        val url = intent.getStringExtra("url").orEmpty()
        val versionCode = intent.getIntExtra("version_code", 0)
        val mandatory = intent.getBooleanExtra("mandatory", false)
        b.title.text = getString(R.string.update_message, intent.getStringExtra("version_name").orEmpty())
        b.notes.text = intent.getStringExtra("notes").orEmpty()
        b.notes.visibility = if (b.notes.text.isBlank()) View.GONE else View.VISIBLE
        if (mandatory) {
            // Only for mandatory updates: Back moves the whole task to the background instead of
            // finishing this activity.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { moveTaskToBack(true) }
            })
        }
        b.actionButton.setOnClickListener { apk?.let { install(it) } ?: download(url, versionCode) }
        // Each onCreate, a recreated activity included, starts a fresh download.
        download(url, versionCode)
    }

    override fun onResume() {
        super.onResume()
        // Back from the "install unknown apps" setting: the install can go on once it is allowed.
        apk?.let { if (canInstall()) b.status.setText(R.string.update_ready) }
    }

    private fun download(url: String, versionCode: Int) = lifecycleScope.launch {
        // Stays disabled until the attempt ends, so a tap cannot start a second download into the
        // same file.
        b.actionButton.isEnabled = false
        b.progress.visibility = View.VISIBLE
        b.progress.progress = 0
        b.status.text = getString(R.string.update_downloading, 0)
        // One name per version: version_code 42 gives updates/update-42.apk under cacheDir, and
        // outputStream truncates any earlier partial copy.
        val file = File(File(cacheDir, "updates").apply { mkdirs() }, "update-$versionCode.apk")
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use false
                    val body = resp.body ?: return@use false
                    // This is -1 when the length is unknown; the bar then stays at 0 while bytes
                    // still arrive.
                    val total = body.contentLength()
                    var done = 0L
                    file.outputStream().use { out ->
                        val input = body.byteStream()
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // Long arithmetic: 3,276,800 of 13,107,200 bytes gives 327,680,000
                                // / 13,107,200 = 25.
                                val pct = (done * 100 / total).toInt()
                                withContext(Dispatchers.Main) {
                                    b.progress.progress = pct
                                    b.status.text = getString(R.string.update_downloading, pct)
                                }
                            }
                        }
                    }
                    // A successful response with an empty body counts as failure.
                    done > 0
                }
            }.getOrDefault(false)
        }
        b.progress.visibility = View.GONE
        b.actionButton.isEnabled = true
        if (!ok) {
            file.delete()
            b.status.setText(R.string.update_error)
            b.actionButton.setText(R.string.retry)
            return@launch
        }
        apk = file
        UpdateRepository(BASE_URL).reportDownloaded(versionCode)
        b.status.setText(R.string.update_ready)
        b.actionButton.setText(R.string.update_install)
        install(file)
    }

    /**
     * Below API 26 there is no per-app unknown-sources permission to check.
     */
    private fun canInstall() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

    private fun install(file: File) {
        if (!canInstall()) {
            b.status.setText(R.string.update_allow_unknown)
            // After returning, the user has to tap the action button to install; onResume only
            // updates the status.
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        // The authority must belong to a FileProvider of this app whose paths cover the updates
        // folder in the cache, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The read grant lets the installer open the content URI.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
