/*
 * Wraps one OnlineSynthesizer made with the application context; each requestSynth call passes its
 * text straight to speak.
 */
package com.lantario.code.util

import android.app.Activity
import com.baidu.speech.OnlineSynthesizer

/**
 * Speaks page text through the online speech service.
 */
class BaiduOnlineUtil(act: Activity) {

    private val synthesizer = OnlineSynthesizer(act.applicationContext)

    fun requestSynth(text: String) {
        synthesizer.speak(text)
    }
}
