package com.dalnetec.isptv.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.EpgInfo
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.HomeData
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.tmdb.TmdbArt
import com.dalnetec.isptv.data.tmdb.TmdbRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class HomeViewModel(
    internal val repo: HomeRepository,
    private val brandingRepository: BrandingRepository,
    private val session: SessionStore,
    internal val tmdb: TmdbRepository,
    /** Catálogo VOD/series (opcional). */
    private val content: ContentRepository? = null,
    /** Dispositivo de baja memoria → la primera vista previa no arranca sola; solo se marca el foco. */
    private val lowRam: Boolean = false,
) : ViewModel() {

    var loading by mutableStateOf(true)
        private set
    var errorMsg by mutableStateOf("")
        private set
    var categories by mutableStateOf<List<HomeCategory>>(emptyList())
        private set
    var selectedCatId by mutableStateOf("top")
        private set
    var channels by mutableStateOf<List<LiveChannel>>(emptyList())
        private set
    /** EPG por channelId (estado de UI). */
    val epg = mutableStateMapOf<String, EpgInfo>()
    /** Arte TMDB por channelId. */
    val art = mutableStateMapOf<String, TmdbArt>()
    /** Canal con foco. */
    var focusedChannel by mutableStateOf<LiveChannel?>(null)
        private set
    var previewUrl by mutableStateOf("")
        internal set
    var showLogoutConfirm by mutableStateOf(false)
    /** Tutorial (hub) y Mi Cuenta — overlays sobre el grid. */
    var showTutorial by mutableStateOf(false)
    var showAccount by mutableStateOf(false)

    private var data: HomeData? = null            // único HomeData en memoria (top + todos los canales)
    private var forceReload = false               // false al entrar, true tras la primera carga

    /** Motivo por el cual la sesión terminó desde adentro del Home (null si no hay evento activo). */
    var sessionEnded by mutableStateOf<SessionEndReason?>(null)
        private set
    /** El usuario confirmó "Entendido" en el diálogo — Home vuelve al Login. */
    fun onSessionEndedDismissed() { sessionEnded = null; viewModelScope.launch { _nav.send(HomeNav.ToLogin) } }

    // Heartbeat (polling de status del dispositivo cada 30s) y cuenta regresiva del login-demo;
    // corren mientras Home esté en pantalla.
    private fun startHeartbeat() {
        viewModelScope.launch {
            val code = session.activationCode.first()
            // Without an activation code there is no device to poll.
            if (code.isBlank()) return@launch
            while (true) {
                delay(30_000)
                // Any failure counts as no status, so network errors never end the session; only
                // the exact value "deactivated" does.
                val status = try { brandingRepository.api.deviceStatus(AppConfig.apiKey, code).status } catch (_: Throwable) { null }
                if (status == "deactivated") {
                    session.clearSession()
                    repo.invalidate(); content?.invalidate()
                    sessionEnded = SessionEndReason.DEACTIVATED
                    // Stops polling once the session is cleared.
                    break
                }
            }
        }
    }
    private fun startDemoTimer() {
        viewModelScope.launch {
            if (session.loginType.first() != "login-demo") return@launch
            val durationSeconds = session.demoDurationSeconds.first().toInt()
            val start = session.demoStartEpoch.first().toLong()
            // Zero or negative stored values mean no demo timer runs.
            if (durationSeconds <= 0 || start <= 0) return@launch
            // The start is in epoch seconds (SessionStore.setDemoTimer). Uses Long math so large
            // durations cannot overflow. Example: start 1_000 s and 600 s give an end of
            // 1_600_000 ms; if that is already past, the session ends at once.
            val remainingMs = (start + durationSeconds) * 1000L - System.currentTimeMillis()
            if (remainingMs > 0) delay(remainingMs)
            session.clearSession()
            repo.invalidate(); content?.invalidate()
            sessionEnded = SessionEndReason.DEMO_EXPIRED
        }
    }
    internal val epgSemaphore = Semaphore(3)      // ≤3 peticiones EPG a la vez (no saturar el backend)
    internal val artSemaphore = Semaphore(2)      // ≤2 lookups TMDB a la vez (match silencioso tras EPG)

    /**
     * A buffered channel lets send return without waiting for a collector; each event reaches one
     * collector only.
     */
    private val _nav = Channel<HomeNav>(Channel.BUFFERED)
    val nav = _nav.receiveAsFlow()

    init {
        load()
        startHeartbeat()
        startDemoTimer()
    }

    // --- Actualizador manual (popup) ---
    var showUpdateDialog by mutableStateOf(false)
        private set
    var updLive by mutableStateOf(UpdateRow()); private set
    var updMovies by mutableStateOf(UpdateRow()); private set
    var updSeries by mutableStateOf(UpdateRow()); private set
    val updateFinished: Boolean
        get() = updLive.state != UpdateRowState.LOADING &&
            updMovies.state != UpdateRowState.LOADING &&
            updSeries.state != UpdateRowState.LOADING

    /** Las 3 recargas en paralelo, en silencio. Cierra con X, pero el trabajo sigue
     *  escribiendo cache (fire-and-forget = los suspendidos no se cancelan si cierra). */
    fun startUpdate() {
        if (showUpdateDialog) return
        showUpdateDialog = true
        updLive = UpdateRow(); updMovies = UpdateRow(); updSeries = UpdateRow()
        // EN PARALELO — los barridos de películas/series son independientes de la grilla de Live TV.
        viewModelScope.launch {
            // A failed or empty refresh leaves the current data and grid untouched; only the row
            // shows the error.
            val fresh = try { repo.loadCached(cfg, force = true) } catch (_: Throwable) { null }
            if (fresh != null && fresh.allChannels.isNotEmpty()) {
                data = fresh; categories = fresh.categories; selectCategory(fresh.defaultCategoryId)
                updLive = UpdateRow(UpdateRowState.DONE, fresh.allChannels.size)
            } else {
                updLive = UpdateRow(UpdateRowState.ERROR)
            }
        }
        viewModelScope.launch {
            // Without a content repository the result is null, so the row shows an error.
            val films = try { content?.items("movies", force = true) } catch (_: Throwable) { null }
            updMovies = if (films == null) UpdateRow(UpdateRowState.ERROR) else UpdateRow(UpdateRowState.DONE, films.size)
        }
        viewModelScope.launch {
            val series = try { content?.items("series", force = true) } catch (_: Throwable) { null }
            updSeries = if (series == null) UpdateRow(UpdateRowState.ERROR) else UpdateRow(UpdateRowState.DONE, series.size)
        }
    }
    fun dismissUpdateDialog() { showUpdateDialog = false }

    /**
     * Falls back to a default config until branding has loaded.
     */
    val cfg: BrandingConfig get() = brandingRepository.branding.value ?: BrandingConfig()

    fun reload() { load() }

    private fun load() {
        // Clears any earlier error so a retry starts clean.
        loading = true; errorMsg = ""
        viewModelScope.launch {
            // 1) Disco instantáneo si hay lista previa — pinta la grilla sin esperar red.
            //    Solo al entrar; un reload posterior NO lo usa (forceReload ya es true).
            if (!forceReload) {
                val disk = try { repo.diskCached() } catch (_: Throwable) { null }
                if (disk != null && disk.allChannels.isNotEmpty()) {
                    data = disk; categories = disk.categories; loading = false
                    selectCategory(disk.defaultCategoryId)  // pinta al instante desde el disco
                }
            }
            // 2) Refresca en background.
            val fresh = try { repo.loadCached(cfg, force = forceReload) } catch (_: Throwable) { null }
            // Set even when the refresh failed, so every later reload() skips the disk copy and
            // forces the network.
            forceReload = true
            if (fresh != null && fresh.allChannels.isNotEmpty()) {
                // Solo re-selecciona si cambió la cantidad de canales o las categorías.
                val changed = data == null ||
                    data!!.allChannels.size != fresh.allChannels.size ||
                    data!!.categories != fresh.categories
                data = fresh; categories = fresh.categories; loading = false
                if (changed) selectCategory(fresh.defaultCategoryId)
                return@launch
            }
            // Red falló y no había disco → error (si había disco, sigue mostrándolo).
            loading = false
            if (data == null) errorMsg = "No se pudo cargar la lista de canales.\nVerifica tu conexión."
        }
    }

    /** Selecciona categoría (instantáneo, sin llamada) + prefetch EPG de los primeros visibles. */
    fun selectCategory(catId: String) {
        // Without loaded data this does nothing and the selected tab stays the same.
        val d = data ?: return
        selectedCatId = catId
        // "top" is a reserved id served from topChannels; any other id filters all channels by
        // catId.
        val subset = if (catId == "top") d.topChannels else d.allChannels.filter { it.categoryId == catId }
        channels = subset
        val first = subset.firstOrNull()
        // EPG: los primeros 24 canales en el primer lote, 60 en los siguientes.
        kickEpg(subset.take(if (firstBatch) 24 else 60))
        // Primera vista previa: espera a que termine el lote de EPG y enfoca el primer canal
        // (si nadie armó ya un preview); en baja memoria solo marca el foco.
        if (first != null) {
            // Only the first channel focus of the session gets the delayed automatic preview.
            if (firstPreview) {
                firstPreview = false
                if (lowRam) {
                    focusedChannel = first
                } else {
                    val fetchJob = epgBatchJob
                    viewModelScope.launch {
                        // The batch job is captured before launching, so a later kickEpg that
                        // replaces epgBatchJob does not change what is awaited; join returns
                        // whether the batch finished or was cancelled.
                        runCatching { fetchJob?.join() }
                        // A preview armed by the user's own focus during the wait wins; the
                        // automatic first preview is then skipped.
                        if (previewUrl.isBlank()) onChannelFocused(first, previewDelayMs = 300)
                    }
                }
            } else {
                onChannelFocused(first, previewDelayMs = 900)
            }
        }
        // Cleared after the first kickEpg, so only the very first category gets the smaller
        // 24-channel batch.
        firstBatch = false
    }
    // Lote de EPG en curso; se cancela al pedir uno nuevo.
    private var epgBatchJob: Job? = null
    private var firstBatch = true
    private var firstPreview = true   // primer foco de la sesión → preview tras el lote de EPG
    // Foco en la barra de categorías — el switch de pestaña (selectCategory) corre solo
    // tras una pausa breve, no por cada pestaña que el d-pad solo atraviesa.
    private var catFocusJob: Job? = null

    /** Foco en una pestaña: difiere el switch real. */
    fun onCategoryFocused(catId: String) {
        // Only the last tab the d-pad rests on for 400 ms is switched to; coming back to the
        // selected tab cancels the pending switch.
        catFocusJob?.cancel()
        if (catId == selectedCatId) return
        catFocusJob = viewModelScope.launch {
            delay(400)
            selectCategory(catId)
        }
    }

    private fun kickEpg(list: List<LiveChannel>) {
        // Cancelling the batch also cancels every fetch launched inside it, because they are its
        // children.
        epgBatchJob?.cancel()
        epgBatchJob = viewModelScope.launch {
            list.forEachIndexed { i, ch ->
                if (epg[ch.id]?.loaded == true) {
                    // EPG ya estaba en cache → arranca solo el match de arte (primeros 8).
                    if (i < 8 && !art.containsKey(ch.id)) launch {
                        artSemaphore.withPermit {
                            val title = epg[ch.id]?.title ?: ""
                            if (title.isNotBlank()) tmdb.searchArt(title)?.let { art[ch.id] = it }
                        }
                    }
                    return@forEachIndexed
                }
                launch {
                    epgSemaphore.withPermit {
                        // Checked again after getting the permit, since another batch may have
                        // loaded this channel while this one waited.
                        // A session cleared meanwhile (logout, session ended) fails the call;
                        // the channel then stays without EPG instead of crashing the app.
                        if (epg[ch.id]?.loaded != true) runCatching { repo.fetchEpg(ch.id) }.getOrNull()?.let { epg[ch.id] = it }
                    }
                    // Match silencioso (sin UI por canal): el arte TMDB solo para los primeros 8.
                    if (i < 8 && !art.containsKey(ch.id)) {
                        artSemaphore.withPermit {
                            epg[ch.id]?.title?.takeIf { it.isNotBlank() }?.let { title ->
                                tmdb.searchArt(title)?.let { art[ch.id] = it }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Canal con foco → arma el stream tras un debounce (por defecto 400 ms). */
    private var previewJob: Job? = null
    fun onChannelFocused(ch: LiveChannel, previewDelayMs: Long = 400) {
        focusedChannel = ch
        // Each focus cancels the pending one, so only a channel that holds focus for the whole
        // delay sets previewUrl.
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            delay(previewDelayMs)
            // Fails only once the session is cleared (logout, session ended): no preview then.
            previewUrl = runCatching { repo.streamUrl(ch.id) }.getOrNull() ?: return@launch
        }
    }

    fun logout() {
        viewModelScope.launch {
            val code = session.activationCode.first()
            // A failed remote logout is ignored; the local session is cleared anyway.
            if (code.isNotBlank()) runCatching { brandingRepository.api.logout(AppConfig.apiKey, code) }
            session.clearSession()
            repo.invalidate()           // purga el cache del usuario (la lista pertenece a la sesión)
            content?.invalidate()       // y el catálogo VOD/series
            _nav.send(HomeNav.ToLogin)
        }
    }

    // Hub (Tutorial + Mi Cuenta).
    /** URL del tutorial — el configurado; si falta, cae al intro del panel. */
    fun tutorialUrl(): String = cfg.tutorialVideo.ifBlank { cfg.introVideo }
    /** Disponible solo si el panel lo habilitó **y** hay video que mostrar. */
    val tutorialAvailable: Boolean
        get() = cfg.tutorialEnabled && tutorialUrl().isNotBlank()
}
