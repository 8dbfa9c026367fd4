/*
 * Holds an ordered list of drawer items under one Int title value.
 */
package com.sollenex.streamplayer

data class DrawerGroup(val titleRes: Int, val items: List<DrawerItem>)
