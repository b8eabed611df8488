package com.pelvilor.windshield.glass

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.webkit.JavascriptInterface
import com.pelvilor.windshield.WindshieldWallpaper
import org.json.JSONArray

/**
 * What the page left behind in its localStorage, mirrored into shared
 * preferences so it survives without the webview.
 */
internal object Records {
    const val PREFS = "fcw-records"
    /** Wall-clock ms of the last write, or of the last removal. Metadata, not a record. */
    const val AT = "~at"

    /** Longest value kept; a longer put is dropped rather than written. */
    const val MAX = 262144

    /**
     * Only these keys are mirrored; Bridge and the page script both take their list from here.
     */
    @JvmStatic fun keys(): List<String> = listOf(
        "fc-preflight-v1", "fc-preflight-you-v1", "fc.given.v1", "fc-runes-v1",
        "fc-pavement-v1",
        "fc-feast-v1",
        "fc-walk-v1",
        // the page's bridge narrows this one's saved shape to its `fig` array
        "fc.icons.v1",
    )

    /**
     * Script that sends the page's [keys] from localStorage to `window.FCWN`,
     * once on load and again on every change.
     */
    @JvmStatic fun bridge(): String {
        // The key list is embedded as a JSON array literal, so the script sends exactly the keys
        // put accepts.
        val s = JSONArray(keys()).toString()
        // Runs once per window, guarded by __fcwn, and only on origin.example with FCWN present.
        // It wraps setItem, removeItem and clear so every localStorage change to a listed key is
        // sent. It also listens for storage events from other windows, where a null key means a
        // clear, so all keys are resent. A missing value goes as '', which put treats as removal.
        return "(function(){if(window.__fcwn||!window.FCWN||location.hostname!=='origin.example')return;window.__fcwn=1;var K=" +
            s +
            ",T={'fc.icons.v1':function(o){return{fig:(o&&o.fig)||[]};}};var send=function(k){if(K.indexOf(k)<0)return;var v=null;try{v=localStorage.getItem(k);if(v!=null&&T[k])v=JSON.stringify(T[k](JSON.parse(v)));}catch(e){}try{FCWN.put(k,v==null?'':v);}catch(e){}};K.forEach(send);var P=Storage.prototype,si=P.setItem,ri=P.removeItem,cl=P.clear;P.setItem=function(k,v){si.call(this,k,v);if(this===localStorage)send(String(k));};P.removeItem=function(k){ri.call(this,k);if(this===localStorage)send(String(k));};P.clear=function(){cl.call(this);if(this===localStorage)K.forEach(send);};window.addEventListener('storage',function(e){if(e.key==null)K.forEach(send);else send(e.key);});})();"
    }

    /** Time of the last write or removal, or 0 if there was none. */
    @JvmStatic fun at(c: Context): Long =
        prefs(c).getLong(AT, 0L)

    /** How many of [keys] are stored. */
    @JvmStatic fun count(c: Context): Int =
        keys().count { prefs(c).contains(it) }

    /**
     * Uses the application context, so every caller reads the same file whatever context it
     * passes.
     */
    @JvmStatic fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * `window.FCWN`: the page's side of the records. Anything not in [known]
     * is nothing this frame keeps.
     */
    internal class Bridge(private val c: Context) {
        private val p: SharedPreferences = prefs(c)
        private val known: Set<String> = keys().toSet()

        /** Which face is on: "app" or "web". */
        @JavascriptInterface fun view() = if (Switch.on(c)) "app" else "web"

        /** Switches the face and opens the live wallpaper preview. */
        @JavascriptInterface fun setView(v: String?) {
            // Only an Activity can open the preview; any other context does nothing, not even the
            // switch.
            val a = c as? Activity ?: return
            Switch.set(a, v == "app")
            // JavaScript interface calls arrive off the main thread, so the intent is started on
            // the UI thread.
            a.runOnUiThread {
                val i = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(a, WindshieldWallpaper::class.java))
                try { a.startActivity(i) }
                catch (e: RuntimeException) {
                    // No preview to open: log it rather than crash.
                    Log.w("Windshield", "no wallpaper preview", e)
                }
            }
        }

        /** The flight strip, from [Flight]. */
        @JavascriptInterface fun flight() = Flight.read(c)

        // A value longer than MAX is ignored, leaving the old stored value in place.
        @JavascriptInterface fun put(k: String?, v: String?) {
            // Unlisted keys are dropped, so the page can store nothing else here.
            if (k == null || k !in known) return
            val now = System.currentTimeMillis()
            // Null or empty means removal; AT is only rewritten when something was actually
            // removed.
            if (v.isNullOrEmpty()) {
                if (p.contains(k)) p.edit().remove(k).putLong(AT, now).apply()
            } else if (v.length <= MAX) {
                // Only a change dates the records; so does a removal.
                if (p.getString(k, null) != v) p.edit().putString(k, v).putLong(AT, now).apply()
            }
        }
    }
}
