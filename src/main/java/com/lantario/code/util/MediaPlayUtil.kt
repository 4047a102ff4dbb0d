/*
 * Keeps at most one MediaPlayer: starting an asset first stops and releases the current one.
 */
package com.lantario.code.util

import android.app.Activity
import android.media.MediaPlayer

/**
 * Plays one asset at a time.
 */
class MediaPlayUtil(private val act: Activity) {

    private var mediaPlayer: MediaPlayer? = null

    fun startPlayAsset(path: String, loop: Boolean) {
        stopPlay()
        act.assets.openFd(path).use { afd ->
            mediaPlayer = MediaPlayer().apply {
                setDataSource(afd)
                isLooping = loop
                // prepare runs synchronously, so start follows only once the player is ready.
                prepare()
                start()
            }
        }
    }

    fun stopPlay() {
        mediaPlayer?.apply {
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
    }
}
