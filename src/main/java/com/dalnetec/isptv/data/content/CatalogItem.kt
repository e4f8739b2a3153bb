package com.dalnetec.isptv.data.content

/** Película o serie del catálogo. */
data class CatalogItem(
    val id: String,
    val name: String,
    val icon: String,
    val ext: String,
    val categoryId: String,
    val year: String,
    val rating: String,
    val genre: String,
)
