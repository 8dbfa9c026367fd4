package com.sollenex.streamplayer

/** A file staged for upload. */
data class Upload(val name: String, val mime: String, val bytes: ByteArray)
