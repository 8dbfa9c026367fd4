package com.sollenex.streamplayer

/** Configurazione di un provider da cui estrarre elementi tramite selettori. */
data class BrowserProvider(
    val id: String,
    val name: String,
    val url: String,
    val itemSelector: String,
    val titleSel: String,
    val titleAttr: String,
    val imageSel: String,
    val imageAttr: String,
    val descSel: String,
    val descAttr: String,
    val urlSel: String,
    val urlAttr: String,
    val filterByQuery: Boolean = false,
    val language: String = "",   // Lingua del provider
)
