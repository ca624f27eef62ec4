/*
 * Sealed set of navigation destinations, each object carrying its route string.
 */
package fr.talrinor.android.staging

private const val SPLASH = "SPLASH"

private const val HOME = "HOME"

sealed class NavigationItem(val route: String) {
    object Splash : NavigationItem(SPLASH)
    object Home : NavigationItem(HOME)
}
