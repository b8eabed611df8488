package com.pelvilor.windshield

import android.content.Context
import com.pelvilor.windshield.glass.NativeGlass
import com.pelvilor.windshield.glass.Records
import com.pelvilor.windshield.glass.You
import org.json.JSONObject

/**
 * The phone's own rune seed carried into the page, so the page draws the same "you" as the glass:
 * while the page's record has no seed, one finished load writes this phone's seed there and reloads.
 */
object Runes {
    /** The script was handed out; at most once per app run. */
    private var given = false

    /** The pending script, or null when the mirrored record has a seed or the phone has none of its own. */
    @JvmStatic fun merge(c: Context): String? {
        if (given) return null
        // A seed is a number, as Held reads it; a missing or unparsable record has none.
        val rec = try { Records.prefs(c).getString(You.SEED, null)?.let(::JSONObject) } catch (e: Exception) { null }
        if (rec?.opt("seed") is Number) return null
        val own = c.applicationContext.getSharedPreferences(NativeGlass.OWN_PREFS, Context.MODE_PRIVATE)
        if (!own.contains(NativeGlass.OWN_SEED)) return null
        given = true
        // Keeps the record's other fields and a seed the page already has; the reload lets the
        // next load run its boot or after script.
        return "(function(){if(window.__fcwYou)return;window.__fcwYou=1;var K=" + JSONObject.quote(You.SEED) + ",o=null;" +
            "try{o=JSON.parse(localStorage.getItem(K));}catch(e){}if(!o||typeof o!=='object')o={};" +
            "if(typeof o.seed!=='number'){o.seed=" + own.getLong(NativeGlass.OWN_SEED, 0) + ";" +
            "localStorage.setItem(K,JSON.stringify(o));}location.reload();})();"
    }
}
