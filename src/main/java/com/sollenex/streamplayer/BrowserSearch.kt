package com.sollenex.streamplayer

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

/** Busca num provedor carregando a página num WebView oculto e extraindo os itens via JS. */
class BrowserSearch(private val host: ViewGroup) {

    /**
     * @param warmupMs   espera após a 1ª carga da home antes de navegar para a busca.
     * @param settleMs   espera após a página de busca carregar antes de extrair.
     * @param timeoutMs  tempo máximo; ao esgotar devolve lista vazia.
     */
    suspend fun search(
        p: BrowserProvider,
        query: String,
        warmupMs: Long = 3000,
        settleMs: Long = 2500,
        timeoutMs: Long = 22000
    ): List<SearchResult> = suspendCancellableCoroutine { cont ->
        val main = Handler(Looper.getMainLooper())
        // finish can be reached from the timeout, a JS result or cancellation, so this flag makes
        // teardown and resume happen once.
        var settled = false
        var phase = 0 // 0 = home (aquecimento), 1 = página de busca

        val wv = WebView(host.context)
        var searchUrl = ""
        var origin = ""

        fun finish(list: List<SearchResult>) {
            if (settled) return
            settled = true
            // Drops the pending timeout, navigate and extract callbacks so none of them touches
            // the destroyed WebView.
            main.removeCallbacksAndMessages(null)
            runCatching { wv.stopLoading() }
            host.removeView(wv)
            runCatching { wv.destroy() }
            if (cont.isActive) cont.resume(list)
        }

        wv.addJavascriptInterface(object {
            @JavascriptInterface
            fun onResults(json: String) {
                var results = parse(json, p.name)
                if (p.filterByQuery) {
                    // A blank query gives an empty string, which every title matches, so nothing
                    // is filtered out.
                    val q = query.trim().lowercase()
                    results = results.filter {
                        (it.title + " " + it.description).lowercase().contains(q)
                    }
                }
                // An empty list does not finish, so the timeout is left to return it. The post
                // moves finish onto the main thread, which the WebView calls need.
                if (results.isNotEmpty()) main.post { finish(results) }
            }
        }, "AndroidSearch")

        val runExtract = Runnable {
            wv.evaluateJavascript(buildJs(p), null)
        }
        val navigate = Runnable {
            phase = 1
            wv.loadUrl(searchUrl)
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // onPageFinished can fire several times for one navigation, so each call cancels
                // the pending step and restarts its delay.
                main.removeCallbacks(runExtract)
                main.removeCallbacks(navigate)
                if (phase == 0) {
                    // Aquecimento: depois navega para a página de busca.
                    main.postDelayed(navigate, warmupMs)
                } else {
                    // Espera os itens da busca carregarem antes de extrair.
                    main.postDelayed(runExtract, settleMs)
                }
            }
        }

        host.addView(wv, ViewGroup.LayoutParams(1, 1))
        main.postDelayed({ finish(emptyList()) }, timeoutMs)
        // The cancellation handler may run on any thread, so teardown is posted to the main
        // thread.
        cont.invokeOnCancellation { main.post { finish(emptyList()) } }

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true

        // URL de busca (codifica o termo digitado) e a origem (home) para aquecer a sessão.
        searchUrl = p.url.replace("{q}", Uri.encode(query))
        val su = Uri.parse(searchUrl)
        // Keeps only the scheme and host, dropping path and query, so warmup loads the site root.
        origin = "${su.scheme}://${su.host}/"

        // Carrega a URL raiz primeiro; só depois navega para a URL de busca.
        wv.loadUrl(origin)
    }

    /**
     * Malformed JSON yields an empty list, which onResults treats as no results.
     */
    private fun parse(json: String, source: String): List<SearchResult> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SearchResult(
                title = o.optString("title"),
                image = o.optString("image"),
                description = o.optString("description"),
                url = o.optString("url"),
                source = o.optString("source").ifBlank { source }
            )
        }
    } catch (e: Exception) { emptyList() }

    /**
     * Produces a quoted, escaped string literal, so selectors and names are embedded in the script
     * as data.
     */
    private fun jsQuote(s: String) = JSONObject.quote(s)

    private fun buildJs(p: BrowserProvider): String {
        // Blank attributes fall back to href for links and src for images.
        val ua = p.urlAttr.ifBlank { "href" }
        val ia = p.imageAttr.ifBlank { "src" }
        return """
        (function(){
          function abs(v){try{return v?new URL(v,location.href).href:'';}catch(e){return v||'';}}
          function f(it,sel,attr){var n=sel?it.querySelector(sel):it;if(!n)return '';return attr?(n.getAttribute(attr)||''):(n.textContent||'').trim();}
          try{
            var out=[];
            document.querySelectorAll(${jsQuote(p.itemSelector)}).forEach(function(it){
              var t=f(it,${jsQuote(p.titleSel)},${jsQuote(p.titleAttr)}), u=f(it,${jsQuote(p.urlSel)},${jsQuote(ua)});
              if(!t&&!u)return;
              out.push({title:t,url:abs(u),image:abs(f(it,${jsQuote(p.imageSel)},${jsQuote(ia)})),description:f(it,${jsQuote(p.descSel)},${jsQuote(p.descAttr)}),source:${jsQuote(p.name)}});
            });
            AndroidSearch.onResults(JSON.stringify(out));
          }catch(e){AndroidSearch.onResults('[]');}
        })();
        """.trimIndent()
    }
}
