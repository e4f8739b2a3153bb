/*
 * Persists login session fields, player and display settings, a demo timer, and several
 * JSON-encoded lists through a Preferences DataStore reached as context.dataStore. Scalar settings
 * are exposed as Flows that map each preferences snapshot to a value, with a default when the key
 * is absent, and are written by small suspend setters that each open one edit transaction.
 * List-like data (My List, playback positions, Continue Watching, hidden categories) is stored as
 * a single JSON string per key. Updates to these read the current snapshot with first(), change
 * the decoded copy, and write it back. Undecodable JSON is read as an empty collection.
 */
package com.dalnetec.isptv.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Session state and user settings persisted via DataStore Preferences.
 *
 *   Preference key           ->  Keys entry
 *   ---------------------        ----------------------
 *   "userTV"                 ->  USER
 *   "passTV"                 ->  PASS
 *   "serverURL"              ->  SERVER_URL
 *   "activationCode"         ->  ACTIVATION_CODE
 *   "loginType"              ->  LOGIN_TYPE
 *   "streamFormat"           ->  STREAM_FORMAT
 *   "sort"                   ->  SORT
 *   "playerType"             ->  PLAYER_TYPE
 *   "lock"                   ->  LOCK_PIN
 *   "myList"                 ->  MY_LIST (JSON [MyListItem])
 *   "videoPositions"         ->  POSITIONS (JSON {id: ms})
 *   "channelCategory"        ->  HIDDEN_LIVE (JSON [String])
 *   "moviesCategory"         ->  HIDDEN_MOVIES
 *   "seriesCategory"         ->  HIDDEN_SERIES
 *   "pendingTutorial"        ->  TUTORIAL_PENDING
 *   "demoDurationSeconds"    ->  DEMO_DURATION_SEC
 *   "demoStartEpoch"         ->  DEMO_START_EPOCH
 *   "screenMargin"           ->  SCREEN_MARGIN
 *   "cwMovies"               ->  CW_MOVIES (JSON [String])
 *   "cwSeries"               ->  CW_SERIES (JSON [String])
 */
class SessionStore(private val context: Context) {

    /**
     * The strings passed to the key builders are the names stored on disk, so changing one makes
     * previously saved values unreachable under the new key.
     */
    object Keys {
        val USER               = stringPreferencesKey("userTV")
        val PASS               = stringPreferencesKey("passTV")
        val SERVER_URL         = stringPreferencesKey("serverURL")
        val ACTIVATION_CODE    = stringPreferencesKey("activationCode")
        val LOGIN_TYPE         = stringPreferencesKey("loginType")
        val STREAM_FORMAT      = stringPreferencesKey("streamFormat")
        val SORT               = stringPreferencesKey("sort")
        val PLAYER_TYPE        = stringPreferencesKey("playerType")
        val LOCK_PIN           = stringPreferencesKey("lock")
        val MY_LIST            = stringPreferencesKey("myList")
        val POSITIONS          = stringPreferencesKey("videoPositions")
        val HIDDEN_LIVE        = stringPreferencesKey("channelCategory")
        val HIDDEN_MOVIES      = stringPreferencesKey("moviesCategory")
        val HIDDEN_SERIES      = stringPreferencesKey("seriesCategory")
        val TUTORIAL_PENDING   = booleanPreferencesKey("pendingTutorial")
        val DEMO_DURATION_SEC  = intPreferencesKey("demoDurationSeconds")
        val DEMO_START_EPOCH   = longPreferencesKey("demoStartEpoch")
        val SCREEN_MARGIN      = intPreferencesKey("screenMargin")
        val CW_MOVIES          = stringPreferencesKey("cwMovies")
        val CW_SERIES          = stringPreferencesKey("cwSeries")
    }

    // ---- Reads ---------------------------------------------------------

    val user: Flow<String>            = context.dataStore.data.map { it[Keys.USER].orEmpty() }
    /**
     * Absent string keys read as "" via orEmpty(), so collectors cannot tell a missing value from
     * an empty one.
     */
    val pass: Flow<String>            = context.dataStore.data.map { it[Keys.PASS].orEmpty() }
    val serverUrl: Flow<String>       = context.dataStore.data.map { it[Keys.SERVER_URL].orEmpty() }
    val activationCode: Flow<String>  = context.dataStore.data.map { it[Keys.ACTIVATION_CODE].orEmpty() }
    /**
     * Unlike the empty-string defaults above, loginType, sort and playerType fall back to the
     * fixed strings "password", "tmdb" and "exo" when never written.
     */
    val loginType: Flow<String>       = context.dataStore.data.map { it[Keys.LOGIN_TYPE] ?: "password" }
    val streamFormat: Flow<String>    = context.dataStore.data.map { it[Keys.STREAM_FORMAT].orEmpty() }
    val sort: Flow<String>            = context.dataStore.data.map { it[Keys.SORT] ?: "tmdb" }
    val lockPin: Flow<String>         = context.dataStore.data.map { it[Keys.LOCK_PIN].orEmpty() }
    /** Preferred player engine. */
    val playerType: Flow<String>      = context.dataStore.data.map { it[Keys.PLAYER_TYPE] ?: "exo" }

    /**
     * Zero for both demo values means no timer is stored; setDemoTimer relies on a zero start
     * epoch to decide whether to stamp a new one.
     */
    val demoDurationSeconds: Flow<Int> = context.dataStore.data.map { it[Keys.DEMO_DURATION_SEC] ?: 0 }
    val demoStartEpoch: Flow<Long>     = context.dataStore.data.map { it[Keys.DEMO_START_EPOCH] ?: 0L }
    val pendingTutorial: Flow<Boolean> = context.dataStore.data.map { it[Keys.TUTORIAL_PENDING] ?: false }

    val screenMargin: Flow<Int>        = context.dataStore.data.map { it[Keys.SCREEN_MARGIN] ?: 0 }
    /**
     * Reads the same key with the same default as screenMargin, so both flows emit identical
     * values.
     */
    val screenMarginRaw: Flow<Int>     = context.dataStore.data.map { it[Keys.SCREEN_MARGIN] ?: 0 }

    suspend fun saveSession(
        user: String, pass: String, serverUrl: String,
        activationCode: String, loginType: String,
    ) {
        // All five fields are written in one edit, so a collector never observes a mix of old and
        // new session values.
        context.dataStore.edit {
            it[Keys.USER] = user
            it[Keys.PASS] = pass
            it[Keys.SERVER_URL] = serverUrl
            it[Keys.ACTIVATION_CODE] = activationCode
            it[Keys.LOGIN_TYPE] = loginType
        }
    }

    /**
     * Stores the demo duration and stamps the start epoch if none is
     * stored yet.
     */
    suspend fun setDemoTimer(durationSeconds: Int) {
        // The start epoch is stored in whole seconds (milliseconds / 1000). Only the first call
        // after a clear stamps it. For example, calling with 3600 and later with 7200 keeps the
        // original start and changes only the duration.
        context.dataStore.edit {
            it[Keys.DEMO_DURATION_SEC] = durationSeconds
            if ((it[Keys.DEMO_START_EPOCH] ?: 0L) == 0L) {
                it[Keys.DEMO_START_EPOCH] = System.currentTimeMillis() / 1000L
            }
        }
    }

    suspend fun setPendingTutorial(value: Boolean) = context.dataStore.edit {
        it[Keys.TUTORIAL_PENDING] = value
    }

    suspend fun clearSession() {
        // Removes only the login fields and the demo timer, so the next setDemoTimer stamps a
        // fresh start. Stream format, sort, player type, lock PIN, screen margin, the tutorial
        // flag, My List, positions, Continue Watching and hidden categories survive.
        context.dataStore.edit {
            it.remove(Keys.USER); it.remove(Keys.PASS); it.remove(Keys.SERVER_URL)
            it.remove(Keys.ACTIVATION_CODE); it.remove(Keys.LOGIN_TYPE)
            it.remove(Keys.DEMO_DURATION_SEC); it.remove(Keys.DEMO_START_EPOCH)
        }
    }

    suspend fun setScreenMargin(value: Int) = context.dataStore.edit { it[Keys.SCREEN_MARGIN] = value }
    suspend fun setStreamFormat(value: String) = context.dataStore.edit { it[Keys.STREAM_FORMAT] = value }
    suspend fun setSort(value: String) = context.dataStore.edit { it[Keys.SORT] = value }
    suspend fun setLockPin(value: String) = context.dataStore.edit { it[Keys.LOCK_PIN] = value }
    suspend fun setPlayerType(value: String) = context.dataStore.edit { it[Keys.PLAYER_TYPE] = value }

    // =======================================================================
    // My List — JSON blob stored as one string.
    // =======================================================================

    private val json = Json { ignoreUnknownKeys = true }

    val myList: Flow<List<MyListItem>> = context.dataStore.data.map { prefs ->
        prefs[Keys.MY_LIST]?.let {
            // A blob that fails to decode yields an empty list. The next toggle then overwrites
            // that key with a list holding only the toggled item.
            runCatching { json.decodeFromString<List<MyListItem>>(it) }.getOrElse { emptyList() }
        } ?: emptyList()
    }

    /**
     * Adds / removes [item] from My List. Returns `true` if the item is in
     * the list after the update.
     */
    suspend fun toggleMyList(item: MyListItem): Boolean = myListLock.withLock {
        // An entry matches only when both id and type are equal, so the same id under two types
        // counts as two entries. For example, with [A, B], toggling B gives [A] and returns false,
        // while toggling C gives [C, A] and returns true.
        val current = myList.first().toMutableList()
        val idx = current.indexOfFirst { it.id == item.id && it.type == item.type }
        val nowIn = if (idx >= 0) { current.removeAt(idx); false }
                    else { current.add(0, item); true }
        context.dataStore.edit { it[Keys.MY_LIST] = json.encodeToString(current) }
        nowIn
    }
    // One toggle at a time: each reads the list the previous one wrote.
    private val myListLock = Mutex()

    // =======================================================================
    // Saved playback positions — JSON map { streamId: ms }
    // Caps at 100 entries.
    // =======================================================================

    suspend fun getPosition(id: String): Long {
        // A missing key or an undecodable map both give 0, the same value as no saved position.
        val raw = context.dataStore.data.first()[Keys.POSITIONS] ?: "{}"
        val map = runCatching { json.decodeFromString<Map<String, Long>>(raw) }.getOrElse { emptyMap() }
        return map[id] ?: 0L
    }

    suspend fun savePosition(id: String, positionMs: Long) {
        val raw = context.dataStore.data.first()[Keys.POSITIONS] ?: "{}"
        val map = runCatching {
            json.decodeFromString<MutableMap<String, Long>>(raw)
        }.getOrElse { mutableMapOf() }
        // A position of 0 or below deletes the entry instead of storing it.
        if (positionMs > 0) map[id] = positionMs else map.remove(id)
        // Cap at 100 entries — drop the first-inserted keys (insertion order preserved
        // by the LinkedHashMap kotlinx.serialization decodes into).
        val trimmed = if (map.size > 100) {
            // takeLast keeps the last 100 entries in the map's iteration order. With 101 entries,
            // the first one iterated is dropped.
            map.entries.toList().takeLast(100).associate { it.key to it.value }
        } else map
        context.dataStore.edit { it[Keys.POSITIONS] = json.encodeToString(trimmed) }
    }

    // =======================================================================
    // Continue Watching — JSON id lists, one per VOD type.
    // =======================================================================

    private fun cwKey(type: String) = if (type == "movies") Keys.CW_MOVIES else Keys.CW_SERIES

    /** Continue-Watching id list for a VOD type ("movies" / "series"), most-recent first. */
    fun watchHistory(type: String): Flow<List<String>> = context.dataStore.data.map { prefs ->
        prefs[cwKey(type)]?.let {
            // cwKey sends every type except "movies" to the series key, so an unrecognised type
            // reads the series list.
            runCatching { json.decodeFromString<List<String>>(it) }.getOrElse { emptyList() }
        } ?: emptyList()
    }

    /** Move/insert [id] to the top of the Continue-Watching list (cap 40). */
    suspend fun addToWatchHistory(type: String, id: String) {
        // Blank ids are ignored and never written.
        if (id.isBlank()) return
        val key = cwKey(type)
        val raw = context.dataStore.data.first()[key] ?: "[]"
        val cur = runCatching {
            json.decodeFromString<MutableList<String>>(raw)
        }.getOrElse { mutableListOf() }
        // Removing before inserting at the front keeps each id at most once. For example, adding b
        // to [a, b, c] gives [b, a, c].
        cur.remove(id); cur.add(0, id)
        // After the new id is placed at the front, entries beyond 40 are dropped from the tail, so
        // the least recently added ids go first.
        while (cur.size > 40) cur.removeAt(cur.size - 1)
        context.dataStore.edit { it[key] = json.encodeToString(cur.toList()) }
    }

    // =======================================================================
    // Hidden categories — JSON lists, one per tab.
    // =======================================================================

    private fun hiddenFlow(key: Preferences.Key<String>): Flow<List<String>> =
        context.dataStore.data.map { prefs ->
            prefs[key]?.let {
                // A corrupt or absent list reads as empty for all three tabs, so every category
                // shows as not hidden.
                runCatching { json.decodeFromString<List<String>>(it) }.getOrElse { emptyList() }
            } ?: emptyList()
        }

    val hiddenLive:   Flow<List<String>> = hiddenFlow(Keys.HIDDEN_LIVE)
    val hiddenMovies: Flow<List<String>> = hiddenFlow(Keys.HIDDEN_MOVIES)
    val hiddenSeries: Flow<List<String>> = hiddenFlow(Keys.HIDDEN_SERIES)

    suspend fun setHidden(type: String, ids: List<String>) {
        // Any type other than "live" or "movies" writes the series key, which matches how cwKey
        // routes types.
        val key = when (type) {
            "live"   -> Keys.HIDDEN_LIVE
            "movies" -> Keys.HIDDEN_MOVIES
            else     -> Keys.HIDDEN_SERIES
        }
        // The stored list is replaced with ids as given, not merged with what is already hidden.
        // Callers must pass the complete set each time.
        context.dataStore.edit { it[key] = json.encodeToString(ids) }
    }
}
