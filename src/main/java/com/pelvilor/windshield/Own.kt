package com.pelvilor.windshield

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.pelvilor.windshield.glass.Jets
import com.pelvilor.windshield.glass.PageSongs
import java.io.ByteArrayInputStream
import java.util.function.BooleanSupplier

/**
 * The app's own copies of the page's two songs: the native glass plays them, and on the page path
 * the page's own requests for them are answered from memory.
 */
object Own {
    /** The songs made last, on either path; [intercept] answers from its clips. */
    @Volatile internal var songs: PageSongs? = null

    @JvmStatic fun player(c: Context, inView: BooleanSupplier): Jets.Player = PageSongs.make(c, inView).also { songs = it }

    /** The page path's songs, both clips fetched ahead so the page's requests for them find them held. */
    @JvmStatic fun attach(web: WebView, c: Context, inView: BooleanSupplier) {
        songs = PageSongs.make(c, inView).apply { fetch("a"); fetch("b") }
    }

    /** A held clip for a request of one of [PageSongs.TUNE]'s files; null loads normally. Runs off the UI thread. */
    @JvmStatic fun intercept(url: String): WebResourceResponse? {
        val u = Uri.parse(url)
        val at = u.encodedPath + (u.encodedQuery?.let { "?$it" } ?: "")
        val which = PageSongs.TUNE.entries.firstOrNull { it.value == at }?.key ?: return null
        val b = songs?.clip(which) ?: return null
        return WebResourceResponse("audio/mpeg", null, ByteArrayInputStream(b))
    }
}
