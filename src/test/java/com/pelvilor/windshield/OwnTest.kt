/*
 * Checks that the wallpaper page's WebView answers a held song from memory. A PageSongs is built
 * with a synchronous executor and a fetcher that returns bytes only for "a". It is installed as
 * Own.songs before the page is made, and the page's WebViewClient is then asked for several URLs.
 * Only the held song's exact URL gets an audio/mpeg response with the clip's bytes. Every other
 * URL gets null, which leaves the WebView to load it normally.
 */
package com.pelvilor.windshield

import android.net.Uri
import android.webkit.WebResourceRequest
import com.pelvilor.windshield.glass.PageSongs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class OwnTest {
    /**
     * Builds the smallest WebResourceRequest that works here: a GET for a subframe, with no
     * redirect, no gesture and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun theWallpaperPageGetsHeldSongsFromMemory() {
        // The bytes carry no meaning of their own; the test only checks that they come back
        // unchanged.
        val clip = byteArrayOf(73, 68, 51, 4)
        // The songs with only "a" to be had; "b" fails to come.
        Own.songs = PageSongs({ url -> if (url.endsWith(PageSongs.TUNE["a"]!!)) clip else null },
            Executor { it.run() }, { it.run() }, { _, _ -> }, { true }, { error("nothing plays here") })
            .apply { fetch("a"); fetch("b") }
        val web = Web.make(RuntimeEnvironment.getApplication(), true)
        // Robolectric's shadow hands over the client the page was given, so interception can be
        // driven without loading anything.
        val client = shadowOf(web).webViewClient
        fun ask(url: String) = client.shouldInterceptRequest(web, request(url))

        // The URL held for "a" is answered straight from memory, with an MP3 mime type.
        val r = ask("https://origin.example/preflight/song.mp3?v=1")!!
        assertEquals("audio/mpeg", r.mimeType)
        assertArrayEquals(clip, r.data.readBytes())
        assertNull(ask("https://origin.example/preflight/after.mp3?v=1")) // not held
        // A different v, or no query at all, is refused as well, so the query counts as part of
        // the match along with the path.
        assertNull(ask("https://origin.example/preflight/song.mp3?v=2"))
        assertNull(ask("https://origin.example/preflight/song.mp3"))
        assertNull(ask("https://origin.example/preflight/"))
    }
}
