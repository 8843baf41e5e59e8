/*
 * Reports whether the device has a network with internet access. One StateFlow carries the
 * signal; isOnline and observeNetworkStatus return that same flow under the names their callers
 * use.
 */
package com.alvodex.ojtranslator.core.network

import kotlinx.coroutines.flow.StateFlow

interface NetworkConnectivityMonitor {
    /** True while the active network offers internet access. */
    val isNetworkAvailable: StateFlow<Boolean>

    fun isOnline(): StateFlow<Boolean> = isNetworkAvailable

    fun observeNetworkStatus(): StateFlow<Boolean> = isNetworkAvailable
}
