package com.dalnetec.isptv.ui.details

/** Episodio de una temporada, listo para la pantalla de episodios. */
data class EpisodeUi(
    val id: String,
    val number: String,
    val title: String,
    val plot: String,
    val image: String,
    val duration: String,
    val ext: String,
)
