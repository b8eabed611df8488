/*
 * Holds a named point by latitude and longitude in degrees.
 */
package com.pelvilor.windshield.glass

data class Loc(val name: String, val lat: Double, val lon: Double)
