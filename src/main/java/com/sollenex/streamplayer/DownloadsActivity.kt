/*
 * Shows the offline library: each render reads every entry from OfflineStore, sorts them newest
 * first and lays the live Prog values from DownloadService.progress over the stored ones. A render
 * runs on each progress emission while the screen is started, and also directly after local
 * deletions, because those do not emit at once. The buttons on a row only send intents to
 * DownloadService; the state that results comes back through the progress flow.
 */
package com.sollenex.streamplayer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollenex.streamplayer.databinding.ItemDownloadBinding
import kotlinx.coroutines.launch

/** Bibliothèque hors ligne : les entrées d'[OfflineStore] avec leur progression et leurs actions. */
class DownloadsActivity : AppCompatActivity() {

    companion object {
        /** En dessous, l'espace libre est signalé comme faible. */
        private const val LOW_SPACE_BYTES = 500L * 1024 * 1024

        /** The player on the downloaded file of stream [id]. */
        fun offlinePlayer(ctx: Context, id: String): Intent = Intent(ctx, NativePlayerActivity::class.java)
            .putExtra(NativePlayerActivity.EXTRA_URL, Uri.fromFile(OfflineStore.file(ctx, id)).toString())
            .putExtra(NativePlayerActivity.EXTRA_IS_HLS, false)
            .putExtra(NativePlayerActivity.EXTRA_CONTENT_KEY, id)
    }

    private val adapter = Adapter()
    private lateinit var summary: TextView
    private lateinit var empty: TextView
    private lateinit var clearAll: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        summary = findViewById(R.id.storageSummary)
        empty = findViewById(R.id.emptyText)
        clearAll = findViewById(R.id.clearAllButton)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@DownloadsActivity)
            adapter = this@DownloadsActivity.adapter
        }
        clearAll.setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.downloads_clear_all_confirm)
                .setPositiveButton(R.string.downloads_clear_all) { _, _ ->
                    OfflineStore.all(this).forEach { DownloadService.cancel(this, it.id) }
                    // The store is cleared only after a cancel has been sent for every entry;
                    // render is then called with an empty map because the service's own updates
                    // arrive later.
                    OfflineStore.clear(this)
                    render(emptyMap())
                }
                .setNegativeButton(R.string.social_cancel, null).show()
        }
        lifecycleScope.launch {
            // Collection stops when the activity leaves STARTED and restarts when it returns;
            // StateFlow delivers its current value first, so the list is drawn at once.
            repeatOnLifecycle(Lifecycle.State.STARTED) { DownloadService.progress.collect { render(it) } }
        }
    }

    private fun render(progress: Map<String, DownloadService.Prog>) {
        val entries = OfflineStore.all(this).sortedByDescending { it.downloadedAt }
        adapter.submit(entries, progress)
        empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
        clearAll.visibility = if (entries.isEmpty()) View.GONE else View.VISIBLE
        val free = OfflineStore.freeBytes(this)
        // The low-space line is added when less than 500 MiB is free, that is 524,288,000 bytes.
        summary.text = getString(R.string.downloads_storage,
            Formatter.formatShortFileSize(this, OfflineStore.usedBytes(this)), Formatter.formatShortFileSize(this, free)) +
            if (free < LOW_SPACE_BYTES) "\n" + getString(R.string.downloads_low_space) else ""
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        /**
         * submit replaces both fields together, and rows read them when they are bound.
         */
        private var items: List<OfflineStore.Entry> = emptyList()
        private var progress: Map<String, DownloadService.Prog> = emptyMap()

        fun submit(list: List<OfflineStore.Entry>, p: Map<String, DownloadService.Prog>) {
            // notifyDataSetChanged rebinds every row, since a single progress emission can change
            // any of them.
            items = list; progress = p; notifyDataSetChanged()
        }

        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemDownloadBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            val p = progress[e.id]
            // Live values take priority over stored ones; an entry with no Prog in the map falls
            // back to what OfflineStore saved.
            val status = p?.status ?: e.status
            val done = p?.downloaded ?: e.downloaded
            val size = p?.size ?: e.size
            val ctx = this@DownloadsActivity
            val b = holder.b
            b.dlTitle.text = e.title
            b.dlMeta.text = when (status) {
                OfflineStore.STATUS_READY -> Formatter.formatShortFileSize(ctx, size)
                OfflineStore.STATUS_PAUSED -> getString(R.string.download_paused)
                // Uses the Prog's own message id when there is one, such as the no-space or login
                // message set by the service.
                OfflineStore.STATUS_ERROR -> getString(p?.error ?: R.string.download_error)
                else -> if (size > 0) "${Formatter.formatShortFileSize(ctx, done)} / ${Formatter.formatShortFileSize(ctx, size)}"
                        else getString(R.string.download_preparing)
            }
            b.dlProgress.visibility = if (status == OfflineStore.STATUS_READY) View.GONE else View.VISIBLE
            // Gives a whole-number percent: 30 MB of 120 MB gives 30 * 100 / 120 = 25; a zero size
            // gives 0 instead of dividing by zero.
            b.dlProgress.progress = if (size > 0) (done * 100 / size).toInt() else 0
            b.dlPlay.visibility = if (status == OfflineStore.STATUS_READY) View.VISIBLE else View.GONE
            // Resume is shown for paused, for error and for any status other than downloading or
            // ready.
            b.dlResume.visibility = if (status == OfflineStore.STATUS_DOWNLOADING || status == OfflineStore.STATUS_READY) View.GONE else View.VISIBLE
            b.dlCancel.visibility = if (status == OfflineStore.STATUS_DOWNLOADING) View.VISIBLE else View.GONE
            b.dlPlay.setOnClickListener { startActivity(offlinePlayer(ctx, e.id)) }
            // start launches a new job; the service carries on from the .part file when the server
            // answers the Range request with 206.
            b.dlResume.setOnClickListener { DownloadService.start(ctx, e.id, e.title, e.url, emptyMap()) }
            b.dlCancel.setOnClickListener { DownloadService.cancel(ctx, e.id) }
            // A tap on a running download pauses it; its .part file is kept for the resume.
            b.root.setOnClickListener { if (status == OfflineStore.STATUS_DOWNLOADING) DownloadService.pause(ctx, e.id) }
            b.dlDelete.setOnClickListener {
                AlertDialog.Builder(ctx).setMessage(R.string.download_delete_confirm)
                    .setPositiveButton(R.string.download_delete) { _, _ ->
                        DownloadService.cancel(ctx, e.id)
                        OfflineStore.remove(ctx, e.id)
                        render(DownloadService.progress.value - e.id)
                    }
                    .setNegativeButton(R.string.social_cancel, null).show()
            }
        }

        inner class VH(val b: ItemDownloadBinding) : RecyclerView.ViewHolder(b.root)
    }
}
