package com.sollenex.streamplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/** Lightweight connectivity helper. */
object Connectivity {
    private fun manager(ctx: Context) =
        ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** True when the device has a validated, Internet-capable network right now. */
    fun isOnline(ctx: Context): Boolean {
        // If the service is unavailable, callers are not blocked as if offline.
        val cm = manager(ctx) ?: return true // assume online if we can't tell
        val net = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // VALIDATED means the system confirmed working Internet access, not just a connection.
        return net.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            net.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Observe connectivity changes. [onChange] receives true when a network becomes available and
     * the result of [isOnline] when one is lost. Returns an [AutoCloseable] to stop observing, or
     * null if observing isn't possible.
     */
    fun watch(ctx: Context, onChange: (Boolean) -> Unit): AutoCloseable? {
        val cm = manager(ctx) ?: return null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChange(true)
            // Losing one network may leave another active, so the state is checked again.
            override fun onLost(network: Network) = onChange(isOnline(ctx))
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching { cm.registerNetworkCallback(request, callback) }.onFailure { return null }
        // Errors from unregistering, such as closing twice, are ignored.
        return AutoCloseable { runCatching { cm.unregisterNetworkCallback(callback) } }
    }
}
