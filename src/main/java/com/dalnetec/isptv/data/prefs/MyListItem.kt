package com.dalnetec.isptv.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.Serializable

/** DataStore de la sesión y los ajustes (SessionStore). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/** type: "movie" o "series". */
@Serializable
data class MyListItem(
    val id: String,
    val type: String,
    val title: String,
    val poster: String,
    val ext: String,
)
