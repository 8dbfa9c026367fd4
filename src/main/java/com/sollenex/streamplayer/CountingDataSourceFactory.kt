/*
 * Wraps a media3 DataSource.Factory so that each source it creates reports every transferred chunk
 * to onBytes, split into network or cache bytes. All sources share one listener, and only its
 * onBytesTransferred does anything.
 */
package com.sollenex.streamplayer

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Wrapper d'un DataSource.Factory : chaque DataSource créé remonte ses octets
 * transférés (réseau vs cache) à [onBytes], via le TransferListener.
 */
class CountingDataSourceFactory(
    private val delegate: DataSource.Factory,
    private val onBytes: (network: Long, cache: Long) -> Unit,
) : DataSource.Factory {

    private val listener = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        // isNetwork picks the column. For example, 4096 network bytes become onBytes(4096, 0), and
        // 4096 non-network bytes become onBytes(0, 4096).
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            if (isNetwork) onBytes(bytesTransferred.toLong(), 0L)
            else onBytes(0L, bytesTransferred.toLong())
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    override fun createDataSource(): DataSource {
        val ds = delegate.createDataSource()
        // The listener is attached before the source is returned and opened, so the first read is
        // already counted.
        ds.addTransferListener(listener)
        return ds
    }
}
