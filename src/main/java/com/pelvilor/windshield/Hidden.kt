package com.pelvilor.windshield

import android.content.Context
import java.util.function.Consumer

// SKELETON: to be filled (issue 9).
object Hidden {
    @JvmStatic fun fly(c: Context, done: Consumer<Boolean>) { done.accept(false) }
}
