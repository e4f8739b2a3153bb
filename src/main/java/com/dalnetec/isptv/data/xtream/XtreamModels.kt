package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// Respuestas de player_api.php. Los números llegan como texto o como número según el
// servidor, por eso esos campos son JsonElement y se leen con asText / asLong.

/** Texto de un valor JSON (cadena o número); "" para null, JsonNull u objetos. */
fun asText(e: JsonElement?): String = if (e is JsonPrimitive && e !is JsonNull) e.content.trim() else ""

@JvmName("asTextOf")
fun JsonElement?.asText(): String = asText(this)

/** Entero de un valor JSON ("1700000000", 1700000000 o 1.7E9); 0 si no es un número. */
fun JsonElement?.asLong(): Long = asText(this).let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() ?: 0L }

@Serializable
data class XtreamAccount(
    @SerialName("user_info") val userInfo: XtreamUserInfo? = null,
)

@Serializable
data class XtreamUserInfo(
    val auth: JsonElement? = null,
    val status: String = "",
    @SerialName("exp_date") val expDate: JsonElement? = null,
)

@Serializable
data class XtreamCategory(
    @SerialName("category_id") val categoryId: String = "",
    @SerialName("category_name") val categoryName: String = "",
)

/** Canal, película o serie de los listados get_live_streams / get_vod_streams / get_series. */
@Serializable
data class XtreamStream(
    val name: String = "",
    @SerialName("stream_id") val streamId: JsonElement? = null,
    @SerialName("series_id") val seriesId: JsonElement? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    val cover: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val year: JsonElement? = null,
    val rating: JsonElement? = null,
    val genre: String? = null,
    @SerialName("releaseDate") val releaseDate: String? = null,
    @SerialName("release_date") val releaseDateAlt: String? = null,
) {
    val releaseDateText: String get() = releaseDate ?: releaseDateAlt ?: ""
}

/** Bloque "info" de get_vod_info, de get_series_info y de cada episodio. */
@Serializable
data class XtreamInfo(
    val name: String = "",
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val cover: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    val duration: String? = null,
    @SerialName("duration_secs") val durationSecs: JsonElement? = null,
    val releasedate: String? = null,
    @SerialName("releaseDate") val releaseDate: String? = null,
    val rating: JsonElement? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
) {
    val releaseDateText: String get() = releasedate ?: releaseDate ?: ""
    /** "01:32:00" tal como llega; si falta, los segundos pasados a minutos. */
    val durationText: String
        get() = duration?.takeIf { it.isNotBlank() }
            ?: durationSecs.asLong().takeIf { it > 0 }?.let { (it / 60).toString() } ?: ""
}

@Serializable
data class XtreamVodInfo(
    val info: XtreamInfo? = null,
    @SerialName("movie_data") val movieData: XtreamStream? = null,
)

@Serializable
data class XtreamEpisode(
    val id: String = "",
    @SerialName("episode_num") val episodeNum: JsonElement? = null,
    val title: String = "",
    @SerialName("container_extension") val containerExtension: String? = null,
    val info: XtreamInfo? = null,
)

@Serializable
data class XtreamSeriesInfo(
    val info: XtreamInfo? = null,
    /** Episodios por temporada ("1" -> [...]). */
    val episodes: Map<String, List<XtreamEpisode>>? = null,
)

@Serializable
data class XtreamEpgListing(
    val title: String = "",
    val description: String = "",
    @SerialName("start_timestamp") val startTimestamp: JsonElement? = null,
    @SerialName("stop_timestamp") val stopTimestamp: JsonElement? = null,
)

@Serializable
data class XtreamEpg(
    @SerialName("epg_listings") val listings: List<XtreamEpgListing> = emptyList(),
)
