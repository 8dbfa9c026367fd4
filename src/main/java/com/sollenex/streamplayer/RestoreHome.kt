package com.sollenex.streamplayer

/** Restaura o último HomeData do CatalogCache. null = não há cache ou ele não pôde ser lido. */
internal suspend fun StreamListActivity.restoreHome(): ConfigRepository.HomeData? {
    val json = CatalogCache.load(this) ?: return null
    // A cached payload that fails to parse yields null instead of throwing.
    return runCatching { repo.parseHome(json) }.getOrNull()
}
