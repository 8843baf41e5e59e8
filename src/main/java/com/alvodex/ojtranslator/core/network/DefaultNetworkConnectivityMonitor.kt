/*
 * NetworkConnectivityMonitor on the platform ConnectivityManager. The state is read from the
 * active network when the monitor is built, and read again on every default-network callback
 * between startMonitoring and stopMonitoring and on every isOnline call. A network counts as
 * online when its capabilities offer internet access or its NetworkInfo reports it connected.
 */
package com.alvodex.ojtranslator.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DefaultNetworkConnectivityMonitor(context: Context) : NetworkConnectivityMonitor {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isNetworkAvailable = MutableStateFlow(readIsOnline())
    override val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    private var isRegistered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()

        override fun onLost(network: Network) = refresh()

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = refresh()
    }

    /** Reads the state afresh, so a caller that polls sees it even between callbacks. */
    override fun isOnline(): StateFlow<Boolean> {
        refresh()
        return isNetworkAvailable
    }

    fun startMonitoring() {
        if (isRegistered) return
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        isRegistered = true
        refresh()
    }

    fun stopMonitoring() {
        if (!isRegistered) return
        isRegistered = false
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private fun refresh() {
        _isNetworkAvailable.value = readIsOnline()
    }

    private fun readIsOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) return true
        @Suppress("DEPRECATION")
        return connectivityManager.getNetworkInfo(network)?.isConnected == true
    }
}
