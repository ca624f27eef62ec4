/*
 * Wraps three HTTP calls made with one shared OkHttpClient: fetching rider client settings,
 * fetching the signed-in user's properties, and posting a device token. Each method builds a
 * request, runs the blocking call and the body parsing on the IO dispatcher, and decodes JSON with
 * Gson. The two fetches return null for an unparsable URL, a non-success status or any exception,
 * which they log. The token update returns nothing and stores the TTL from a successful reply in
 * shared preferences.
 */
package fr.talrinor.android.staging

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Api (context: Context) {

    // Create a TAG for logging
    private val TAG = Api::class.java.name

    /**
     * All three requests of this object reuse this one client, so they share its connection pool
     * and settings.
     */
    val client = OkHttpClient()

    /**
     * Backs saveValue and getValue, and is obtained through getInstance with the constructor's
     * context.
     */
    val sharedPreferencesManager = SharedPreferencesManager.getInstance(context)

    /**
     * Get riderClientSettings from the rider client settings endpoint for the android platform
     */
    suspend fun riderClientSettings(): RiderClientSettings? {
        val httpUrl = "https://api.ridehub.example/info/rider_client_settings".toHttpUrlOrNull()
        // toHttpUrlOrNull gives null for an unparsable string; then no request is made and the
        // function falls through to return null.
        if (httpUrl != null) {
            val urlBuilder = httpUrl.newBuilder()
            urlBuilder.addQueryParameter("bundle", "com.example.rider")
            urlBuilder.addQueryParameter("platform", "android")
            val url = urlBuilder.build()
            val request = Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .get()
                .build()

            Log.d(TAG, request.toString())
            try {
                // execute() and the body's read block the thread, so they run on the IO dispatcher
                // and callers may invoke this from the main thread. The response is closed even
                // when reading it fails.
                val riderClientSettings = withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { response ->
                        Log.d(TAG, response.toString())
                        if (response.isSuccessful) {
                            Gson().fromJson(
                                response.body?.charStream(),
                                RiderClientSettings::class.java
                            )
                        } else {
                            // isSuccessful is false for any status outside 200 to 299, so null
                            // here looks the same to callers as a network failure or a bad URL.
                            null
                        }
                    }
                }
                return riderClientSettings
            } catch (e: Exception) {
                // Any exception from the network, the read or Gson parsing is logged and
                // swallowed, and control then reaches the final return null.
                e.printStackTrace()
                Log.d(TAG, e.localizedMessage ?: "")
            }
        }
        return null
    }

    /**
     * Get properties of the current user from the identity endpoint
     */
    suspend fun userProperties(token: String): Map<String, Any>? {
        val httpUrl = "https://id.ridehub.example/api/me/user-properties".toHttpUrlOrNull()
        if (httpUrl != null) {
            val authorizationHeaderValue = "Bearer $token"
            // Double quotes are removed from the whole header value, so a token passed as "abc"
            // with its quotes is sent as Bearer abc.
            val request = Request.Builder()
                .url(httpUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", authorizationHeaderValue.replace("\"", ""))
                .build()

            Log.d(TAG, request.toString())
            try {
                val userProperties = withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { response ->
                        Log.d(TAG, response.toString())
                        if (response.isSuccessful) {
                            // The TypeToken keeps the Map<String, Any> type at runtime so Gson can
                            // build a map. With Any as the value type, Gson decodes JSON numbers
                            // as Double, so {"age": 30} gives 30.0.
                            val type = object : TypeToken<Map<String, Any>>() {}.type
                            Gson().fromJson<Map<String, Any>>(response.body?.charStream(), type)
                        } else {
                            null
                        }
                    }
                }
                return userProperties
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d(TAG, e.localizedMessage ?: "")
            }
        }
        return null
    }

    /**
     * Posts the token request with a bearer token. Callers see no result: success only shows as
     * the stored TTL, and a failure is only logged.
     */
    suspend fun updateDeviceToken(token: String, fcmTokenRequest: FCMTokenRequest) {
        val httpUrl = "https://privapi.ridehub.example/cabcom/device-token/update".toHttpUrlOrNull()
        if (httpUrl != null) {
            Log.d(TAG, fcmTokenRequest.toString())
            // Gson serializes the request object into the POST body, and the content type comes
            // from the separate header below.
            val requestBody: String = Gson().toJson(fcmTokenRequest)
            val authorizationHeaderValue = "Bearer $token"
            val request = Request.Builder()
                .url(httpUrl)
                .post(requestBody.toRequestBody())
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", authorizationHeaderValue.replace("\"", ""))
                .build()

            Log.d(TAG, request.toString())
            try {
                withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { response ->
                        Log.d(TAG, response.toString())
                        if (response.isSuccessful) {
                            // string() reads the whole body into memory and can be called only
                            // once per response.
                            val responseBody = response.body?.string()
                            val fcmTokenResponse =
                                Gson().fromJson(responseBody, FCMTokenResponse::class.java)
                            // The TTL is kept in shared preferences under "fcmTokenTtl".
                            saveValue("fcmTokenTtl", fcmTokenResponse.ttl)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d(TAG, e.localizedMessage ?: "")
            }
        }
    }

    /**
     * Writes through to the shared preferences manager; in this class it is called only for the
     * TTL.
     */
    private fun saveValue(name: String, value: String){
        sharedPreferencesManager.saveValue(name, value)
    }

    private fun getValue(name: String) : String? {
        return sharedPreferencesManager.getValue(name, "")
    }

}
