/*
 * Holds client settings and decides whether the installed version is below the required minimum.
 */
package fr.talrinor.android.staging

data class RiderClientSettings(
    val min_version: String? = null,
    val upgrade_message: String? = null,
) {
    fun shouldUpdate(): Boolean {
        val minVersionParts = min_version?.split(".")?.map { it.toInt() } ?: return false
        val currentVersionParts = BuildConfig.VERSION_NAME.split(".").map { it.toInt() }

        // Missing parts count as 0. For example, min 2.1 against current 2.0.5 gives 1 > 0 at
        // index 1, so the result is true. Equal versions give false, and non-numeric parts throw
        // NumberFormatException.
        val maxLength = maxOf(minVersionParts.size, currentVersionParts.size)
        for (i in 0 until maxLength) {
            val minPart = minVersionParts.getOrElse(i) { 0 }
            val currentPart = currentVersionParts.getOrElse(i) { 0 }
            if (minPart < currentPart) return false
            else if (minPart > currentPart) return true
        }
        return false
    }
}
