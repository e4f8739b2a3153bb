package com.dalnetec.isptv.data.xtream

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/** Un cliente Retrofit por servidor Xtream (la URL del servidor es la de la sesión). */
object XtreamClient {
    // isLenient: algunos servidores mandan ids numéricos donde se espera texto.
    internal val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val apis = mutableMapOf<String, XtreamApi>()

    @Synchronized
    fun api(server: String): XtreamApi = apis.getOrPut(server) {
        Retrofit.Builder()
            .baseUrl(server.trimEnd('/') + "/")
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(XtreamApi::class.java)
    }
}
