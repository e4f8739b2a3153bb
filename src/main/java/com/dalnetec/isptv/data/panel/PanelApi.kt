/*
 * Declares the panel's HTTP endpoints as suspend Retrofit GET calls whose arguments are sent as
 * query parameters, with the api key on all but the two sports calls. Device calls send the device
 * id under the mac parameter, and responses are decoded by the converter the Retrofit builder
 * supplies.
 */
package com.dalnetec.isptv.data.panel

import retrofit2.http.GET
import retrofit2.http.Query

interface PanelApi {

    @GET("get_code.php")
    suspend fun getCode(
        @Query("api_key") apiKey: String,
        @Query("mac") deviceId: String,
        @Query("model") model: String,
    ): CodeResponse

    @GET("checking.php")
    suspend fun checkCode(
        @Query("api_key") apiKey: String,
        @Query("code") code: String,
    ): CheckCodeResponse

    @GET("device_status.php")
    suspend fun deviceStatus(
        @Query("api_key") apiKey: String,
        @Query("code") activationCode: String,
    ): StatusResponse

    @GET("register_device.php")
    suspend fun registerDevice(
        @Query("api_key") apiKey: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") deviceId: String,
        @Query("model") model: String,
    ): RegisterResponse

    /**
     * action defaults to activate unless the caller passes another value.
     */
    @GET("demo_check.php")
    suspend fun demoCheck(
        @Query("api_key") apiKey: String,
        @Query("mac") deviceId: String,
        @Query("action") action: String = "activate",
    ): DemoResponse

    @GET("api.php")
    suspend fun appDetails(@Query("api_key") apiKey: String): BrandingConfig

    /**
     * Retrofit appends the api_key and code queries after the fixed action=logout query.
     */
    @GET("api.php?action=logout")
    suspend fun logout(
        @Query("api_key") apiKey: String,
        @Query("code") activationCode: String,
    ): StatusResponse

    @GET("sports_scraper/sports_scraper.php?action=config")
    suspend fun sportsConfigEspn(): SportsConfig

    /**
     * Fixed action=sports query plus cliente, which defaults to admin.
     */
    @GET("api.php?action=sports")
    suspend fun sportsConfigFallback(@Query("cliente") cliente: String = "admin"): SportsConfig

    @GET("android_api.php?action=app_config")
    suspend fun androidConfig(@Query("api_key") apiKey: String): AndroidConfig
}
