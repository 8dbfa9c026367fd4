/*
 * Picks this stream's entry from each progress map and passes it to renderDownload, which gets
 * null when absent.
 */
package com.sollenex.streamplayer

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadProgressCollector(private val activity: StreamDetailActivity) :
    FlowCollector<Map<String, DownloadService.Prog>> {
    override suspend fun emit(value: Map<String, DownloadService.Prog>) {
        activity.renderDownload(value[activity.stream.id])
    }
}
