package com.pelvilor.windshield.glass

import org.json.JSONObject

/** The device tilt the page saved, standing in for the sensors until they speak. */
object Tilt {
    /** Degrees 0–90 under `tilt` in the page's "fc.given.v1" record; 0 when absent or unreadable. */
    fun deg(record: String?): Double = try {
        val t = JSONObject(record ?: return 0.0).optDouble("tilt", 0.0)
        if (t.isFinite()) t.coerceIn(0.0, 90.0) else 0.0
    } catch (e: Exception) { 0.0 }

    /** The saved tilt applies while no rotation sensor is listed or no rotation reading came yet. */
    fun applies(listed: Boolean, seen: Boolean) = !listed || !seen
}
