package com.pelvilor.windshield.glass

import android.graphics.Path

/**
 * One pass: a path to fill, an ink to fill it with. Kept as data (not drawn as it
 * goes) so it can be replayed. [clip] is another path to clip to; [out] requires
 * outside it.
 */
class Op(@JvmField val path: Path, @JvmField val ink: Ink, @JvmField val clip: Path? = null,
                  @JvmField val out: Boolean = false, @JvmField val bo: Float = 0.3f,
                  @JvmField val r: Float = 0f)
