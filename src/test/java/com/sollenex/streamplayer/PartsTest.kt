/*
 * Checks the ad blocker's host matching, the cosmetic filter selector list and NativeExtract's
 * page resolving. Each filter object loads its bundled asset with init, then merges the server's
 * list through refreshFromServer, which finishes asynchronously and is awaited with waitUntil. The
 * extract test serves fixed HTML from a local HttpServer and stops it in finally, so a failing
 * assertion does not leave it running.
 */
package com.sollenex.streamplayer

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PartsTest : AppTestBase() {

    @Test
    fun adBlockerJoinsAssetAndServerListsAndChecksParents() {
        AdBlocker.init(ctx)
        AdBlocker.refreshFromServer(ctx, BASE_URL)
        // A host is blocked when it or a parent domain is listed, regardless of case; a listed
        // subdomain does not block its parent, and a line starting with # is not taken as a host.
        waitUntil("server list") { AdBlocker.isBlocked("cdn.tracker.example.net") }
        assertTrue(AdBlocker.isBlocked("Stats.DoubleClick.net"))
        assertTrue(AdBlocker.isBlocked("adserver.example.org"))
        assertFalse(AdBlocker.isBlocked("example.net"))
        assertFalse(AdBlocker.isBlocked("# serveur"))
    }

    @Test
    fun cosmeticFiltersPutAssetSelectorsFirstWithoutRepeats() {
        CosmeticFilters.init(ctx)
        CosmeticFilters.refreshFromServer(ctx, BASE_URL)
        waitUntil("server selectors") { ".cookie-wall" in CosmeticFilters.selectorsJson() }
        // The expected JSON lists the asset selectors first, then the one added by the server,
        // each once.
        assertEquals("""["div.ad-banner",".sponsored","iframe.popup-ad",".cookie-wall"]""", CosmeticFilters.selectorsJson())
    }

    /** Pages on this machine, reached through host names that .ci/run maps to 127.0.0.1. */
    @Test
    fun nativeExtractReadsPackedAndPlainPagesSkippingTheDecoy() {
        val pages = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val port = pages.address.port
        val origin = "http://filemoon.streamplayer.test:$port"
        val body = mapOf(
            "/e/packed" to "<script>eval(function(p,a,c,k,e,d){}('0://1:2/3/4.5',10,6,'http|filemoon.streamplayer.test|$port|hls|master|m3u8'.split('|'),0,{}))</script>",
            "/e/plain" to "<script>var s = test(r) ? r : \"$origin/troll/master.m3u8\"; jw.setup({file: \"$origin/v/clip.mp4\"});</script>",
        )
        // A path missing from the map gets a 404 with an empty body.
        pages.createContext("/") { ex ->
            val b = (body[ex.requestURI.path] ?: "").toByteArray()
            ex.sendResponseHeaders(if (b.isEmpty()) 404 else 200, b.size.toLong().coerceAtLeast(1)); ex.responseBody.use { it.write(b) }
        }
        pages.start()
        try {
            // The packed page resolves to an HLS playlist, and the Referer is the https origin of
            // the page's host, without its port.
            val packed = runBlocking { NativeExtract.resolve("$origin/e/packed") }!!
            assertEquals("$origin/hls/master.m3u8", packed.url)
            assertTrue(packed.isHls)
            assertEquals("https://filemoon.streamplayer.test/", packed.headers["Referer"])
            // On the plain page the URL inside the conditional expression is passed over and the
            // file given to the player setup is taken, which is not HLS.
            val plain = runBlocking { NativeExtract.resolve("$origin/e/plain") }!!
            assertEquals("$origin/v/clip.mp4", plain.url)
            assertFalse(plain.isHls)
            // The same page under another host name resolves to null.
            assertEquals(null, runBlocking { NativeExtract.resolve("http://other.streamplayer.test:$port/e/plain") })
        } finally {
            pages.stop(0)
        }
    }
}
