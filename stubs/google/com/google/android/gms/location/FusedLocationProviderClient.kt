// Stand-in for Google Play services' fused location provider, which needs Google Play services:
// backed by Android's LocationManager, so the host's fixes reach the callers.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

/**
 * The caller holds a location permission before it calls either member.
 */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest fix that an enabled provider holds, or null. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        // Only high accuracy asks for GPS, and every other priority, passive included, asks the
        // network provider; the real client serves a passive request only from fixes made for
        // others.
        val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        // The min interval is the only rate passed on, so fixes may come that fast; the real
        // client takes the builder's interval as the wanted rate and the min only as a floor. Each
        // fix comes alone in its own LocationResult.
        locationManager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, { location ->
            callback.onLocationResult(LocationResult(listOf(location)))
        }, looper)
    }
}

class LocationRequest private constructor(val priority: Int, val minUpdateIntervalMillis: Long) {
    /** LocationManager has no counterpart to waiting for accuracy or batching: those are kept out. */
    class Builder(private val priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        fun setMaxUpdateDelayMillis(millis: Long) = this

        fun build() = LocationRequest(priority, minUpdateIntervalMillis)
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}

    open fun onLocationAvailability(locationAvailability: LocationAvailability) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

class LocationAvailability
