package com.dalnetec.isptv.data.home

import kotlinx.serialization.Serializable

@Serializable
data class HomeCategory(val id: String, val name: String)

@Serializable
data class LiveChannel(
    val id: String,
    val name: String,
    val logo: String = "",
    val streamUrl: String = "",
    val categoryId: String = "",
)

/** Listas del Home: categorías (con "top"), todos los canales y los destacados. */
@Serializable
data class HomeData(
    val categories: List<HomeCategory> = emptyList(),
    val allChannels: List<LiveChannel> = emptyList(),
    val topChannels: List<LiveChannel> = emptyList(),
    val defaultCategoryId: String = "top",
)
