package com.pelvilor.windshield.glass

// degrees → radians
internal const val RAD = Math.PI / 180
