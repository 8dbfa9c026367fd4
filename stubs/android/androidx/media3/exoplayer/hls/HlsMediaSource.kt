/*
 * Stand-in for media3-exoplayer-hls (no registry here serves it), which DefaultMediaSourceFactory
 * loads by reflection for an item of type application/x-mpegURL. It handles plain playlists only:
 * the playlist is read through the data source it is given (a master playlist: its first variant),
 * and the media playlist's segments are played in order as progressive sources, through that same
 * data source, so the player's headers and cache still apply. No live reload, keys or renditions.
 */
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(private val item: MediaItem, private val dataSourceFactory: DataSource.Factory) :
    CompositeMediaSource<Void?>() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory = this
        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }

    private var segments: MediaSource? = null
    @Volatile private var error: IOException? = null
    @Volatile private var released = false

    override fun getMediaItem(): MediaItem = item

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        released = false
        val handler = Util.createHandlerForCurrentLooper()
        Thread {
            try {
                val source = concatenate(item.localConfiguration!!.uri.toString())
                handler.post { if (!released) { segments = source; prepareChildSource(null, source) } }
            } catch (e: Exception) {
                // A malformed playlist (a segment without its #EXTINF duration, say) is a load error too.
                error = e as? IOException ?: IOException(e)
            }
        }.start()
    }

    /** The segments of the playlist at [url], in order, as one source; a master playlist is followed to its first variant. */
    private fun concatenate(url: String): MediaSource {
        val lines = read(url)
        lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }.takeIf { it >= 0 }?.let { i ->
            val variant = lines.drop(i + 1).firstOrNull { !it.startsWith("#") } ?: throw IOException("Playlist sans variante : $url")
            return concatenate(UriUtil.resolve(url, variant))
        }
        val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)
        val builder = ConcatenatingMediaSource2.Builder().setMediaItem(item)
        var durationMs = C.TIME_UNSET
        var count = 0
        lines.forEach { line ->
            if (line.startsWith("#EXTINF:")) durationMs = (line.substringAfter(":").substringBefore(",").toDouble() * 1000).toLong()
            else if (!line.startsWith("#")) {
                builder.add(progressive.createMediaSource(MediaItem.fromUri(UriUtil.resolve(url, line))), durationMs)
                durationMs = C.TIME_UNSET
                count++
            }
        }
        if (count == 0) throw IOException("Playlist sans segment : $url")
        return builder.build()
    }

    private fun read(url: String): List<String> {
        val source = dataSourceFactory.createDataSource()
        try {
            source.open(DataSpec(Uri.parse(url)))
            val text = String(DataSourceUtil.readToEnd(source))
            if (!text.trimStart().startsWith("#EXTM3U")) throw IOException("Pas une playlist HLS : $url")
            return text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        } finally {
            source.close()
        }
    }

    override fun maybeThrowSourceInfoRefreshError() {
        error?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Void?, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(newTimeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = segments!!.releasePeriod(mediaPeriod)

    override fun releaseSourceInternal() {
        released = true
        segments = null
        error = null
        super.releaseSourceInternal()
    }
}
