package com.sollenex.streamplayer

/** Seção do catálogo, com ordem, tipo de acesso e bloqueio. */
data class Category(val id: String, val name: String, val order: Int,
                    val access: String = "public", val locked: Boolean = false)
