/*
 * Builds each repository lazily on first access and keeps that one instance for the whole process,
 * so screens reach shared state by casting their context to this Application.
 */
package com.dalnetec.isptv

import android.app.Application
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.AuthRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import java.io.File

/** Crea una sola vez cada repositorio de la app. */
class App : Application() {
    val sessionStore by lazy { SessionStore(this) }
    val brandingRepository by lazy { BrandingRepository() }
    /**
     * Gets the same BrandingRepository instance as brandingRepository, so account lookup reads the
     * servers from the branding loaded elsewhere.
     */
    val authRepository by lazy { AuthRepository(brandingRepository) }
    val homeRepository by lazy { HomeRepository(sessionStore, File(filesDir, "home_cache.json")) }
    val contentRepository by lazy { ContentRepository(sessionStore) }
    val tmdbRepository by lazy { TmdbRepository() }
}
