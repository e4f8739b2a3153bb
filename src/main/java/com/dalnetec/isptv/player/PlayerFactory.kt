package com.dalnetec.isptv.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** ExoPlayer y su vista, iguales para la vista previa, el reproductor en vivo y el VOD. */
object PlayerFactory {
    fun create(context: Context): ExoPlayer =
        ExoPlayer.Builder(context)
            // Decoders por software si el hardware no tiene el códec.
            .setRenderersFactory(DefaultRenderersFactory(context).setEnableDecoderFallback(true))
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(3_000, 30_000, 1_500, 3_000).build())
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            .build()

    fun createPlayerView(context: Context): PlayerView = PlayerView(context)
}
