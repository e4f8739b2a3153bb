/*
 * Loads one content type's categories and items, then keeps a "continue watching" category in step
 * with the session's watch history. After the one-time fetch, each history emission rebuilds the
 * category list and calls refresh. The user-driven setters also call refresh, which derives
 * visibleItems from the selected category and the search query. Loading stays true until the first
 * history emission.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import kotlinx.coroutines.launch

/**
 * Listados móvil: categorías (con "Todas" y, si hay historial, "Continuar
 * Viendo") + buscador + grid de ítems del tipo.
 */
class GridViewModel(
    private val repo: ContentRepository,
    private val brandingRepository: BrandingRepository,
    private val session: SessionStore,
    private val type: String,
) : ViewModel() {
    /**
     * Falls back to a default BrandingConfig while the repository holds null.
     */
    val cfg: BrandingConfig
        get() = brandingRepository.branding.value ?: BrandingConfig()

    var loading by mutableStateOf(true); private set
    var categories by mutableStateOf<List<HomeCategory>>(emptyList()); private set
    var selectedCatId by mutableStateOf("ALL"); private set
    private var allItems: List<CatalogItem> = emptyList()
    // Historial "continuar viendo" del tipo, limitado a ids presentes en el
    // catálogo. Se muestra como categoría cuando hay entradas.
    private var cwIds: List<String> = emptyList()
    var query by mutableStateOf(""); private set
    var visibleItems by mutableStateOf<List<CatalogItem>>(emptyList()); private set

    init {
        viewModelScope.launch {
            val cats = repo.categories(type)
            // Category list shown before history arrives, without the continue-watching entry.
            categories = listOf(HomeCategory("ALL", "Todas")) + cats
            allItems = repo.items(type)
            // Reactivo: con historial aparece "Continuar Viendo"; al vaciarse
            // el historial desaparece.
            session.watchHistory(type).collect { hist ->
                cwIds = hist.filter { gid -> allItems.any { it.id == gid } }
                categories = buildList {
                    add(HomeCategory("ALL", "Todas"))
                    if (cwIds.isNotEmpty()) add(HomeCategory(CW_ID, "Continuar Viendo"))
                    addAll(cats)
                }
                // If the selected category vanishes, selection falls back to "ALL" so the grid is
                // not left empty with no matching tab.
                if (selectedCatId == CW_ID && cwIds.isEmpty()) selectedCatId = "ALL"
                refresh(); loading = false
            }
        }
    }

    /**
     * Called before allItems loads, refresh yields an empty list.
     */
    fun selectCategory(catId: String) { selectedCatId = catId; refresh() }
    fun onQueryChange(value: String) { query = value; refresh() }

    private fun refresh() {
        var list = when (selectedCatId) {
            "ALL" -> allItems
            // Keeps history order.
            CW_ID -> cwIds.mapNotNull { id -> allItems.firstOrNull { it.id == id } }
            else -> allItems.filter { it.categoryId == selectedCatId }
        }
        val q = query.trim().lowercase()
        // Trimmed queries under two characters are ignored: " a " becomes "a" and leaves the list
        // unfiltered, while "Ab" becomes "ab" and matches "Tabla".
        if (q.length >= 2) list = list.filter { it.name.lowercase().contains(q) }
        visibleItems = list
    }

    companion object { const val CW_ID = "__CW__" }
}
