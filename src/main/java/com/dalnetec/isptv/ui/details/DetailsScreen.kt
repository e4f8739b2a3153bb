/*
 * Renders the details page for a movie or series, either as a TV layout driven by D-pad keys and
 * focus or as a scrollable touch layout. DetailsScreen gets a DetailsViewModel keyed by type and
 * id and calls refreshResume on every DataStore emission. It then hands that same model to the TV
 * body or to MobileDetails. Both layouts read the model's fields on each recomposition and show
 * only a spinner while loading. They turn the rating text, year and duration into a row of stars
 * and a metadata line, using prettyDuration. The play, episode and favorite actions either
 * navigate using the model's currentId or call toggleMyList, styled by DetailButton for focus and
 * by MobileDetailButton for touch.
 */
package com.dalnetec.isptv.ui.details

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.R
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.data.prefs.dataStore
import com.dalnetec.isptv.ui.navigation.Routes

/**
 * Fonts are loaded from bundled resources and are internal, so any file in the module can use
 * them.
 */
internal val LatoBold = FontFamily(Font(R.font.lato_bold))
internal val LatoRegular = FontFamily(Font(R.font.lato_regular))

/**
 * This palette is shared by both layouts and both button styles; NovaDark is the page background
 * and also the icon and text color on focused or primary buttons.
 */
internal val NovaAccent = Color(0xFF7FC5EB)
internal val NovaDark   = Color(0xFF0B0E13)
internal val NovaTextDim = Color(0xFF8A93A5)

/** Limpia la duración: "1:32:24" → "1h 32m" · "92" → "1h 32m". */
internal fun prettyDuration(raw: String): String {
    // The input is trimmed first, so padded text such as " 92 " still parses; blank input yields
    // an empty string, which callers drop from the metadata line.
    val s = raw.trim()
    if (s.isEmpty()) return ""
    val parts = s.split(":")
    // Only exactly three colon-separated parts count as H:M:S; the seconds are ignored and a
    // non-numeric part reads as 0, so "0:45:10" gives "45m" and "2:x:00" gives "2h 0m". A two-part
    // value such as "45:10" falls through, fails toIntOrNull below and is returned unchanged.
    if (parts.size == 3) { // formato H:M:S
        val h = parts[0].toIntOrNull() ?: 0
        val m = parts[1].toIntOrNull() ?: 0
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }
    val minutes = s.toIntOrNull() // minutos sueltos
    return if (minutes != null) {
        // Total minutes are split by 60: 92 gives h=1, m=32, so "1h 32m", and 45 gives "45m". Any
        // text that is not a plain integer, such as "90 min", is returned trimmed but otherwise as
        // is.
        val h = minutes / 60; val m = minutes % 60
        if (h > 0) "${h}h ${m}m" else "${m}m"
    } else s
}

/**
 * The type parameter picks the buttons and the seasons heading, while id and catId go only to the
 * ViewModel. deviceType defaults to TV, so callers must pass MOBILE to get the touch layout.
 */
@Composable
fun DetailsScreen(
    type: String,
    id: String,
    catId: String,
    navController: NavController,
    deviceType: DeviceType = DeviceType.TV
) {
    // The application object must be App, or this cast throws; App supplies the repositories, the
    // session store and the DataStore used below.
    val app = LocalContext.current.applicationContext as App
    // The key gives each type/id pair its own ViewModel in the current store owner. catId is not
    // part of the key, so reopening the same item with another catId reuses the existing model
    // built with the first catId.
    val key = "details-$type-$id"
    // The factory runs only when no ViewModel exists yet under this key; later recompositions and
    // returns get the stored instance.
    val model: DetailsViewModel = viewModel(key = key, factory = viewModelFactory {
        initializer {
            DetailsViewModel(app.contentRepository, app.sessionStore, app.tmdbRepository, type, id, catId)
        }
    })

    // The player saves the position as it closes: re-read it, so "Reanudar" shows on return.
    LaunchedEffect(model) { app.dataStore.data.collect { model.refreshResume() } }

    // The resume effect above is launched before this branch, so it serves the mobile layout as
    // well.
    if (deviceType == DeviceType.MOBILE) {
        MobileDetails(type, model, navController)
        return
    }

    // TV: ← → llaman a next()/prev() del modelo.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NovaDark)
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Returning true marks Right and Left as handled, so they do not also move focus.
                // Other keys return false and keep their default handling, such as Up and Down
                // moving between the buttons.
                when (e.key) {
                    Key.DirectionRight -> { model.next(); true }
                    Key.DirectionLeft -> { model.prev(); true }
                    else -> false
                }
            },
    ) {
        // ── Fondo: backdrop con fallback al póster ───────────────
        if (model.backdrop.isNotBlank()) {
            // The backdrop fills the screen at full opacity, and the poster is only a fallback
            // drawn at half opacity. With neither URL, the plain NovaDark background shows.
            AsyncImage(model = model.backdrop, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (model.poster.isNotBlank()) {
            AsyncImage(model = model.poster, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                alpha = 0.5f)
        }
        // Oscureceo general
        Box(Modifier.fillMaxSize().background(Color(0x9E0B0E13)))
        // Degradado horizontal: izquierda oscuro → derecha transparente
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0.00f to Color(0xF20B0E13),
                    0.55f to Color(0x8C0B0E13),
                    1.00f to Color(0x000B0E13),
                )
            )
        )
        // Degradado vertical: fade-to-dark abajo
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.55f to Color(0x000B0E13),
                    1.00f to Color(0xF20B0E13),
                )
            )
        )

        // Box children stack in order, so the overlays above are already composed and the spinner
        // sits over the dimmed background. return@Box then skips the poster and all text and
        // buttons until loading clears.
        if (model.loading) {
            CircularProgressIndicator(
                Modifier.align(Alignment.Center),
                color = Color(0xFF00A8E1)
            )
            return@Box
        }

        // ── Póster (derecha, dentro del flujo de Box) ────────────
        if (model.poster.isNotBlank()) {
            // Padding comes before size, so the 210×300 poster is inset from the top-right corner.
            // The shadow, clip and border all share the same 8dp corner shape.
            AsyncImage(
                model = model.poster,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(start = 0.dp, top = 95.dp, end = 50.dp, bottom = 0.dp)
                    .size(width = 210.dp, height = 300.dp)
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(8.dp),
                    )
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0x59FFFFFF), RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
        }

        // ── Contenido izquierdo ───────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 60.dp, top = 66.dp, end = 40.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Título (+ temporadas para series)
            val heading = if (type == "series" && model.seasons.isNotEmpty()) {
                // With title "Dark" and three seasons the heading reads "Dark | 3 Temporadas", and
                // one season gives the singular. An empty list, or any type other than "series",
                // shows just the title.
                val n = model.seasons.size
                "${model.title} | $n ${if (n == 1) "Temporada" else "Temporadas"}"
            } else model.title
            // The heading is capped at 440dp and one line, so a longer one ends in an ellipsis.
            Text(
                text = heading,
                color = Color.White,
                fontSize = 26.sp,
                fontFamily = LatoBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(440.dp),
            )
            Spacer(Modifier.height(14.dp))

            // Estrellas + metadatos en una fila
            Row(verticalAlignment = Alignment.CenterVertically) {
                // ratingText is expected in the form "★ 7.4". After that exact prefix is removed,
                // the rest must parse as a float; otherwise the rating counts as 0, no star is lit
                // and the rating is left out of the metadata.
                val ratingFloat = model.ratingText
                    .removePrefix("★ ").toFloatOrNull() ?: 0f
                // For example, 7.4 becomes 3.7, and toInt() lights 3 stars; 9.8 becomes 4.9, which
                // gives only 4 because toInt truncates. Values above 10 clamp to 5 stars and
                // negative values to none.
                val filled = (ratingFloat / 2f).coerceIn(0f, 5f) // 0-10 → 0-5 estrellas
                // Exactly five icons are drawn, and index i is lit while it is below the truncated
                // count.
                repeat(5) { i ->
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = if (i < filled.toInt()) Color(0xFFF6D400) else Color(0x40FFFFFF),
                    )
                    // A spacer follows every star, including the last, so the gap before the
                    // metadata is 3dp plus the 14dp spacer after the loop.
                    Spacer(Modifier.width(3.dp))
                }
                Spacer(Modifier.width(14.dp))
                // Metadatos: rating, año, duración "14h 30m"
                val metaItems = buildList {
                    // The condition matches the stars, so a rating that fails to parse or equals 0
                    // is omitted. Items are joined with "  |  ", giving for example "7.4  |  2019
                    // |  1h 32m".
                    if (ratingFloat > 0f) add(model.ratingText.removePrefix("★ "))
                    if (model.year.isNotBlank()) add(model.year)
                    // prettyDuration returns "" for a blank duration, and takeIf drops it, so a
                    // missing duration adds no extra separator.
                    prettyDuration(model.duration).takeIf { it.isNotBlank() }?.let { add(it) }
                }.joinToString("  |  ")
                // An empty list joins to "", so the Text is skipped rather than drawn blank.
                if (metaItems.isNotBlank()) {
                    Text(
                        text = metaItems,
                        color = NovaTextDim,
                        fontSize = 13.sp,
                        fontFamily = LatoBold,
                    )
                }
            }
            Spacer(Modifier.height(22.dp))

            // Botones
            Column(
                modifier = Modifier.width(220.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                if (type == "movies") {
                    // resumeMs must exceed 60_000 ms, one minute, to show "Reanudar"; exactly
                    // 60_000 or less shows "Ver". The player route uses the model's currentId, not
                    // the id parameter, plus the movie's extension.
                    val resumeLabel = if (model.resumeMs > 60_000L) "Reanudar" else "Ver"
                    DetailButton(
                        vector = Icons.Outlined.PlayCircleOutline,
                        label = resumeLabel,
                    ) { navController.navigate(Routes.player("vod", model.currentId, ext = model.movieExt)) }
                } else {
                    // The button uses the first entry of model.episodes, so with an empty list the
                    // click does nothing. autoplaySeries passes the series' currentId along with
                    // the episode's id and ext.
                    DetailButton(Icons.Outlined.PlayCircleOutline, "Reproducir Todo") {
                        // Arranca en el primer episodio de la lista.
                        model.episodes.firstOrNull()?.let {
                            navController.navigate(Routes.player(
                                "episode", it.id, ext = it.ext,
                                autoplaySeries = model.currentId))
                        }
                    }
                    // The episodes route is built by hand as "episodes/<currentId>" rather than
                    // through Routes.
                    DetailButton(Icons.AutoMirrored.Outlined.FormatListBulleted, "Episodios") {
                        // Selector de episodios
                        navController.navigate("episodes/${model.currentId}")
                    }
                }
                // The icon and the label both read inMyList, so they switch together whenever that
                // value changes.
                DetailButton(
                    vector = if (model.inMyList) Icons.Outlined.RemoveCircleOutline
                             else Icons.Outlined.AddCircleOutline,
                    label = if (model.inMyList) "Quitar de mis favoritas" else "Agregar a mis favoritas",
                ) { model.toggleMyList() }
            }
            Spacer(Modifier.height(11.dp))

            // Género · director · descripción (color unificado)
            if (model.genre.isNotBlank()) {
                Text(
                    text = model.genre,
                    color = NovaTextDim,
                    fontSize = 13.sp,
                    fontFamily = LatoRegular
                )
                Spacer(Modifier.height(5.dp))
            }
            // The director line needs both a non-blank cast string and a non-empty castMembers
            // list. When the list is empty, the same cast string appears further down as "Reparto"
            // instead.
            if (model.cast.isNotBlank() && model.castMembers.isNotEmpty()) {
                Text(
                    text = "Director: ${model.cast}",
                    color = NovaTextDim,
                    fontSize = 13.sp,
                    fontFamily = LatoRegular,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(430.dp),
                )
                Spacer(Modifier.height(5.dp))
            }
            // The plot is cut at four lines of 22sp with an ellipsis, so the rest of it is not
            // shown in this layout.
            if (model.plot.isNotBlank()) {
                Text(
                    text = model.plot,
                    color = Color(0xFFC9D1DE),
                    fontSize = 13.sp,
                    fontFamily = LatoRegular,
                    lineHeight = 22.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(430.dp),
                )
            }
            Spacer(Modifier.height(14.dp))

            // The divider and the spacers around it are drawn even when no genre, director or plot
            // is shown.
            HorizontalDivider(
                modifier = Modifier.width(430.dp),
                color = Color(0x14FFFFFF),
            )
            Spacer(Modifier.height(11.dp))

            // Carrusel de actores
            if (model.castMembers.isNotEmpty()) {
                // This horizontal LazyRow sits inside the vertically scrolling Column, which
                // Compose allows because the two scroll axes differ.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(21.dp),
                ) {
                    // Names serve as item keys, so each name in castMembers must be unique, since
                    // LazyRow throws on duplicate keys.
                    items(model.castMembers, key = { it.name }) { member ->
                        Text(
                            text = member.name,
                            color = NovaTextDim,
                            fontSize = 12.sp,
                            fontFamily = LatoRegular,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            } else if (model.cast.isNotBlank()) {
                // This fallback runs when castMembers is empty and shows the raw cast string in up
                // to two lines; unlike the other texts, it uses the default font family.
                Text(
                    text = "Reparto: ${model.cast}",
                    color = NovaTextDim,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(430.dp),
                )
            }
        }
    }
}

/**
 * A pill button styled by its own focus, for D-pad use; the caller supplies the icon, the label
 * and the click action.
 */
@Composable
private fun DetailButton(
    vector: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // Focus state is local to each button and drives its fill, border, icon and text colors.
    var focused by remember { mutableStateOf(false) }

    // The 17dp radius is half the 34dp height, which gives fully rounded ends. The border is drawn
    // only when unfocused, and a focused button is filled with NovaAccent instead. onFocusChanged
    // sits before clickable so it sees the focus that clickable provides, and the trailing padding
    // lies inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(
                if (focused) NovaAccent else Color.Transparent
            )
            .then(
                if (!focused) Modifier.border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(17.dp))
                else Modifier
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and label turn NovaDark on the accent fill when focused and stay white otherwise.
        Icon(
            vector, contentDescription = null, modifier = Modifier.size(19.dp),
            tint = if (focused) NovaDark else Color.White,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            label,
            color = if (focused) NovaDark else Color.White,
            fontSize = 14.sp,
            fontFamily = LatoBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Vista móvil: hero de ancho completo + póster alzado + textos
 * sobre el fade-to-dark + acciones debajo. Scroll vertical.
 */
@Composable
private fun MobileDetails(
    type: String,
    model: DetailsViewModel,
    navController: NavController,
) {
    // Zoom suave del hero: 1.0 ↔ 1.18 en bucle de 12 s.
    val zoomTransition = rememberInfiniteTransition(label = "detailsZoom")
    // With RepeatMode.Reverse, the scale rises from 1 to 1.18 over 12 s of linear easing, then
    // falls back over the next 12 s. The transition is created before the loading check, so it
    // runs while the spinner shows too.
    val heroScale by zoomTransition.animateFloat(
        initialValue = 1f, targetValue = 1.18f,
        animationSpec = infiniteRepeatable(
            animation = tween(12_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "detailsScale",
    )

    // Loading follows the same rule as on TV: only the spinner is composed, so even the back icon
    // is absent until loading clears.
    Box(Modifier.fillMaxSize().background(NovaDark)) {
        if (model.loading) {
            CircularProgressIndicator(
                Modifier.align(Alignment.Center),
                color = Color(0xFF00A8E1),
            )
            return@Box
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Hero: backdrop con fallback al póster + fade-a-dark abajo ──
            val heroUrl = model.backdrop.ifBlank { model.poster }
            // The hero box has a fixed 16:9 ratio. clipToBounds keeps the image, scaled up to
            // 1.18×, from drawing past the box's edges.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clipToBounds(),
            ) {
                // heroUrl is the backdrop, or the poster when the backdrop is blank; with both
                // blank, only the gradient and the back icon show. Unlike the TV layout, the
                // poster fallback is drawn at full opacity.
                if (heroUrl.isNotBlank()) {
                    // heroScale is read inside the graphicsLayer block, so each animation frame
                    // updates the layer instead of recomposing the image.
                    AsyncImage(
                        model = heroUrl, contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { scaleX = heroScale; scaleY = heroScale },
                        contentScale = ContentScale.Crop,
                    )
                }
                // This gradient is composed after the image, so it lies on top and fades the
                // bottom of the hero into the page background.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0.40f to Color(0x000B0E13),
                            1.00f to NovaDark,
                        )
                    )
                )
                // Volver
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Volver",
                    tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(8.dp)
                        .size(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0x66000000))
                        .clickable { navController.popBackStack() }
                        .padding(8.dp),
                )
            }

            // The horizontal padding applies to everything below the hero, while the hero itself
            // stays full width.
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Póster alzado + título a la derecha (sobre el hero)
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.offset(y = (-40).dp),
                ) {
                    // The enclosing row is shifted up 40dp with offset, which moves only where it
                    // is placed. The poster overlaps the hero's bottom while the content after it
                    // keeps its own position.
                    if (model.poster.isNotBlank()) {
                        AsyncImage(
                            model = model.poster,
                            contentDescription = null,
                            modifier = Modifier
                                .size(width = 100.dp, height = 150.dp)
                                .shadow(12.dp, RoundedCornerShape(10.dp))
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    // A top padding of 52dp against the row's -40dp offset puts the title 12dp
                    // below the hero's bottom edge, beside the poster.
                    Column(
                        Modifier.padding(top = 52.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Titles can wrap to three lines here, unlike the single-line heading on
                        // TV.
                        Text(
                            text = model.title,
                            color = Color.White,
                            fontSize = 19.sp,
                            fontFamily = LatoBold,
                            lineHeight = 23.sp,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // This row is offset by -30dp, which pulls the stars and metadata up under the
                // lifted poster row. The buttons below keep their unshifted position, so extra
                // space appears above them.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.offset(y = (-30).dp),
                ) {
                    // Estrellas (rating 0-10 → 0-5)
                    val ratingFloat = model.ratingText.removePrefix("★ ").toFloatOrNull() ?: 0f
                    // The conversion matches the TV row: 7.4 lights 3 stars, and unparseable text
                    // lights none.
                    val filled = (ratingFloat / 2f).coerceIn(0f, 5f)
                    repeat(5) { i ->
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = if (i < filled.toInt()) Color(0xFFF6D400) else Color(0x40FFFFFF),
                        )
                        Spacer(Modifier.width(2.dp))
                    }
                    Spacer(Modifier.width(10.dp))
                    // Metadatos: rating, año, duración "1h 32m"
                    val metaItems = buildList {
                        // These are the same items as on TV, joined with "  ·  " instead of "  |
                        // ".
                        if (ratingFloat > 0f) add(model.ratingText.removePrefix("★ "))
                        if (model.year.isNotBlank()) add(model.year)
                        prettyDuration(model.duration).takeIf { it.isNotBlank() }?.let { add(it) }
                    }.joinToString("  ·  ")
                    if (metaItems.isNotBlank()) {
                        Text(
                            text = metaItems,
                            color = NovaTextDim,
                            fontSize = 12.sp,
                            fontFamily = LatoBold,
                        )
                    }
                }

                // Acciones apiladas
                if (type == "movies") {
                    // The rule matches the TV layout: more than 60_000 ms saved shows "Reanudar".
                    val resumeLabel = if (model.resumeMs > 60_000L) "Reanudar" else "Ver"
                    MobileDetailButton(Icons.Outlined.PlayCircleOutline, resumeLabel, primary = true) {
                        navController.navigate(Routes.player("vod", model.currentId, ext = model.movieExt))
                    }
                } else {
                    // This behaves like the TV button: it uses the first episode, so an empty
                    // episode list makes the button do nothing.
                    MobileDetailButton(Icons.Outlined.PlayCircleOutline, "Reproducir Todo", primary = true) {
                        model.episodes.firstOrNull()?.let {
                            navController.navigate(Routes.player(
                                "episode", it.id, ext = it.ext,
                                autoplaySeries = model.currentId))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    MobileDetailButton(Icons.AutoMirrored.Outlined.FormatListBulleted, "Episodios", primary = false) {
                        navController.navigate("episodes/${model.currentId}")
                    }
                }
                Spacer(Modifier.height(8.dp))
                // primary = false gives the translucent style; only the play buttons use the
                // primary style.
                MobileDetailButton(
                    vector = if (model.inMyList) Icons.Outlined.RemoveCircleOutline
                             else Icons.Outlined.AddCircleOutline,
                    label = if (model.inMyList) "Quitar de mis favoritas" else "Agregar a mis favoritas",
                    primary = false,
                    onClick = { model.toggleMyList() },
                )

                Spacer(Modifier.height(18.dp))

                // Género · director · sinopsis
                if (model.genre.isNotBlank()) {
                    Text(
                        text = model.genre,
                        color = NovaTextDim,
                        fontSize = 13.sp,
                        fontFamily = LatoRegular,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // Director text again needs a non-empty castMembers list. This layout has no
                // "Reparto" text fallback, so with an empty list the cast string is not shown at
                // all.
                if (model.cast.isNotBlank() && model.castMembers.isNotEmpty()) {
                    Text(
                        text = "Director: ${model.cast}",
                        color = NovaTextDim,
                        fontSize = 13.sp,
                        fontFamily = LatoRegular,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // There is no maxLines here, so the whole plot shows and the page scroll takes
                // care of its length.
                if (model.plot.isNotBlank()) {
                    Text(
                        text = model.plot,
                        color = Color(0xFFC9D1DE),
                        fontSize = 14.sp,
                        fontFamily = LatoRegular,
                        lineHeight = 21.sp,
                    )
                }

                Spacer(Modifier.height(18.dp))

                // Carrusel de actores con título "REPARTO"
                if (model.castMembers.isNotEmpty()) {
                    // The "REPARTO" heading appears only together with the carousel, when
                    // castMembers is non-empty.
                    Text(
                        text = "REPARTO",
                        color = NovaTextDim,
                        fontSize = 11.sp,
                        fontFamily = LatoBold,
                        letterSpacing = 1.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Names are the keys here too, so they must be unique within castMembers.
                        items(model.castMembers, key = { it.name }) { member ->
                            Text(
                                text = member.name,
                                color = NovaTextDim,
                                fontSize = 12.sp,
                                fontFamily = LatoRegular,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // Leaves 28dp of space below the last row at the end of the scroll.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * A full-width touch button for MobileDetails, with no focus styling.
 */
@Composable
private fun MobileDetailButton(
    vector: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // primary alone fixes the look: a NovaAccent fill with NovaDark content, or otherwise a
    // translucent fill with white content. The 23dp radius is half the 46dp height, and the
    // content is centered, unlike the start-aligned TV button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(if (primary) NovaAccent else Color(0x1AFFFFFF))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            vector, contentDescription = null, modifier = Modifier.size(20.dp),
            tint = if (primary) NovaDark else Color.White,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            label,
            color = if (primary) NovaDark else Color.White,
            fontSize = 15.sp,
            fontFamily = LatoBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
