/*
 * Stand-in for libVLC (org.videolan.libvlc), the native media engine, which cannot load on this
 * host. Only the members the app calls. It decodes nothing: a MediaPlayer opens its media's URL and
 * reports the events the app listens for (Playing, or EncounteredError when the URL does not
 * answer), and the stream output option ":sout=#std{access=http,...,dst=host:port/path}" is
 * honoured by serving the source's bytes over HTTP on that local port (what VlcRelay uses).
 */
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, val options: ArrayList<String>)
