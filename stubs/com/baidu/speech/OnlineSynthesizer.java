/*
 * Stand-in for the online speech-synthesis SDK, which no registry serves: hands the text on to
 * Android's own TextToSpeech, which speaks it.
 */
package com.baidu.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public final class OnlineSynthesizer {
    private final TextToSpeech textToSpeech;
    private boolean ready;
    private String pending;

    public OnlineSynthesizer(Context context) {
        textToSpeech = new TextToSpeech(context, status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready && pending != null) {
                speak(pending);
                pending = null;
            }
        });
    }

    /**
     * Speaks now, or as soon as the engine is ready; a newer text replaces one still waiting.
     */
    public void speak(String text) {
        if (!ready) {
            pending = text;
            return;
        }
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "synth");
    }
}
