/*
 * Shows the movies or series catalog screen. It gets a GridViewModel keyed by the type string and
 * resolves the branding config and text colors, then draws one of two layouts. The phone layout
 * has a search field, a row of category chips and an adaptive poster grid. The TV layout has a
 * focusable category column and a five-column poster grid. Both read vm.categories and
 * vm.visibleItems and give the lazy lists small function objects that map an index to a key or
 * content type over that same list. A spinner covers either layout while vm.loading is true.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.ui.details.LatoBold
import com.dalnetec.isptv.ui.details.NovaDark
import com.dalnetec.isptv.ui.home.HomeColors
import com.dalnetec.isptv.ui.theme.LocalBranding
import com.dalnetec.isptv.ui.theme.panelColor

/** Películas o series: categorías, buscador (celular) y grilla de pósters hacia la ficha. */
@Composable
fun GridScreen(type: String, deviceType: DeviceType, nav: NavController) {
    // The cast assumes the application class is App and throws if it is anything else.
    val app = LocalContext.current.applicationContext as App
    // The key "grid-$type" (for example "grid-movies") gives movies and series separate view model
    // instances in the same owner. Without it, both screens would share whichever instance was
    // created first, along with that instance's type. The factory only runs when no instance
    // exists yet for the key.
    val vm: GridViewModel = viewModel(key = "grid-$type", factory = viewModelFactory {
        initializer { GridViewModel(app.contentRepository, app.brandingRepository, app.sessionStore, type) }
    })
    // A branding config provided through the composition local wins; vm.cfg is used only when
    // LocalBranding is null.
    val cfg = LocalBranding.current ?: vm.cfg
    // Poster title color comes from cfg.contentTextColor through panelColor, with 0xFFCCCCCC
    // passed as the second argument.
    val contentText = panelColor(cfg.contentTextColor, Color(0xFFCCCCCC))
    // Only the exact string "movies" gets "Películas"; any other type, such as "series", gets
    // "Series".
    val title = if (type == "movies") "Películas" else "Series"
    Box(Modifier.fillMaxSize().background(NovaDark)) {
        // Only DeviceType.MOBILE gets the phone layout; every other device type goes to TvGrid.
        // HomeColors are remembered per cfg, so they are rebuilt only when the branding changes.
        if (deviceType == DeviceType.MOBILE) MobileGrid(title, type, vm, contentText, nav)
        else TvGrid(title, type, vm, contentText, remember(cfg) { HomeColors.from(cfg) }, nav)
        // It is drawn after the grid in the Box, so it sits on top of it.
        if (vm.loading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color(0xFF00A8E1))
    }
}

@Composable
private fun MobileGrid(title: String, type: String, vm: GridViewModel, contentText: Color, nav: NavController) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text(title, color = Color.White, fontSize = 19.sp, fontFamily = LatoBold)
        }
        // This is a controlled field: it shows vm.query, and each edit goes to vm.onQueryChange.
        // Typed text appears only once the view model updates query.
        BasicTextField(
            value = vm.query,
            onValueChange = vm::onQueryChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
            cursorBrush = SolidColor(Color(0xFF00A8E1)),
            // The grid's parts are called through their own invoke (as MobileGridItemContent is), not
            // handed over as composable function values.
            decorationBox = remember(vm) { GridSearchContent(vm) }.let { box -> { inner -> box(inner) } },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF1A2130)).padding(horizontal = 16.dp, vertical = 10.dp),
        )
        // The chip count, keys and content types are all built over this one list snapshot, so
        // every index the LazyRow asks for exists in it.
        val cats = vm.categories
        LazyRow(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Built once per run of the LazyRow content block and reused for every chip index.
            val chip = MobileCategoryItem(cats, vm)
            // Keys are category ids, so ids must be unique; lazy lists reject duplicate keys.
            // Every chip shares the null content type.
            items(cats.size, CategoryKey({ it.id }, cats), CategoryContentType(NullCategoryContentType, cats)) { i -> chip(this, i) }
        }
        val items = vm.visibleItems
        // GridCells.Adaptive(90.dp) fits as many columns as it can. On a 360dp-wide screen, 336dp
        // remain after the 12dp side padding, and (336 + 10) / (90 + 10) gives 3 columns. Each
        // item spans one cell and is keyed by its catalog item id.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(90.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                items.size,
                CatalogItemKey({ it.id }, items),
                MobileGridItemSpan({ GridItemSpan(1) }, items),
                MobileGridContentType(NullCatalogContentType, items),
            ) { i -> MobileGridItemContent(items, contentText, nav, type, vm)(this, i) }
        }
    }
}

/** TV: categorías a la izquierda (se eligen al enfocarlas), pósters enfocables a la derecha. */
@Composable
private fun TvGrid(title: String, type: String, vm: GridViewModel, contentText: Color, colors: HomeColors, nav: NavController) {
    // Attached only to the row of the selected category. It serves both as the restore target of
    // the category list and as the start-up focus target.
    val selectedFocus = remember { FocusRequester() }
    Row(Modifier.fillMaxSize()) {
        // The sidebar has a fixed 230dp width; the poster grid takes the rest of the row through
        // weight(1f).
        Column(Modifier.width(230.dp).fillMaxHeight().background(colors.sidebarBg).padding(vertical = 20.dp)) {
            Text(title, color = colors.tvHeader, fontSize = 22.sp, fontFamily = LatoBold, modifier = Modifier.padding(start = 24.dp, bottom = 12.dp))
            val cats = vm.categories
            // Entering the list again (left from the grid) returns to the last focused category.
            LazyColumn(Modifier.fillMaxSize().focusRestorer(selectedFocus)) {
                // Only the category whose id equals vm.selectedCatId gets selectedFocus. If no id
                // matches, the requester stays unattached.
                items(cats.size, CategoryKey({ it.id }, cats), CategoryContentType(NullCategoryContentType, cats)) { i ->
                    TvCategory(cats[i], vm, colors, if (cats[i].id == vm.selectedCatId) selectedFocus else null)
                }
            }
        }
        val items = vm.visibleItems
        // The same column count drives GridCells.Fixed, the cell height and PosterGridItem, so
        // these must stay in step.
        val columns = 5
        // One FocusRequester per visible item. The list is rebuilt whenever the items list
        // changes, so the requesters always line up with the indexes.
        val itemFrs = remember(items) { List(items.size) { FocusRequester() } }
        // BoxWithConstraints supplies maxWidth, which the cell height is derived from.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            val gap = 16.dp
            // A 2:3 poster over a one-line title.
            val cellHeight = (maxWidth - 48.dp - gap * (columns - 1)) / columns * 1.5f + 24.dp
            val poster = PosterGridItem(items, itemFrs, columns, contentText, cellHeight, nav, type, vm)
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(24.dp),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                // IndexedItemKey gets a lambda that takes index and item; only the item id is used
                // as the key.
                items(
                    items.size,
                    IndexedItemKey({ _, it -> it.id }, items),
                    IndexedItemSpan({ _, _, _ -> GridItemSpan(1) }, items),
                    IndexedItemContentType(items),
                ) { i -> poster(this, i) }
            }
        }
    }
    // Runs again each time vm.loading changes and focuses the selected category once loading ends.
    // runCatching absorbs the failure requestFocus throws when selectedFocus is attached to no
    // row, such as when no category matches.
    LaunchedEffect(vm.loading) { if (!vm.loading) runCatching { selectedFocus.requestFocus() } }
}

@Composable
private fun TvCategory(cat: HomeCategory, vm: GridViewModel, colors: HomeColors, focusRequester: FocusRequester?) {
    var focused by remember { mutableStateOf(false) }
    // Focus is local state; selection comes from the view model, so a row can be focused without
    // being selected.
    val selected = cat.id == vm.selectedCatId
    // Color priority is focused, then selected, then plain. Focusing a row selects its category,
    // so D-pad movement alone switches the content; the id check avoids calling selectCategory
    // again for the current category. The requester and onFocusChanged sit before clickable, whose
    // focus target they attach to.
    Text(
        cat.name,
        color = when { focused -> colors.sidebarFocusText; selected -> colors.tvHeader; else -> colors.sidebarText },
        fontSize = 15.sp,
        fontFamily = if (selected) LatoBold else null,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp)).background(if (focused) colors.sidebarFocus else Color.Transparent)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused && cat.id != vm.selectedCatId) vm.selectCategory(cat.id) }
            .clickable { vm.selectCategory(cat.id) }
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}
