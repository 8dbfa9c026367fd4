/*
 * Suspends while collecting every download progress map into this activity's collector.
 */
package com.sollenex.streamplayer

internal suspend fun downloadProgressCollectLoop(activity: StreamDetailActivity) {
    DownloadService.progress.collect(DownloadProgressCollector(activity))
}
