/*
 * Reads the stored JSON records from SharedPreferences, sets up a throwaway Scene from them and
 * draws one frame into a circular bitmap. still fixes the order: load fonts, read the main record,
 * mark the scene calm, place it by location and chart, hand it records and a seed, tilt and settle
 * the glass, add any readings, then draw. Picture's ground colour and satin flag are shared
 * globals; they are swapped for the draw and restored afterwards. The small readers treat missing
 * or unparsable JSON as absent rather than throwing.
 */
package com.pelvilor.windshield.glass

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Typeface
import android.util.Log

import java.security.SecureRandom

import org.json.JSONObject

// Builds a still sky from the stored records.
object Held {
    // Set from outside; still() hands it to the scene when present.
    @JvmField @Volatile var readings: Readings? = null

    /**
     * Missing or unparsable text under the first key from Records.keys() yields an empty object,
     * so callers never see an exception.
     */
    fun record(prefs: SharedPreferences): JSONObject = try { prefs.getString(Records.keys()[0], null)?.let(::JSONObject) ?: JSONObject() } catch (e: Exception) { JSONObject() }

    /**
     * Gives the takeoff time only while the session has a non-null takeoff and no landing yet.
     */
    fun aloft(S: JSONObject): Long? = S.optJSONObject("session")?.let {
        if (it.has("takeoff") && !it.isNull("takeoff") && (!it.has("landing") || it.isNull("landing"))) it.getLong("takeoff") else null
    }

    /**
     * Needs both lat and lon; the name defaults to empty.
     */
    fun loc(S: JSONObject): Loc? = S.optJSONObject("loc")?.let {
        if (it.has("lat") && it.has("lon")) Loc(it.optString("name", ""), it.getDouble("lat"), it.getDouble("lon")) else null
    }

    fun place(scene: Scene, S: JSONObject, now: Long) {
        val s = loc(S)
        scene.place(s?.lat, s?.lon, now)
        // The first chart argument is true only when birth.date is a non-empty string.
        scene.chart(S.optJSONObject("birth")?.optString("date", "")?.isNotEmpty() == true, S.optString("zodiac", ""), S.optString("wheel", ""), S.optString("houses", ""))
    }

    fun blue(S: JSONObject): Boolean = if (S.has("blue")) S.optBoolean("blue", false) else false

    // Hands the scene its stored records, a seed and the zone of the stored location.
    fun you(c: Context, prefs: SharedPreferences, scene: Scene, takeoff: Long?, now: Long): Boolean {
        // Reads any record by key, giving null for missing or bad JSON.
        val rec = fun(k: String): JSONObject? = try { prefs.getString(k, null)?.let(::JSONObject) } catch (e: Exception) { null }
        // A finite numeric seed is cut to its low 32 bits; otherwise the phone's own seed is used.
        val seed = (rec("fc-preflight-you-v1")?.opt("seed") as? Number)?.toDouble()
            ?.takeIf { it.isFinite() }?.toLong()?.and(0xFFFFFFFFL) ?: ownSeed(c)
        // tz is null on failure and empty when the location has no tz field.
        val tz = try { record(prefs).optJSONObject("loc")?.optString("tz", "") } catch (e: Exception) { null }
        return scene.records(rec, seed, takeoff, tz, now)
    }

    // A random seed of this phone's own, used when the preflight record has none.
    private fun ownSeed(c: Context): Long {
        val p = c.applicationContext.getSharedPreferences("fcw-glass", Context.MODE_PRIVATE)
        // Created once and persisted, so later calls return the same value, which lies in the
        // unsigned 32-bit range.
        if (!p.contains("you-seed"))
            p.edit().putLong("you-seed", SecureRandom().nextInt().toLong() and 0xFFFFFFFFL).apply()
        return p.getLong("you-seed", 0)
    }

    // Loads the bundled fonts while the monospace default is still in place.
    fun fonts(c: Context) {
        // Once any font has replaced the monospace default, this returns at once. If the first
        // load fails, mono stays the default and the next call tries all three again.
        if (Picture.mono != Typeface.MONOSPACE) return
        // Each font loads separately, so one failure only logs and keeps the previous typeface.
        try {
            Picture.mono = Typeface.createFromAsset(c.assets, "fonts/dm-mono-400.ttf")
        } catch (e: RuntimeException) {
            Log.w("Windshield", "still: no DM Mono", e)
        }
        try {
            Picture.cond = Typeface.createFromAsset(c.assets, "fonts/sofia-250.ttf")
        } catch (e: RuntimeException) {
            Log.w("Windshield", "still: no Sofia", e)
        }
        try {
            Picture.cond300 = Typeface.createFromAsset(c.assets, "fonts/sofia-300.ttf")
        } catch (e: RuntimeException) {
            Log.w("Windshield", "still: no Sofia at 300", e)
        }
    }

    // One still frame of the scene, clipped to a circle of the given side.
    fun still(c: Context, side: Int, dens: Float, now: Long): Bitmap {
        fonts(c)
        val prefs = Records.prefs(c)
        val S = record(prefs)
        val scene = Scene(null, null)
        scene.glass.calm = true
        scene.cal.calm = true
        scene.instruments.calm = true
        scene.instruments.whole = true
        val dm = c.resources.displayMetrics
        // Density over the shorter screen side, scaled by 1000: a density of 2.75 on a 1080-pixel
        // side gives about 2.55.
        scene.instruments.held = 1000.0 * dm.density / Math.max(1, Math.min(dm.widthPixels, dm.heightPixels))
        place(scene, S, now)
        you(c, prefs, scene, null, now)
        scene.glass.tilt(Tilt.deg(prefs.getString("fc.given.v1", null)))
        scene.glass.settle()
        readings?.let { scene.readings(it, now) }
        // Saves the shared ground colour and satin flag so that the finally block can restore them
        // even if drawing throws.
        val g = Picture.GROUND; val sv = Picture.satin
        val blue = blue(S)
        Picture.GROUND = if (blue) Picture.BLUE else Picture.NIGHT
        Picture.satin = blue
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        // Circle of radius side/2 centred in the bitmap; pixels outside it keep the new bitmap's
        // transparent fill.
        val r = Path().apply { addCircle(side / 2f, side / 2f, side / 2f, Path.Direction.CW) }
        cv.clipPath(r)
        try {
            Picture.draw(cv, side, side, Picture.Frame(now, dens, null, scene))
        } finally {
            Picture.GROUND = g; Picture.satin = sv
        }
        return bmp
    }
}
