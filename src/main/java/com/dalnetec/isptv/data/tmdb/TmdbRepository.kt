/*
 * Looks up artwork and cast in a TMDB-style service. Internal serializable types mirror its JSON,
 * TmdbApi declares four GET endpoints, and TmdbRepository turns the results into plain public
 * values. Every network call is wrapped in runCatching, so a failure becomes an empty list, a null
 * or an untouched screen model rather than an exception. Image paths become full URLs by joining
 * the image base, a size folder and the path.
 */
package com.dalnetec.isptv.data.tmdb

import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.ui.details.DetailsViewModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/** Arte de un programa del EPG (match por título). */
data class TmdbArt(val title: String, val backdrop: String, val poster: String)

/** Fondo del login: imagen ancha, logo del título, título y póster. */
data class TmdbBackdrop(val backdrop: String, val logo: String, val title: String, val poster: String)

data class CastMember(val name: String)

@Serializable
internal data class TmdbResult(
    val id: Long = 0,
    val title: String? = null,
    val name: String? = null,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
) {
    /**
     * Movie results carry title and TV results carry name; falls back to name and then to an empty
     * string.
     */
    val label: String get() = title ?: name.orEmpty()
    /**
     * First four characters of whichever date is present, so "2019-05-24" gives "2019"; empty when
     * both dates are null.
     */
    val year: String get() = (releaseDate ?: firstAirDate).orEmpty().take(4)
}

@Serializable
internal data class TmdbPage(val results: List<TmdbResult> = emptyList())

@Serializable
internal data class TmdbCast(val name: String = "")

@Serializable
internal data class TmdbCredits(val cast: List<TmdbCast> = emptyList())

@Serializable
internal data class TmdbDetails(
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    val credits: TmdbCredits? = null,
)

@Serializable
internal data class TmdbImage(@SerialName("file_path") val filePath: String = "")

@Serializable
internal data class TmdbImages(val logos: List<TmdbImage> = emptyList())

internal interface TmdbApi {
    @GET("search/multi")
    suspend fun search(@Query("api_key") key: String, @Query("query") query: String, @Query("language") lang: String = "es-MX"): TmdbPage

    @GET("{type}/{id}?append_to_response=credits")
    suspend fun details(@Path("type") type: String, @Path("id") id: Long, @Query("api_key") key: String, @Query("language") lang: String = "es-MX"): TmdbDetails

    @GET("{type}/{id}/images")
    suspend fun images(@Path("type") type: String, @Path("id") id: Long, @Query("api_key") key: String): TmdbImages

    @GET("trending/all/week")
    suspend fun trending(@Query("api_key") key: String, @Query("language") lang: String = "es-MX"): TmdbPage
}

/** Arte y reparto del servicio estilo TMDB de AppConfig. Cualquier fallo da "sin datos". */
class TmdbRepository {
    /**
     * Built once per repository; coerceInputValues turns an explicit JSON null for a non-null
     * field with a default into that default, so a null media_type stays "movie".
     */
    private val api: TmdbApi = Retrofit.Builder()
        .baseUrl(AppConfig.tmdbBaseUrl)
        .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build())
        .addConverterFactory(Json { ignoreUnknownKeys = true; coerceInputValues = true }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(TmdbApi::class.java)

    /**
     * Null or blank paths give "" so callers can test isNotBlank; otherwise "/abc.jpg" with size
     * "w500" becomes tmdbImageUrl + "w500/abc.jpg".
     */
    private fun image(path: String?, size: String) = if (path.isNullOrBlank()) "" else AppConfig.tmdbImageUrl + size + path

    /**
     * Keeps only results whose mediaType is movie or tv, the values later used as the type path
     * segment for details and images.
     */
    private suspend fun search(query: String): List<TmdbResult> =
        runCatching { api.search(AppConfig.tmdbApiKey, query).results }.getOrDefault(emptyList())
            .filter { it.mediaType == "movie" || it.mediaType == "tv" }

    /** Arte del primer resultado con imagen para un título del EPG; null si no hay. */
    suspend fun searchArt(title: String): TmdbArt? =
        search(title).firstOrNull { !it.backdropPath.isNullOrBlank() || !it.posterPath.isNullOrBlank() }
            ?.let { TmdbArt(it.label, image(it.backdropPath, "w1280"), image(it.posterPath, "w500")) }

    /** Fondo, póster (si falta) y reparto de la ficha, buscando por título y año. */
    suspend fun loadItemDetails(vm: DetailsViewModel) {
        val results = search(vm.title)
        // Prefers the first result from the model's year, else the first result; with year "2010"
        // a 2010 hit wins even if a 2012 hit comes first. With no results the model is left
        // unchanged.
        val hit = results.firstOrNull { vm.year.isNotBlank() && it.year == vm.year } ?: results.firstOrNull() ?: return
        val d = runCatching { api.details(hit.mediaType, hit.id, AppConfig.tmdbApiKey) }.getOrNull() ?: return
        // The details backdrop wins over the search one, and the model is written only when a URL
        // results, so an existing backdrop is never cleared.
        image(d.backdropPath ?: hit.backdropPath, "w1280").takeIf { it.isNotBlank() }?.let { vm.backdrop = it }
        // The poster is set only when blank, so a poster the model already has is kept; the new
        // value may still be blank.
        if (vm.poster.isBlank()) vm.poster = image(d.posterPath ?: hit.posterPath, "w500")
        // Cast is always replaced, even with an empty list; blank names are dropped, repeated
        // names kept once, and at most 15 remain.
        vm.castMembers = d.credits?.cast.orEmpty().map { CastMember(it.name) }.filter { it.name.isNotBlank() }
            .distinctBy { it.name }.take(15)
    }

    /** Tendencias de la semana con fondo, para el login; con el logo del título cuando lo hay. */
    suspend fun loginBackdrops(): List<TmdbBackdrop> =
        runCatching { api.trending(AppConfig.tmdbApiKey).results }.getOrDefault(emptyList())
            .filter { !it.backdropPath.isNullOrBlank() }.take(10)
            .map { r ->
                val logo = runCatching { api.images(r.mediaType, r.id, AppConfig.tmdbApiKey).logos.firstOrNull()?.filePath }.getOrNull()
                // One images request per backdrop, at most ten, run one after another; a missing
                // or failed logo gives an empty logo URL.
                TmdbBackdrop(image(r.backdropPath, "w1280"), image(logo, "w500"), r.label, image(r.posterPath, "w500"))
            }
}
