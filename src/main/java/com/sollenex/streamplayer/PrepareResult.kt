/*
 * Holds a prepare outcome: status text, optional url and error, size defaulting to 0.
 */
package com.sollenex.streamplayer

data class PrepareResult(val status: String, val url: String? = null, val size: Long = 0, val error: String? = null)
