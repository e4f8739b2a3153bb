/* Stand-in for libVLC's video surface (see LibVLC.kt): an empty frame. */
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)
