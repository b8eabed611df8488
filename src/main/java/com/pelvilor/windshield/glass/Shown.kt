package com.pelvilor.windshield.glass

import android.graphics.Canvas
import android.graphics.Paint

/** A picture the scene can paint on the glass besides the sky. */
interface Shown { fun paint(c: Canvas, w: Int, h: Int, flip: Boolean, p: Paint): Boolean }
