/* Stand-in for libVLC's Media (see LibVLC.kt): the URI and the options set on it. */
package org.videolan.libvlc

import android.net.Uri

class Media(val libVLC: LibVLC, val uri: Uri) {
    val options = mutableListOf<String>()

    fun addOption(option: String) { options += option }

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    fun release() {}
}
