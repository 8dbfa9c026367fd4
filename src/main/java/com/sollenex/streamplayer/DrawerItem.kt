/*
 * Pairs a drawer entry's Int id with its Int title value.
 */
package com.sollenex.streamplayer

data class DrawerItem(val id: Int, val titleRes: Int)
