package com.sollenex.streamplayer

import android.view.View
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Corpo do loop de atualização: busca o catálogo, renderiza e por fim a contagem de conectados,
 * esperando até 15s (ou um sinal em wakeUp) entre as passadas. CancellationException é relançada;
 * as demais falhas da busca contam como catálogo ausente.
 */
internal suspend fun StreamListActivity.runStreamLoop() {
    // Limpa sinais acumulados ANTES da 1ª passada.
    while (wakeUp.tryReceive().isSuccess) { /* drena */ }
    while (true) {
        // Só a 1ª carga (ainda sem catálogo) mostra o spinner.
        if (!loadedOnce) binding.progressBar.visibility = View.VISIBLE
        // Any other exception counts as a missing catalog, so one failed fetch never ends the
        // loop.
        val data = try {
            repo.fetchStreams(false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        binding.progressBar.visibility = View.GONE
        if (data != null) {
            render(data)
            loadedOnce = true
            firstLoadFailed = false
        } else if (!loadedOnce) {
            firstLoadFailed = true
            showFiltered()
        }
        // The banner follows only the catalog fetch, not the viewer count below.
        updateConnectionBanner(data != null)
        // Contagem de conectados: um fetch nulo aqui NÃO mexe na visibilidade (o número já
        // mostrado continua na tela).
        repo.fetchConnected()?.let {
            binding.viewerCount.text = getString(R.string.viewers_count, it)
            binding.viewerCount.visibility = View.VISIBLE
        }
        // Espera até 15s ou até um sinal em wakeUp.
        withTimeoutOrNull(StreamListActivity.REFRESH_MS) { wakeUp.receive() }
    }
}
