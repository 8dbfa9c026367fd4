/*
 * Shows one Stream passed in the launching intent and drives every action on it: playback, related
 * content, likes, favorites, threaded comments, translation and offline download. onCreate fills
 * the static views, then wires download, social and related content in that order. onResume
 * refreshes the signed-in state on each return and, when a token exists, reloads likes and
 * comments from the server. Like, favorite and reply state sits in private fields and reaches the
 * views through renderLike, renderComments and renderDownload. Network and download work runs in
 * lifecycleScope, tied to this activity's lifetime.
 */
package com.sollenex.streamplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import com.sollenex.streamplayer.databinding.ActivityStreamDetailBinding
import com.sollenex.streamplayer.databinding.ItemCommentBinding
import com.sollenex.streamplayer.databinding.ItemRelatedStreamBinding
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Fiche d'un stream (extra « stream ») : titre, description, badge, infos, photos, contenus liés ;
 * lecture, j'aime / favori, commentaires, traduction et téléchargement hors ligne.
 */
class StreamDetailActivity : AppCompatActivity() {

    /**
     * Both are set in onCreate before anything reads them. They are internal rather than private,
     * so helper functions that receive this activity can reach them.
     */
    internal lateinit var binding: ActivityStreamDetailBinding
    internal lateinit var stream: Stream
    internal val socialRepo by lazy { SocialRepository(BASE_URL) }
    /**
     * Holds the comments from the last loadSocial; renderComments always rebuilds the whole list
     * from it.
     */
    internal val comments = mutableListOf<Comment>()

    /**
     * The token is passed as a lambda, so Session is read when the repository invokes it, not when
     * the repository is created.
     */
    private val repo by lazy {
        ConfigRepository(BASE_URL, clientId(this), appVersionCode(this), authToken = { Session.token(this) })
    }
    /**
     * liked starts false and changes only after loadSocial or a like toggle, because setupSocial
     * seeds just the count and the favorite flag from the stream.
     */
    private var liked = false
    private var likeCount = 0
    private var favorited = false
    /**
     * The comment that the next sent message answers; null sends a top-level comment.
     */
    private var replyTo: Comment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStreamDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing or wrongly typed extra closes the screen and returns before any view is bound.
        stream = intent.getSerializableExtra("stream") as? Stream ?: run { finish(); return }

        binding.title.text = stream.title
        binding.description.text = stream.description
        bindStreamBadge(binding.badge, stream)
        binding.metaView.text = stream.meta.joinToString("\n") { "${it.label} : ${it.value}" }
        binding.metaView.visibility = if (stream.meta.isEmpty()) View.GONE else View.VISIBLE
        binding.photosScroll.visibility = if (stream.photos.isEmpty()) View.GONE else View.VISIBLE
        // Each photo is 300 dp wide converted to pixels (600 px at density 2.0) and fills the
        // strip's height.
        val d = resources.displayMetrics.density
        stream.photos.forEach { url ->
            binding.photos.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams((300 * d).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
                load(url)
            })
        }

        // Translation is offered only when the stream names a source language that differs from
        // the device's language code, such as "en" against "fr".
        val userLang = Locale.getDefault().language
        if (stream.sourceLang.isNotBlank() && stream.sourceLang != userLang) {
            binding.translateButton.visibility = View.VISIBLE
            binding.translateButton.setOnClickListener { lifecycleScope.launch { translateAction(this@StreamDetailActivity, userLang) } }
        }

        // play later resets the button to !stream.locked, so a locked stream's play button stays
        // disabled after an attempt too.
        if (stream.locked) {
            binding.statusMsg.setText(R.string.access_required)
            binding.statusMsg.visibility = View.VISIBLE
            binding.playButton.isEnabled = false
        }
        binding.playButton.setOnClickListener { play(stream.url, stream.id) }
        binding.chatButton.visibility = if (stream.live) View.VISIBLE else View.GONE
        binding.chatButton.setOnClickListener { startActivity(Intent(this, ChatRoomsActivity::class.java)) }

        setupDownload()
        setupSocial()
        loadRelated()
    }

    /**
     * Runs again on each return, for example after AuthActivity, so the login prompt, the comment
     * input and the social data follow the current session.
     */
    override fun onResume() {
        super.onResume()
        val signedIn = Session.isLoggedIn(this)
        binding.loginPromptGroup.visibility = if (signedIn) View.GONE else View.VISIBLE
        binding.commentInputRow.visibility = if (signedIn) View.VISIBLE else View.GONE
        Session.token(this)?.let { loadSocial(it) }
    }

    // ── Lecture ─────────────────────────────────────────────────────────

    /**
     * Résout l'URL (serveur, extraction native, puis page reniflée) et la confie au lecteur ; un
     * contenu lié ([serverId] nul) est lu et inscrit à l'historique sous son propre titre.
     */
    private fun play(pageUrl: String?, serverId: String?, title: String = stream.title) = lifecycleScope.launch {
        // Disabled while resolving, so repeated taps cannot start a second resolution at the same
        // time.
        binding.playButton.isEnabled = false
        val host = pageUrl?.let { Uri.parse(it).host }
        // Resolution falls through three sources: the server for a known serverId, then
        // NativeExtract for supported pages, then sniffing the page. The first two log their
        // source with the page host; the sniffer logs a fallback instead. Related items pass a
        // null serverId and so skip the server step.
        val resolved = serverId?.let { repo.resolveStream(it) }?.also { Analytics.playback(this@StreamDetailActivity, "server", host) }
            ?: pageUrl?.takeIf { NativeExtract.isSupported(it) }?.let { NativeExtract.resolve(it) }
                ?.also { Analytics.playback(this@StreamDetailActivity, "native", host) }
            ?: pageUrl?.let {
                Analytics.extractFallback(this@StreamDetailActivity, host)
                // The sniffer receives the root's first child, which must be a ViewGroup or this
                // cast throws.
                EmbedSniffer(binding.root.getChildAt(0) as ViewGroup).sniff(it)
            }
        binding.playButton.isEnabled = !stream.locked
        if (resolved == null) {
            Toast.makeText(this@StreamDetailActivity, R.string.no_video, Toast.LENGTH_SHORT).show()
            return@launch
        }
        // Only a server-resolved item of a live stream counts as live; a related item never does.
        val live = serverId != null && stream.live
        // History is keyed by the server id, else the page URL, else an empty string when both are
        // null.
        WatchHistory.record(this@StreamDetailActivity, serverId ?: pageUrl.orEmpty(), title)
        // Live playback gets the stream id and no content key. Otherwise the key is the page URL,
        // or stream.id when that is null, and only non-live, non-HLS media is marked cacheable.
        startActivity(Intent(this@StreamDetailActivity, NativePlayerActivity::class.java)
            .putExtra(NativePlayerActivity.EXTRA_URL, resolved.url)
            .putExtra(NativePlayerActivity.EXTRA_IS_HLS, resolved.isHls)
            .putExtra(NativePlayerActivity.EXTRA_HEADERS, HashMap(resolved.headers))
            .putExtra(NativePlayerActivity.EXTRA_STREAM_ID, if (live) stream.id else "")
            .putExtra(NativePlayerActivity.EXTRA_CONTENT_KEY, if (live) "" else pageUrl ?: stream.id)
            .putExtra(NativePlayerActivity.EXTRA_CACHEABLE, !live && !resolved.isHls))
    }

    private fun loadRelated() = lifecycleScope.launch {
        // A failed request yields an empty list, which hides the whole section.
        val groups = SearchRepository(BASE_URL, clientId(this@StreamDetailActivity)).related(stream.id)
        val items = groups.flatMap { it.items }
        binding.relatedSection.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        // Only a single group with a non-blank label titles the section; otherwise the generic
        // title is used. The items of every group are listed together, with no group headers.
        binding.relatedHeader.text = groups.singleOrNull()?.label?.takeIf { it.isNotBlank() } ?: getString(R.string.related_title)
        binding.relatedContainer.removeAllViews()
        items.forEach { item ->
            val row = ItemRelatedStreamBinding.inflate(layoutInflater, binding.relatedContainer, true)
            row.title.text = item.title
            // Joins the non-blank language and the formatted episode with " · "; both blank leaves
            // the subtitle empty.
            row.subtitle.text = listOfNotNull(item.lang.takeIf { it.isNotBlank() },
                item.episode.takeIf { it.isNotBlank() }?.let { getString(R.string.related_episode, it) }).joinToString(" · ")
            if (item.image.isNotBlank()) row.thumb.load(item.image)
            // A related item plays with no server id and is recorded under its own title.
            row.root.setOnClickListener { play(item.url, null, item.title) }
        }
    }

    // ── Social ──────────────────────────────────────────────────────────

    private fun setupSocial() {
        // These seed values come from the stream; loadSocial replaces them once a token exists.
        likeCount = stream.likeCount
        favorited = stream.favorited
        renderLike()
        binding.loginButton.setOnClickListener { startActivity(Intent(this, AuthActivity::class.java)) }
        binding.likeButton.setOnClickListener {
            // Without a session token, tokenOrLogin opens login and nothing is sent.
            val token = tokenOrLogin() ?: return@setOnClickListener
            lifecycleScope.launch {
                // A null result shows the generic error and leaves the displayed like state
                // unchanged.
                val r = socialRepo.toggleLike(stream.id, token) ?: return@launch toastError()
                liked = r.liked; likeCount = r.likeCount; renderLike()
            }
        }
        binding.favoriteButton.setOnClickListener {
            val token = tokenOrLogin() ?: return@setOnClickListener
            lifecycleScope.launch {
                val fav = socialRepo.toggleFavorite(stream.id, token) ?: return@launch toastError()
                favorited = fav; renderLike()
                Toast.makeText(this@StreamDetailActivity,
                    if (fav) R.string.social_favorited else R.string.social_unfavorited, Toast.LENGTH_SHORT).show()
            }
        }
        binding.sendButton.setOnClickListener {
            val token = tokenOrLogin() ?: return@setOnClickListener
            val text = binding.commentInput.text.toString().trim()
            if (text.isEmpty()) {
                Toast.makeText(this, R.string.social_comment_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The parent id must be read before setReplyTo(null) clears replyTo. The input is
            // emptied before the request runs.
            val parent = replyTo?.id
            binding.commentInput.setText("")
            setReplyTo(null)
            lifecycleScope.launch { commentReplyAction(this@StreamDetailActivity, token, text, parent) }
        }
    }

    private fun loadSocial(token: String) = lifecycleScope.launch {
        // On failure the screen keeps what it shows. On success the like, favorite and comment
        // state is all replaced together.
        val s = socialRepo.fetchSocial(stream.id, token) ?: return@launch
        liked = s.liked; likeCount = s.likeCount; favorited = s.favorited
        renderLike()
        comments.clear()
        comments.addAll(s.comments)
        renderComments(token)
    }

    /**
     * Returns the token, or shows a toast, opens AuthActivity and returns null, so each caller can
     * bail out with one elvis.
     */
    private fun tokenOrLogin(): String? = Session.token(this) ?: run {
        Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, AuthActivity::class.java))
        null
    }

    private fun renderLike() {
        bindLike(binding.likeButton, binding.likeCount, liked, likeCount)
        binding.favoriteButton.setImageResource(if (favorited) R.drawable.ic_star_filled else R.drawable.ic_star)
    }

    private fun setReplyTo(c: Comment?) {
        replyTo = c
        binding.commentInput.hint = if (c == null) getString(R.string.social_comment_hint)
        else getString(R.string.social_reply_to, c.authorName)
    }

    /** Redessine la liste : chaque commentaire racine, par date, suivi de ses réponses. */
    internal fun renderComments(token: String) {
        // Comments are sorted by creation date. Roots are those with no parent or with a parent
        // absent from the list, and each root is followed by its direct replies in the same order.
        // Roots A and B with a reply a1 to A display as A, a1, B.
        val sorted = comments.sortedWith(CommentCreatedComparator())
        val ids = sorted.map { it.id }.toSet()
        val ordered = sorted.filter { it.parentId == null || it.parentId !in ids }
            .flatMap { root -> listOf(root) + sorted.filter { it.parentId == root.id } }
        // The header counts every loaded comment.
        binding.commentsHeader.text = getString(R.string.social_comments_count, comments.size)
        binding.emptyComments.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
        binding.commentsContainer.removeAllViews()
        // Any comment with a parent id is indented 24 dp on the left.
        val indent = (24 * resources.displayMetrics.density).toInt()
        ordered.forEach { c ->
            val row = ItemCommentBinding.inflate(layoutInflater, binding.commentsContainer, true)
            if (c.parentId != null) row.root.setPadding(indent, row.root.paddingTop, row.root.paddingRight, row.root.paddingBottom)
            row.author.text = c.authorName
            // Shows the short date and time when known, plus an edited mark, joined by " · ". With
            // neither, the text is empty.
            row.meta.text = listOfNotNull(c.createdAtMillis?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) },
                if (c.edited) getString(R.string.social_edited) else null).joinToString(" · ")
            row.text.text = c.text
            bindLike(row.likeIcon, row.likeCountText, c.liked, c.likeCount)
            row.likeIcon.setOnClickListener {
                // Passes this row's own icon and count views to commentLikeAction.
                lifecycleScope.launch { commentLikeAction(this@StreamDetailActivity, c, token, row.likeIcon, row.likeCountText) }
            }
            row.replyButton.setOnClickListener { setReplyTo(c); binding.commentInput.requestFocus() }
            // Edit and delete appear only on the user's own comments, report only on other
            // people's.
            row.editButton.visibility = if (c.mine) View.VISIBLE else View.GONE
            row.deleteButton.visibility = if (c.mine) View.VISIBLE else View.GONE
            row.reportButton.visibility = if (c.mine) View.GONE else View.VISIBLE
            row.editButton.setOnClickListener { editDialog(c, token) }
            row.deleteButton.setOnClickListener {
                AlertDialog.Builder(this).setMessage(R.string.social_delete_confirm)
                    .setPositiveButton(R.string.social_delete) { _, _ ->
                        lifecycleScope.launch { commentDeleteAction(this@StreamDetailActivity, c, token) }
                    }
                    .setNegativeButton(R.string.social_cancel, null).show()
            }
            row.reportButton.setOnClickListener {
                // The array and the chosen index go on together, so the index refers to this
                // order.
                val reasons = arrayOf(getString(R.string.social_reason_spam), getString(R.string.social_reason_offensant),
                    getString(R.string.social_reason_inapproprie), getString(R.string.social_reason_autre))
                AlertDialog.Builder(this).setTitle(R.string.social_report_title)
                    .setItems(reasons) { _, which -> lifecycleScope.launch { submitCommentReport(c, token, reasons, which) } }
                    .setNegativeButton(R.string.social_cancel, null).show()
            }
        }
    }

    private fun editDialog(c: Comment, token: String) {
        val input = EditText(this).apply { setText(c.text) }
        AlertDialog.Builder(this).setTitle(R.string.social_edit).setView(input)
            .setPositiveButton(R.string.social_save) { _, _ ->
                val t = input.text.toString().trim()
                // An edit left blank after trimming is dropped without feedback.
                if (t.isNotEmpty()) lifecycleScope.launch { commentEditAction(this@StreamDetailActivity, c, token, t) }
            }
            .setNegativeButton(R.string.social_cancel, null).show()
    }

    internal fun bindLike(icon: ImageView, countText: TextView, liked: Boolean, count: Int) {
        icon.setImageResource(if (liked) R.drawable.ic_heart_filled else R.drawable.ic_heart)
        countText.text = count.toString()
    }

    internal fun toastError() {
        Toast.makeText(this, R.string.social_error, Toast.LENGTH_SHORT).show()
    }

    // ── Téléchargement hors ligne ───────────────────────────────────────

    private fun setupDownload() {
        // A non-downloadable stream hides the section and gets no listeners or progress
        // collection.
        binding.downloadSection.visibility = if (stream.downloadable) View.VISIBLE else View.GONE
        if (!stream.downloadable) return
        // Starts from the service's in-memory progress for this id, or from OfflineStore when
        // there is none.
        renderDownload(DownloadService.progress.value[stream.id])
        binding.downloadButton.setOnClickListener {
            if (!Session.isLoggedIn(this)) {
                Toast.makeText(this, R.string.download_login_required, Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, AuthActivity::class.java))
                return@setOnClickListener
            }
            val entry = OfflineStore.get(this, stream.id)
            // Cancels only when the store says downloading and the service tracks progress for
            // this id. A stale downloading entry with no progress is started again, as is a
            // paused, failed or absent one.
            if (entry?.status == OfflineStore.STATUS_DOWNLOADING && DownloadService.progress.value[stream.id] != null) {
                DownloadService.cancel(this, stream.id)
                renderDownload(null)
                return@setOnClickListener
            }
            // Uses the stream URL, or an empty string when it is null, and no extra headers.
            DownloadService.start(this, stream.id, stream.title, stream.url.orEmpty(), emptyMap())
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
            // Shows the downloading state at once with the stored byte counts, rather than waiting
            // for the first progress update.
            renderDownload(DownloadService.Prog(OfflineStore.STATUS_DOWNLOADING, entry?.downloaded ?: 0L, entry?.size ?: 0L))
        }
        binding.downloadPlayButton.setOnClickListener { startActivity(DownloadsActivity.offlinePlayer(this, stream.id)) }
        binding.downloadDeleteButton.setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.download_delete_confirm)
                .setPositiveButton(R.string.download_delete) { _, _ ->
                    DownloadService.cancel(this, stream.id)
                    OfflineStore.remove(this, stream.id)
                    Toast.makeText(this, R.string.download_deleted, Toast.LENGTH_SHORT).show()
                    renderDownload(null)
                }
                .setNegativeButton(R.string.social_cancel, null).show()
        }
        lifecycleScope.launch {
            // Progress is collected only while the activity is at least STARTED and resumes on
            // each return.
            repeatOnLifecycle(Lifecycle.State.STARTED) { downloadProgressCollectLoop(this@StreamDetailActivity) }
        }
    }

    /** Affiche l'état du téléchargement de ce stream ; sans suivi en cours, celui d'[OfflineStore]. */
    internal fun renderDownload(prog: DownloadService.Prog?) {
        // Live progress, when given, overrides each stored value; missing byte counts default to
        // 0.
        val entry = OfflineStore.get(this, stream.id)
        val status = prog?.status ?: entry?.status
        val done = prog?.downloaded ?: entry?.downloaded ?: 0L
        val size = prog?.size ?: entry?.size ?: 0L
        // Ready requires both the READY status and the file existing on disk.
        val ready = status == OfflineStore.STATUS_READY && OfflineStore.file(this, stream.id).exists()
        binding.downloadPlayButton.visibility = if (ready) View.VISIBLE else View.GONE
        // Delete is offered whenever a stored entry exists, whatever its status.
        binding.downloadDeleteButton.visibility = if (entry != null) View.VISIBLE else View.GONE
        binding.downloadButton.visibility = if (ready) View.GONE else View.VISIBLE
        binding.downloadProgress.visibility = if (status == OfflineStore.STATUS_DOWNLOADING) View.VISIBLE else View.GONE
        // A size of 0 or less shows an indeterminate bar. Otherwise 50,000,000 of 200,000,000
        // bytes gives 25.
        binding.downloadProgress.isIndeterminate = size <= 0
        if (size > 0) binding.downloadProgress.progress = (done * 100 / size).toInt()
        binding.downloadButton.setText(when (status) {
            OfflineStore.STATUS_DOWNLOADING -> R.string.download_cancel
            OfflineStore.STATUS_PAUSED -> R.string.download_resume
            else -> R.string.download
        })
        val text = when {
            ready -> getString(R.string.download_available_offline)
            status == OfflineStore.STATUS_DOWNLOADING -> if (size > 0) "${done * 100 / size} %" else getString(R.string.download_preparing)
            status == OfflineStore.STATUS_PAUSED -> getString(R.string.download_paused)
            // An error shows the progress's own message resource when one exists, else the generic
            // error text.
            status == OfflineStore.STATUS_ERROR -> getString(prog?.error ?: R.string.download_error)
            else -> null
        }
        binding.downloadStatus.text = text
        // A status with no text, such as no download at all, hides the line.
        binding.downloadStatus.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
