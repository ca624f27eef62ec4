/*
 * Flattens an Android Location into the fields sent as JSON to the web page.
 */
package fr.talrinor.android.staging

import android.location.Location
import android.os.Build

data class TalriNorLocation(
    val timestamp: Double,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val horizontalAccuracy: Float,
    val verticalAccuracy: Float,
) {
    /**
     * Time is converted from milliseconds to seconds, so 1500 ms becomes 1.5; vertical accuracy
     * exists only from API 26, and earlier devices report 0.
     */
    constructor(location: Location) : this(
        timestamp = location.time / 1000.0,
        latitude = location.latitude,
        longitude = location.longitude,
        altitude = location.altitude,
        horizontalAccuracy = location.accuracy,
        verticalAccuracy = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else 0f,
    )
}
