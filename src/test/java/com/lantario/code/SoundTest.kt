/*
 * Checks that the LantaRioCode bridge plays each sound asset through a newly created MediaPlayer,
 * ends the earlier player, and hands text to speech.
 */
package com.lantario.code

import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import com.lantario.code.nativei.MyCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SoundTest {

    private val act = launchCode()
    private val code = act.webView.bridge<MyCode>("LantaRioCode")
    private val players = mutableListOf<MediaPlayer>()

    init {
        // Every data source is given media info: 300 ms long, prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(300, 0) }
        // Players are recorded in creation order: players.last() is the newest, and players[1] is
        // the one playSound made.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    private fun assertPlaying(asset: String) {
        val player = shadowOf(players.last())
        // The data source must equal the one built from the asset's file descriptor, so the asset
        // path is checked exactly.
        assertEquals(DataSource.toDataSource(act.assets.openFd(asset)), player.dataSource)
        assertEquals(State.STARTED, player.state)
    }

    @Test
    fun soundsPlayTheirAssetsAndStop() {
        code.playGamut("3")
        assertPlaying("media/gamut/3E.mp3")
        val gamut = players.last()
        code.stopPlay()
        assertEquals(State.END, shadowOf(gamut).state)

        code.playSound("12")
        assertPlaying("media/sound/12.mp3")
        code.playMusic("1")
        // Starting music is expected to end the sound player before the new one starts.
        assertEquals(State.END, shadowOf(players[1]).state)
        assertPlaying("media/msic/1.mp3")
    }

    @Test
    fun textToAudioSpeaksTheText() {
        act.webView2.bridge<MyCode>("LantaRioCode").textToAudio("hello")
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The engine reports ready after the page's call, as a speech service binds late.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello", shadowOf(engine).lastSpokenText)
    }
}
