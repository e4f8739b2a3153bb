/*
 * Declares Retrofit calls to a Xtream server's player_api.php, each sending username and password
 * as query parameters. The listing calls take the action name as an argument, while the VOD info,
 * series info and EPG calls fix it in the path.
 */
package com.dalnetec.isptv.data.xtream

import retrofit2.http.GET
import retrofit2.http.Query

/** API player_api.php de un servidor Xtream. */
interface XtreamApi {

    /** Sin action: comprobación de la cuenta (user_info). */
    @GET("player_api.php")
    suspend fun account(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): XtreamAccount

    /**
     * The same endpoint returns categories or streams depending on the action passed, so the
     * caller must pick an action that matches the declared return type.
     */
    @GET("player_api.php")
    suspend fun categories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
    ): List<XtreamCategory>

    @GET("player_api.php")
    suspend fun streams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
    ): List<XtreamStream>

    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("vod_id") vodId: String,
    ): XtreamVodInfo

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("series_id") seriesId: String,
    ): XtreamSeriesInfo

    /**
     * limit is sent as a query parameter to cap how many listings the server returns.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: String,
        @Query("limit") limit: Int,
    ): XtreamEpg
}
