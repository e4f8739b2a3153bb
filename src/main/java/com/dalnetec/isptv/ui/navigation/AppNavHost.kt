/*
 * Builds the app's navigation graph in Compose, starting at the splash route and mapping each
 * route string to a screen composable. Branding is collected from the application's repository as
 * state and provided through LocalBranding, so every screen in the graph reads the current value
 * and recomposes when it changes. Route arguments come from each back stack entry with fallbacks
 * when missing, and the one NavController is handed to screens so they navigate with these same
 * route strings.
 */
package com.dalnetec.isptv.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.ui.details.DetailsScreen
import com.dalnetec.isptv.ui.details.EpisodesScreen
import com.dalnetec.isptv.ui.grid.GridScreen
import com.dalnetec.isptv.ui.home.HomeScreen
import com.dalnetec.isptv.ui.login.LoginScreen
import com.dalnetec.isptv.ui.mylist.MyListScreen
import com.dalnetec.isptv.ui.player.LivePlayerScreen
import com.dalnetec.isptv.ui.player.VodPlayerScreen
import com.dalnetec.isptv.ui.search.SearchScreen
import com.dalnetec.isptv.ui.settings.SettingsScreen
import com.dalnetec.isptv.ui.splash.SplashScreen
import com.dalnetec.isptv.ui.sports.SportsScreen
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.timegrid.TimeGridScreen

@Composable fun AppNavHost(deviceType: DeviceType) {
    val nav = rememberNavController()
    // The cast requires the application class to be App; any other application context makes this
    // line throw.
    val app: App = LocalContext.current.applicationContext as App
    val branding by app.brandingRepository.branding.collectAsState()
    val dt = deviceType

    CompositionLocalProvider(LocalBranding provides branding) {
    NavHost(nav, startDestination = "splash") {
        composable("splash") { SplashScreen(dt, nav) }
        // When the status argument is absent the screen is shown with "EXPIRED".
        composable("warning/{status}") { backStackEntry ->
            val s = backStackEntry.arguments?.getString("status") ?: "EXPIRED"
            com.dalnetec.isptv.ui.login.WarningScreen(s, nav)
        }
        composable("login") { LoginScreen(dt, nav) }
        composable("home") { HomeScreen(dt, nav) }

        // Player
        composable("player/{type}/{id}?cat={cat}&ext={ext}&series={series}",
            arguments = listOf(
                navArgument("cat") { defaultValue = "" },
                navArgument("ext") { defaultValue = "" },
                navArgument("series") { defaultValue = "" })) { backStack ->
            val type = backStack.arguments?.getString("type") ?: "live"
            val id = backStack.arguments?.getString("id") ?: ""
            // Only the exact type "live" reaches the live player; any other type, for example
            // "player/movie/42?ext=mp4", becomes VodPlayerScreen("movie", "42", "mp4", nav, "").
            if (type == "live") {
                val cat = backStack.arguments?.getString("cat") ?: ""
                // The query arguments default to empty strings, so "player/live/7" opens channel 7
                // with cat "".
                LivePlayerScreen(id, cat, nav)
            } else {
                val ext = backStack.arguments?.getString("ext") ?: ""
                val series = backStack.arguments?.getString("series") ?: ""
                VodPlayerScreen(type, id, ext, nav, series)
            }
        }
        // TimeGrid
        composable("timegrid") { TimeGridScreen(nav) }
        // Grid
        composable("grid/{type}") { backStack ->
            val type = backStack.arguments?.getString("type") ?: "movies"
            // The "movies" fallback applies only when the path segment is missing from the bundle.
            GridScreen(type, dt, nav)
        }
        // Cat is optional here, so "details/series/5" resolves with cat "".
        composable("details/{type}/{id}?cat={cat}",
            arguments = listOf(
                navArgument("cat") { defaultValue = "" })) { backStack ->
            val type = backStack.arguments?.getString("type") ?: "movies"
            val id = backStack.arguments?.getString("id") ?: ""
            val cat = backStack.arguments?.getString("cat") ?: ""
            DetailsScreen(type, id, cat, nav, dt)
        }
        composable("episodes/{seriesId}") { backStack ->
            val seriesId = backStack.arguments?.getString("seriesId") ?: ""
            EpisodesScreen(seriesId, nav, dt)
        }
        composable("search") { SearchScreen(nav) }
        composable("mylist") { MyListScreen(nav) }
        composable("sports") { SportsScreen(nav) }
        composable("settings") { SettingsScreen(nav, dt) }
    }
    } // end CompositionLocalProvider
}
