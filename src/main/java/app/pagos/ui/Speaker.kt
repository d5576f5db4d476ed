/*
 * Speaks short texts through one shared TextToSpeech engine, created lazily from the application
 * context on the first call. Texts that arrive before the engine is ready wait in pending, and
 * onInit speaks them in order once initialisation succeeds. Both methods synchronise on the
 * object, so the queue and the ready flag change together.
 * A failed start drops the pending texts and releases the engine, so the next call starts anew.
 */
package app.pagos.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.ArrayList
import java.util.Locale

object Speaker : TextToSpeech.OnInitListener {

    internal var tts: TextToSpeech? = null
    internal var ready = false
    private val pending = ArrayList<String>()

    @Synchronized
    fun speak(context: Context, texto: String) {
        // Blank text is dropped at once and never queued.
        if (texto.isBlank()) return
        val engine = tts
        if (engine == null) {
            pending.add(texto)
            // The first call queues its text and starts the engine; the text is spoken later by
            // onInit, not here.
            tts = TextToSpeech(context.applicationContext, this)
            return
        }
        if (ready) {
            // Queue mode 1 adds to the engine's queue instead of cutting off current speech, and
            // nanoTime gives each utterance a distinct id.
            engine.speak(texto, 1, null, "mercanto-${System.nanoTime()}")
        } else {
            pending.add(texto)
        }
    }

    @Synchronized
    override fun onInit(status: Int) {
        // Grab current TTS instance or return early if null
        val engine = tts ?: return
        // Status 0 means success.
        if (status != 0) {
            // Clear any pending utterances if TTS engine failed to initialize
            pending.clear()
            // The failed engine is released, so the next call to speak starts a new one.
            engine.shutdown()
            tts = null
            return
        }
        // Try setting language to es‑CO, fallback to generic Spanish if unsupported
        val languageResult = engine.setLanguage(Locale.forLanguageTag("es-CO"))
        if (languageResult == -2 || languageResult == -1) { // -1 = missing data, -2 = not supported
            engine.setLanguage(Locale.forLanguageTag("es"))
        }
        // ready is set before the flush under the same lock, so no call to speak can add to
        // pending while it drains.
        ready = true
        // Flush all queued messages
        for (pendingText in pending) {
            engine.speak(pendingText, 1, null, "mercanto-${System.nanoTime()}")
        }
        pending.clear()
    }
}
