/*
 * Builds the navigation route strings; player and details put their optional values into query
 * parameters.
 */
package com.dalnetec.isptv.ui.navigation

/** Rutas de AppNavHost. */
object Routes {
    const val HOME = "home"
    const val LOGIN = "login"

    /**
     * Empty defaults still emit every key, e.g. player("live", "5") gives
     * "player/live/5?cat=&ext=&series=".
     */
    fun player(type: String, id: String, cat: String = "", ext: String = "", autoplaySeries: String = "") =
        "player/$type/$id?cat=$cat&ext=$ext&series=$autoplaySeries"

    fun grid(type: String) = "grid/$type"

    fun details(type: String, id: String, cat: String = "") = "details/$type/$id?cat=$cat"
}
