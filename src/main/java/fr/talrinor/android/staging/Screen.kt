/*
 * Enumerates two screen values, SPLASH and HOME.
 */
package fr.talrinor.android.staging

enum class Screen {
   SPLASH,
   HOME
}
