/*
 * Reports whether the device can reach the internet, either once as a ConnectionState or
 * continuously as a Flow. The one-off check scans the known networks for the internet capability.
 * The Flow registers a callback for networks with that capability, emits the current state
 * straight after registering, and unregisters when collection ends.
 */
package fr.talrinor.android.staging

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun Context.getCurrentConnectivityState(): ConnectionState {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.getCurrentConnectivityState()
}

@SuppressLint("MissingPermission")
private fun ConnectivityManager.getCurrentConnectivityState(): ConnectionState {
    // Connected as soon as any network has the internet capability; a network with null
    // capabilities counts as offline, and no networks at all gives Unavailable.
    val connected = this.allNetworks.any { network ->
        this.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    return if (connected) ConnectionState.Available else ConnectionState.Unavailable
}

@SuppressLint("MissingPermission")
fun Context.observeConnectivityAsFlow(): Flow<ConnectionState> = callbackFlow {
    val connectivityManager =
        this@observeConnectivityAsFlow.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A lost network leaves the device online while another one still reaches the internet.
    val callback = NetworkCallback { connectionState ->
        trySend(if (connectionState == ConnectionState.Available) connectionState else connectivityManager.getCurrentConnectivityState())
    }
    val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    connectivityManager.registerNetworkCallback(networkRequest, callback)
    // Gives collectors a value at once even if no callback ever fires; trySend does not suspend.
    trySend(connectivityManager.getCurrentConnectivityState())
    // Keeps the flow open until the collector cancels, then removes the callback.
    awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
}

/**
 * Adapts a lambda into a NetworkCallback that maps onAvailable to Available and onLost to
 * Unavailable; no other events are overridden.
 */
fun NetworkCallback(callback: (ConnectionState) -> Unit): ConnectivityManager.NetworkCallback {
    return object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            callback(ConnectionState.Available)
        }

        override fun onLost(network: Network) {
            callback(ConnectionState.Unavailable)
        }
    }
}
