package com.dalnetec.isptv

/**
 * Ajustes del despliegue: el panel de la marca y el servicio de arte estilo TMDB. Las URLs de
 * los servidores Xtream llegan del panel (servidores). Apuntan a los servidores de stubs/ en
 * este equipo; para un despliegue real se cambian aquí.
 */
object AppConfig {
    const val panelUrl = "http://127.0.0.1:18080/"
    const val apiKey = "isptv-panel-key"
    const val tmdbBaseUrl = "http://127.0.0.1:18082/3/"
    const val tmdbImageUrl = "http://127.0.0.1:18082/t/p/"
    const val tmdbApiKey = "isptv-tmdb-key"
}
