/*
 * MediaOut implements PageSongs.Out. start wraps the given bytes as a MediaDataSource, prepares
 * synchronously, requests focus, plays and returns the duration in milliseconds. stop releases the
 * single player and abandons focus, so calling start after stop would hit a released player.
 */
package com.pelvilor.windshield.glass

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaDataSource
import android.media.MediaPlayer
import java.io.IOException

// Plays an in-memory audio file through MediaPlayer, holding audio focus while it runs.
class MediaOut(private val context: Context) : PageSongs.Out {

    private val player = MediaPlayer()
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    private val audioManager = context.getSystemService(AudioManager::class.java)

    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attrs)
        .build()

    @Throws(IOException::class)
    override fun start(file: ByteArray): Long {
        player.setAudioAttributes(attrs)
        player.setDataSource(object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                // Returning -1 tells MediaPlayer the end of the data was reached.
                if (position >= file.size) return -1
                // The count is clamped to the bytes left, for example size 10, position 8, request
                // 4 gives 2.
                val count = minOf(size.toLong(), file.size - position).toInt()
                System.arraycopy(file, position.toInt(), buffer, offset, count)
                return count
            }

            override fun getSize(): Long = file.size.toLong()

            override fun close() {}
        })
        player.prepare()
        // A null AudioManager simply skips the focus request.
        audioManager?.requestAudioFocus(focus)
        player.start()
        return player.duration.toLong()
    }

    override fun volume(v: Float) {
        player.setVolume(v, v)
    }

    override fun stop() {
        try {
            // The exception is swallowed so that release and abandoning focus still run if the
            // player is in a state where stop throws.
            if (player.isPlaying) player.stop()
        } catch (_: IllegalStateException) {
        }
        player.release()
        audioManager?.abandonAudioFocusRequest(focus)
    }
}
