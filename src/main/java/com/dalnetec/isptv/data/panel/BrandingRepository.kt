/*
 * Builds one Retrofit PanelApi client on AppConfig.panelUrl and publishes three fetched configs in
 * separate StateFlows, each null until set. loadAndroidConfig and loadSports catch failures and
 * store null. load lets appDetails errors reach the caller.
 */
package com.dalnetec.isptv.data.panel

import com.dalnetec.isptv.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

// Loads the panel's branding, Android app config and sports config.
class BrandingRepository {

    /**
     * Ignoring unknown keys lets the panel add fields without breaking decoding; coerceInputValues
     * turns nulls for non-nullable fields, and unknown enum values, into property defaults where
     * defaults exist.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: PanelApi = Retrofit.Builder()
        .baseUrl(AppConfig.panelUrl)
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PanelApi::class.java)

    private val _branding = MutableStateFlow<BrandingConfig?>(null)
    val branding: StateFlow<BrandingConfig?> = _branding

    private val _sports = MutableStateFlow<SportsConfig?>(null)
    val sports: StateFlow<SportsConfig?> = _sports

    private val _androidConfig = MutableStateFlow<AndroidConfig?>(null)
    val androidConfig: StateFlow<AndroidConfig?> = _androidConfig

    suspend fun loadAndroidConfig(): AndroidConfig? {
        // Any network or parse failure becomes null, which also overwrites a previously loaded
        // config.
        val cfg = runCatching { api.androidConfig(AppConfig.apiKey) }.getOrNull()
        _androidConfig.value = cfg
        return cfg
    }

    /**
     * Runs on the IO dispatcher; the flow updates only after appDetails returns, so a thrown error
     * leaves the old branding in place.
     */
    suspend fun load(): BrandingConfig = withContext(Dispatchers.IO) {
        api.appDetails(AppConfig.apiKey).also { _branding.value = it }
    }

    // ESPN config first if it has leagues, then the panel fallback; null if both fail.
    suspend fun loadSports(): SportsConfig? {
        val cfg = runCatching { api.sportsConfigEspn() }.getOrNull()?.takeIf { it.leagues.isNotEmpty() }
            ?: runCatching { api.sportsConfigFallback() }.getOrNull()
        _sports.value = cfg
        return cfg
    }
}
