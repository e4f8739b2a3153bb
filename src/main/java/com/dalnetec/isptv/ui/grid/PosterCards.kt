/*
 * Draws the catalog poster cards. A shared Poster box shows the cropped cover image and an
 * optional rating badge. MobilePosterCard puts it over a two-line title in a tappable column.
 * PosterCard, for TV, fixes the cell height, draws a border while focused and can take over the
 * left D-pad key. MobileCategoryClick is a function object that selects its category on the
 * GridViewModel.
 */
package com.dalnetec.isptv.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnetec.isptv.data.content.CatalogItem
import com.dalnetec.isptv.ui.details.NovaAccent

/** Chip de categoría del celular: la selecciona. */
internal class MobileCategoryClick(private val vm: GridViewModel, private val cat: com.dalnetec.isptv.data.home.HomeCategory) : () -> Unit {
    /**
     * Selects the category this object was built with, by id.
     */
    override fun invoke() = vm.selectCategory(cat.id)
}

/**
 * The cover is loaded from item.icon and cropped to fill the box; the dark background shows while
 * it loads or when there is none.
 */
@Composable
private fun Poster(item: CatalogItem, modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFF1A2130))) {
        AsyncImage(model = item.icon, contentDescription = item.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // The badge is skipped for a blank rating and for the exact string "0". A rating of "7.5"
        // shows as "★ 7.5".
        if (item.rating.isNotBlank() && item.rating != "0") {
            Text("★ ${item.rating}", color = Color.White, fontSize = 10.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color(0x99000000), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp))
        }
    }
}

/** Póster de la grilla del celular con su título debajo. */
@Composable
fun MobilePosterCard(item: CatalogItem, contentText: Color, onClick: () -> Unit) {
    // The whole column, poster and title, is one tap target.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // The width comes from the grid cell; the height follows the 2:3 ratio, for example 90dp
        // wide gives 135dp tall.
        Poster(item, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Text(item.name, color = contentText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Póster de TV: enfocable, con borde al foco; izquierda pasa al póster anterior ([left]). */
@Composable
internal fun PosterCard(
    item: CatalogItem,
    contentText: Color,
    cellHeight: Dp,
    onClick: () -> Unit,
    focusRequester: FocusRequester?,
    left: (() -> Unit)?,
) {
    // Drives both the accent border on the poster and the white title.
    var focused by remember { mutableStateOf(false) }
    // When left is given, only a Left key-down calls it and returns true, which consumes the event
    // so the default focus move is skipped. Key-up and all other keys return false and pass on.
    // The focusRequester and onFocusChanged come before clickable so they bind to its focus
    // target.
    Column(
        Modifier.fillMaxWidth().height(cellHeight)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .then(if (left != null) Modifier.onPreviewKeyEvent { e ->
                (e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft).also { if (it) left() }
            } else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
    ) {
        // The poster takes whatever height the fixed cell leaves after the one-line title.
        Poster(item, Modifier.fillMaxWidth().weight(1f)
            .then(if (focused) Modifier.border(3.dp, NovaAccent, RoundedCornerShape(8.dp)) else Modifier))
        Text(item.name, color = if (focused) Color.White else contentText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp))
    }
}
