/*
 * Streams device location into a WebView. On construction it asks the fused location provider for
 * the last known fix and then for high-accuracy updates every five seconds. Each fix is turned
 * into a TalriNorLocation, serialized with Gson and passed to the page's
 * window.nativeAppUpdateLocation function. Both paths store the fix in lastLocation before sending
 * it. Nothing starts unless fine or coarse location permission is already granted.
 */
package fr.talrinor.android.staging

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson

class GPSManager(val context: Context, val webView: WebView) {
    var fusedLocationProviderClient: FusedLocationProviderClient? = LocationServices.getFusedLocationProviderClient(context)
    var lastLocation: Location? = null
    var isStarted = false

    init {
        // This runs at construction, so if permission is missing at that moment, no updates begin
        // until startGPS is called again.
        startGPS()
    }

    fun startGPS() {
        if (isGPSEnabled() && checkPermission()) {
            // Updates are requested every 5000 ms, with no lower limit between them and batching
            // held to at most 5000 ms.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(0)
                .setMaxUpdateDelayMillis(5000)
                .build()

            fusedLocationProviderClient?.lastLocation?.addOnSuccessListener {
                lastLocation = it
                sendLastLocation()
            }

            // Callbacks run on the main looper, which matters because evaluateJavascript must be
            // called on the WebView's UI thread.
            fusedLocationProviderClient?.requestLocationUpdates(locationRequest, object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)
                    // Set only once the first streamed update arrives, not by the last-known fix.
                    isStarted = true
                    lastLocation = locationResult.lastLocation
                    sendLastLocation()
                }

                override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                    super.onLocationAvailability(locationAvailability)
                }
            }, context.mainLooper)
        }
    }

    fun isGPSEnabled(): Boolean {
        return true
    }

    private fun checkPermission(): Boolean {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        return false
    }

    fun sendLastLocation() {
        if(lastLocation != null) {
            val location = TalriNorLocation(lastLocation!!)
            val gson = Gson()
            val locationJSON = gson.toJson(location)
            webView.evaluateJavascript("window.nativeAppUpdateLocation($locationJSON);", null)

        }
    }
}
