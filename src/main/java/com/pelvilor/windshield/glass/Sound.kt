package com.pelvilor.windshield.glass

/** The sound engine as the glass sees it. */
interface Sound {
    fun open()
    fun close()

    fun levels(): FloatArray

    /** Whether the engine is making sound. */
    fun playing(): Boolean

    fun watch(on: Boolean)

    val beats: Int
}
