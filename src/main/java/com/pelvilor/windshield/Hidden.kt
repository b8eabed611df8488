package com.pelvilor.windshield

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.Takeoff
import java.util.function.Consumer

/**
 * The takeoff run: the page loaded in a WebView that is never shown, where [Web.hidden] taps
 * takeoff and reports through `FCWH.done`. It answers once, on the main thread: the first result
 * ends the run, and none within [Takeoff.WAIT_MS] counts as a failure.
 */
object Hidden {
    @JvmStatic fun fly(c: Context, done: Consumer<Boolean>) {
        val main = Handler(Looper.getMainLooper())
        val web = Web.make(c, false, Web.hidden(false, Records.keys()[0]))
        var over = false
        lateinit var late: Runnable
        // Only the first result counts; a later one, or the timeout after it, does nothing.
        fun end(result: String?) {
            if (over) return
            over = true
            main.removeCallbacks(late)
            web.destroy()
            done.accept(result != null && result != "none")
        }
        late = Runnable { end(null) }
        // JavascriptInterface calls arrive off the main thread, so the result is posted there.
        web.addJavascriptInterface(object {
            @JavascriptInterface fun done(result: String?) { main.post { end(result) } }
        }, "FCWH")
        Web.open(web)
        main.postDelayed(late, Takeoff.WAIT_MS)
    }
}
