package com.sollenex.streamplayer

import java.io.Serializable

/** One labelled detail of an item (e.g. "Durée" → "1 h 20"). */
data class MetaItem(val label: String, val value: String) : Serializable
