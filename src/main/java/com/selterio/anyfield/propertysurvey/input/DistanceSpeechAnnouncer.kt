/*
 * Speaks distance readings through Android TextToSpeech, with an on/off switch persisted in
 * SharedPreferences. The engine initializes asynchronously: until onInit runs, only the latest
 * requested phrase is held, and it is spoken then only if speech is still enabled. After a failed
 * init or after close, each request reports failureMessage instead. Every failure reaches
 * onUnavailable through a post to the main looper, because utterance callbacks can arrive on other
 * threads.
 */
package com.selterio.anyfield.propertysurvey.input

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale

class DistanceSpeechAnnouncer(
    context: Context,
    private val onUnavailable: (String) -> Unit,
) : TextToSpeech.OnInitListener {
    private val applicationContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val preferences = applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )
    private var ready = false
    private var initializing = true
    /**
     * Reported when a request arrives while neither ready nor initializing; onInit replaces it on
     * failure.
     */
    private var failureMessage = "系统语音服务不可用"
    /**
     * Holds a single phrase: a newer request made before init finishes replaces the older one.
     */
    private var pendingPhrase: String? = null
    private var enabled = preferences.getBoolean(KEY_ENABLED, true)
    /**
     * Declared last so the fields above exist before onInit can run; if onInit ran before this
     * assignment completed, it would see a null engine and take the failure path.
     */
    private var engine: TextToSpeech? = TextToSpeech(applicationContext, this)

    val isEnabled: Boolean get() = enabled

    /**
     * Persists the new state immediately. Turning speech on announces a confirmation, which is
     * queued if the engine is still initializing; turning it off cuts off current speech.
     */
    fun toggle(): Boolean {
        enabled = !enabled
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (enabled) {
            announcePhrase("语音播报已开启")
        } else {
            engine?.stop()
        }
        return enabled
    }

    /**
     * Ignored silently while disabled, whereas announcePhrase reports unavailability.
     */
    fun announce(value: String, confirmed: Boolean = false) {
        if (!enabled) return
        announcePhrase(DistanceSpeechPhrase.format(value, confirmed))
    }

    fun close() {
        pendingPhrase = null
        ready = false
        initializing = false
        engine?.stop()
        engine?.shutdown()
        engine = null
        // Drops onUnavailable posts that are still queued so none fire after close.
        main.removeCallbacksAndMessages(null)
    }

    override fun onInit(status: Int) {
        initializing = false
        val tts = engine
        if (status != TextToSpeech.SUCCESS || tts == null) {
            failureMessage = "系统语音服务初始化失败"
            return
        }
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        // Prefer an offline Chinese voice, then any Chinese voice, then the default locale.
        tts.voices?.firstOrNull { voice ->
            voice.locale.language.equals(Locale.CHINESE.language, ignoreCase = true) &&
                !voice.isNetworkConnectionRequired
        }?.let(tts::setVoice) ?: tts.voices?.firstOrNull { voice ->
            voice.locale.language.equals(Locale.CHINESE.language, ignoreCase = true)
        }?.let(tts::setVoice) ?: tts.setLanguage(Locale.getDefault())
        tts.setSpeechRate(0.92F)
        tts.setPitch(1.0F)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit

            override fun onDone(utteranceId: String?) = Unit

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                reportUnavailable("语音播报失败，请检查媒体音量或系统语音服务")
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                reportUnavailable("语音播报失败（$errorCode），请检查媒体音量或系统语音服务")
            }
        })
        ready = true
        // The queued phrase is discarded if speech was turned off during initialization.
        pendingPhrase?.takeIf { enabled }?.let(::speakNow)
        pendingPhrase = null
    }

    private fun announcePhrase(phrase: String) {
        if (!ready) {
            if (initializing) {
                pendingPhrase = phrase
            } else {
                reportUnavailable(failureMessage)
            }
            return
        }
        speakNow(phrase)
    }

    private fun speakNow(phrase: String) {
        // QUEUE_FLUSH interrupts anything still speaking so the newest reading wins; the utterance
        // id is timestamp-based.
        val requested = engine?.speak(
            phrase,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "anyfield-property-survey-distance-${System.currentTimeMillis()}",
        ) ?: TextToSpeech.ERROR
        // A null engine after close also counts as ERROR here.
        if (requested == TextToSpeech.ERROR) {
            reportUnavailable("语音播报启动失败，请检查媒体音量或系统语音服务")
        }
    }

    private fun reportUnavailable(message: String) {
        main.post { onUnavailable(message) }
    }

    private companion object {
        const val PREFERENCES = "anyfield_property_survey_distance_meter"
        const val KEY_ENABLED = "speech_enabled"
    }
}
