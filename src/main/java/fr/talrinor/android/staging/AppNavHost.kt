/*
 * Sets up the navigation graph with a single Home destination. It passes the Home screen a
 * TokenViewModel built from the nav controller's context and the current lifecycle owner's
 * lifecycle.
 */
package fr.talrinor.android.staging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

@Composable
fun AppNavHost(
    modifier: Modifier = Modifier,
    navController: NavHostController,
    startDestination: String = NavigationItem.Home.route
) {
    val context = navController.context
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember keeps one TokenViewModel across recompositions, so it is not rebuilt each time this
    // function recomposes.
    val tokenViewModel = remember { TokenViewModel(context,lifecycle) }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ){
        composable(route = NavigationItem.Home.route) {
            HomeScreen(navController, tokenViewModel)
        }
    }
}
