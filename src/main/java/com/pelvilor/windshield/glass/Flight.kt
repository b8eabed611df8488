package com.pelvilor.windshield.glass

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The flight strip: for the open flight, keyed by its takeoff time, when the glass was first and
 * last seen and the songs it played, kept in [Takeoff.prefs] for the page to read.
 */
object Flight {
    private const val KEY = "flight-strip"

    /** Song [which] (1 = "a", 2 = "b") started at [start]. */
    fun played(c: Context, flight: Long, which: Int, start: Long) {
        val s = strip(c, flight)
        s.getJSONArray("songs").put(JSONObject().put("song", if (which == 2) "b" else "a").put("start", start))
        save(c, s)
    }

    /** The song playing ended at [at]; nothing when none of [flight]'s is open. */
    fun ended(c: Context, flight: Long, at: Long) {
        val s = strip(c, flight)
        val songs = s.getJSONArray("songs")
        val last = songs.optJSONObject(songs.length() - 1) ?: return
        if (last.has("end")) return
        last.put("end", at)
        save(c, s)
    }

    /** Stamps the glass as seen at [now], at most once per [Takeoff.SEEN_MS]. */
    fun seen(c: Context, flight: Long, now: Long) {
        val s = strip(c, flight)
        if (s.has("last") && now - s.getLong("last") < Takeoff.SEEN_MS) return
        if (!s.has("first")) s.put("first", now)
        s.put("last", now)
        save(c, s)
    }

    /** The strip as JSON text: flight, first, last, songs [{song, start, end}]; `{}` when none. */
    fun read(c: Context): String = Takeoff.prefs(c).getString(KEY, null) ?: "{}"

    // The stored strip when it is [flight]'s; a new flight starts a new one.
    private fun strip(c: Context, flight: Long): JSONObject {
        val o = try { JSONObject(read(c)) } catch (e: Exception) { JSONObject() }
        return if (o.has("songs") && o.optLong("flight") == flight) o
        else JSONObject().put("flight", flight).put("songs", JSONArray())
    }

    private fun save(c: Context, s: JSONObject) =
        Takeoff.prefs(c).edit().putString(KEY, s.toString()).apply()
}
