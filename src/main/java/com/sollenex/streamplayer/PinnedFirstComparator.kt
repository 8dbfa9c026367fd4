package com.sollenex.streamplayer

/**
 * Coloca as categorias fixadas antes das demais; numa ordenação estável, a ordem original se
 * mantém dentro de cada grupo.
 */
internal class PinnedFirstComparator(private val pinned: Set<String>) : Comparator<Category> {
    /**
     * Pinned ids map to 0 and others to 1, so pinned sort first; two of the same group compare
     * equal.
     */
    override fun compare(a: Category, b: Category): Int =
        compareValues(if (a.id in pinned) 0 else 1, if (b.id in pinned) 0 else 1)
}
