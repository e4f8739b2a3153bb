/*
 * Holds current and next programme guide data; defaults give an empty, unloaded entry.
 */
package com.dalnetec.isptv.data.home

data class EpgInfo(
    val title: String = "",
    val desc: String = "",
    val start: Long = 0L,
    val stop: Long = 0L,
    val next: String = "",
    val nextStart: Long = 0L,
    val loaded: Boolean = false,
)
