/*
 * Holds one otp string that Gson reads and writes under the key otp.
 */
package fr.talrinor.android.staging

import com.google.gson.annotations.SerializedName

data class DebugModel(@SerializedName("otp")var otp: String)
