package com.pelvilor.windshield

import android.content.Context
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.pelvilor.windshield.glass.Jets
import com.pelvilor.windshield.glass.PageSongs
import java.util.function.BooleanSupplier

// SKELETON: to be filled (issue 9).
object Own {
    @JvmStatic fun player(c: Context, inView: BooleanSupplier): Jets.Player = PageSongs.make(c, inView)
    @JvmStatic fun attach(web: WebView, c: Context, inView: BooleanSupplier) {}
    @JvmStatic fun intercept(url: String): WebResourceResponse? = null
}
