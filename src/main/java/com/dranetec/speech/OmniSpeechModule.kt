/*
 * Bridges Android speech recognition and text-to-speech to React Native, with each request
 * answered through a Promise. Every bridge method posts its work to the main looper, so the
 * recognizer, the pending recognition promise, the speech engine, its waiter list and the current
 * utterance are touched on that one thread. Recognition keeps at most one active promise, which
 * ends through results, errors, a timeout, host pause, stop or invalidation. The speech engine is
 * created lazily by withTts, which queues callers while one initialisation runs and uses a
 * generation counter to discard stale ones. Each utterance carries a random id, so engine
 * callbacks and a deadline finish the matching promise at most once.
 */
package com.dranetec.speech

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Registers itself for host lifecycle events so that pausing the app cancels an active
 * recognition.
 */
class OmniSpeechModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  override fun getName() = "OmniSpeech"

  /**
   * All state changes are posted here, which serialises access without locks.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * Ready engine, set only by completeTts after a successful initialisation and reused by later
   * withTts calls.
   */
  private var tts: TextToSpeech? = null
    /**
     * Engine still being constructed, kept so cancelTtsInit can shut it down before its init
     * callback arrives.
     */
    private var initializingTts: TextToSpeech? = null

  private var recognizer: SpeechRecognizer? = null
  /**
   * Non-null means a session is active; listener callbacks compare identity with their own promise
   * to ignore events after that session ended.
   */
  private var recognition: Promise? = null

  private var recognitionTimeout: Runnable? = null

  /**
   * Each queued callback is called once, with the engine or with null; withTts caps the queue at
   * 16.
   */
  private val ttsWaiters = mutableListOf<(TextToSpeech?) -> Unit>()

  // Bumped whenever a pending engine initialisation must be discarded.
  private var ttsGeneration = 0

  /**
   * True while an engine constructor is outstanding, so further withTts calls only queue.
   */
  private var ttsInitializing = false

  /**
   * Set on the main thread by invalidate; afterwards recognize rejects and withTts answers null.
   */
  private var invalidated = false

  /**
   * Utterance id and its promise; a new speak call cancels the previous one.
   */
  private var utterance: Pair<String, Promise>? = null

    private var speechDeadline: Runnable? = null

    init {
    context.addLifecycleEventListener(this)
  }

  @ReactMethod
  fun capabilities(promise: Promise) {
    main.post {
      val result = Arguments.createMap()
      result.putInt("version", 1)
      result.putBoolean("onDeviceRecognition", onDevice())
      result.putBoolean(
        "systemRecognition",
        probe("system_recognition_unavailable") { SpeechRecognizer.isRecognitionAvailable(context) },
      )
      result.putBoolean(
        "textToSpeech",
        probe("tts_engine_unavailable") {
          // Counts as available when any installed service answers the engine intent; no engine is
          // started here.
          context.packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isNotEmpty()
        },
      )
      promise.resolve(result)
    }
  }

  @ReactMethod
  fun localVoices(promise: Promise) {
    main.post {
      withTts { engine ->
        try {
          val array = Arguments.createArray()
          // Keeps only voices that need no network, reduced to sorted distinct tags, so two en-US
          // voices and one en-GB yield ["en-GB","en-US"]; a null engine resolves an empty array.
          engine?.voices
            ?.filter { !it.isNetworkConnectionRequired }
            ?.map { it.locale.toLanguageTag() }
            ?.distinct()
            ?.sorted()
            ?.forEach { array.pushString(it) }
          promise.resolve(array)
        } catch (error: RuntimeException) {
          promise.reject("SPEECH_ENGINE_UNAVAILABLE", "Local speech voices are unavailable", error)
        }
      }
    }
  }

  @ReactMethod
  fun recognize(language: String, mode: String, timeoutMs: Double, promise: Promise) {
    main.post {
      // Recording needs the app resumed with an activity; backgrounded calls are rejected.
      if (invalidated || context.lifecycleState != LifecycleState.RESUMED || reactApplicationContext.currentActivity == null) {
        promise.reject("SPEECH_FOREGROUND_REQUIRED", "Open the app before recording speech")
        return@post
      }
      // Timeout must lie in 1000..60000 ms, so 500 is rejected, 60000 accepted and NaN fails
      // isFinite.
      if (
        locale(language) == null ||
        mode !in setOf("onDevice", "system") ||
        !timeoutMs.isFinite() ||
        timeoutMs < 1_000 ||
        timeoutMs > 60_000
      ) {
        promise.reject("SPEECH_INPUT", "Invalid recognition options")
        return@post
      }
      if (recognition != null) {
        promise.reject("SPEECH_BUSY", "Speech recognition is already active")
        return@post
      }
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        promise.reject("SPEECH_PERMISSION_DENIED", "Microphone permission is required")
        return@post
      }
      if (mode == "onDevice" && !onDevice()) {
        promise.reject("SPEECH_UNAVAILABLE", "On-device speech recognition is unavailable")
        return@post
      }

      // Stored before the engine is created so the catch below can reject it through
      // rejectRecognition.
      recognition = promise
      try {
        // On-device mode only reaches here on S or later, because onDevice() returns false below
        // S.
        val engine = if (mode == "onDevice" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        else SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = engine
        engine.setRecognitionListener(object : RecognitionListener {
          override fun onResults(results: Bundle?) {
            if (recognition !== promise) return
            // An unreadable bundle yields an empty array instead of an error; blank or
            // over-4000-character candidates are dropped and at most three kept.
            val candidates = try {
              results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
            } catch (error: RuntimeException) {
              Log.w("OmniSpeech", "recognition_response_invalid", error)
              emptyList()
            }
              .filter { it.isNotBlank() && it.length <= 4_000 }
              .take(3)
            // Cleared before release so a failing cleanup, which is only logged, cannot leave the
            // module busy; the promise still resolves.
            recognition = null
            try {
              releaseRecognition()
            } catch (error: RuntimeException) {
              Log.w("OmniSpeech", "recognition_cleanup", error)
            }
            val array = Arguments.createArray()
              candidates.forEach { array.pushString(it) }
              promise.resolve(array)
          }
          override fun onError(error: Int) {
            if (recognition !== promise) return
            // Four engine codes map to specific errors; every other code becomes
            // SPEECH_ENGINE_UNAVAILABLE.
            val code = when (error) {
              SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "SPEECH_PERMISSION_DENIED"
              SpeechRecognizer.ERROR_NO_MATCH -> "SPEECH_NO_MATCH"
              SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "SPEECH_BUSY"
              SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "SPEECH_TIMEOUT"
              else -> "SPEECH_ENGINE_UNAVAILABLE"
            }
            rejectRecognition(code)
          }
          override fun onReadyForSpeech(params: Bundle?) = Unit
          override fun onBeginningOfSpeech() = Unit
          override fun onRmsChanged(value: Float) = Unit
          override fun onBufferReceived(buffer: ByteArray?) = Unit
          override fun onEndOfSpeech() = Unit
          override fun onPartialResults(results: Bundle?) = Unit
          override fun onEvent(type: Int, params: Bundle?) = Unit
        })
        // Inert once the session ended; releaseRecognition also removes it from the handler.
        val timeout = Runnable { if (recognition === promise) rejectRecognition("SPEECH_TIMEOUT") }
        main.postDelayed(timeout, timeoutMs.toLong())
        recognitionTimeout = timeout
        // Three results are requested to match take(3); offline is preferred only in onDevice
        // mode.
        engine.startListening(
          Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, mode == "onDevice")
          },
        )
      } catch (error: RuntimeException) {
        // Creation or start failure releases whatever was built and rejects the stored promise.
        Log.w("OmniSpeech", "recognition_start_unavailable", error)
        rejectRecognition("SPEECH_ENGINE_UNAVAILABLE")
      }
    }
  }

  @ReactMethod
  fun speak(text: String, language: String, promise: Promise) {
    main.post {
      val target = locale(language)
      // Text must be non-blank, at most 4000 characters, with a well-formed language tag.
      if (text.isBlank() || text.length > 4_000 || target == null) {
        promise.reject("SPEECH_INPUT", "Invalid speech input")
        return@post
      }

      withTts { engine ->
        try {
          if (engine == null) return@withTts promise.reject("SPEECH_UNAVAILABLE", "No speech engine is installed")
          // Local voices of the same base language, exact tag match first, then higher quality;
          // asking en-GB with en-US at 400 and en-GB at 300 picks en-GB.
          val voice = engine.voices
            ?.filter { !it.isNetworkConnectionRequired && it.locale.language == target.language }
            ?.sortedWith(compareByDescending<Voice> { it.locale.toLanguageTag().equals(language, ignoreCase = true) }
              .thenByDescending { it.quality })
            ?.firstOrNull()
          if (voice == null) return@withTts promise.reject("SPEECH_UNAVAILABLE", "No local voice for this language is installed")
          // The previous utterance is rejected as cancelled; QUEUE_FLUSH then drops its audio.
          finishSpeech(utterance?.first, "SPEECH_CANCELLED")
          val id = UUID.randomUUID().toString()
          utterance = id to promise
          val timeout = Runnable {
            if (utterance?.first == id) {
              finishSpeech(id, "SPEECH_ENGINE_UNAVAILABLE")
              try {
                engine.stop()
              } catch (error: RuntimeException) {
                Log.w("OmniSpeech", "tts_timeout_cleanup", error)
              }
            }
          }
          // Deadline is 180 ms per character clamped to 30 s..300 s: 100 characters give 30000,
          // 1000 give 180000, 4000 give 300000.
          main.postDelayed(
            timeout,
            min(300_000L, max(30_000L, text.length * 180L)),
          )
          speechDeadline = timeout
          engine.voice = voice
          // An ERROR return means nothing was queued, so no callback would ever finish the
          // promise.
          if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), id) == TextToSpeech.ERROR) {
            finishSpeech(id, "SPEECH_ENGINE_UNAVAILABLE")
          }
        } catch (error: RuntimeException) {
          // After registration the failure goes through finishSpeech to clear the deadline;
          // earlier it rejects directly.
          if (utterance?.second === promise) finishSpeech(utterance?.first, "SPEECH_ENGINE_UNAVAILABLE")
          else promise.reject("SPEECH_ENGINE_UNAVAILABLE", "Speech playback unavailable", error)
        }
      }
    }
  }

  /**
   * Cancels recognition, any pending engine init and the current utterance, then stops playback;
   * queued speak calls receive a null engine.
   */
  @ReactMethod
  fun stop(promise: Promise) {
    main.post {
      rejectRecognition("SPEECH_CANCELLED")
      cancelTtsInit()
      finishSpeech(utterance?.first, "SPEECH_CANCELLED")
      try {
        tts?.stop()
        promise.resolve(null)
      } catch (error: RuntimeException) {
        promise.reject("SPEECH_ENGINE_UNAVAILABLE", "Speech engine stop failed", error)
      }
    }
  }

  @SuppressLint("NewApi")
  private fun onDevice() =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && probe("on_device_recognition_unavailable") { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }

  /**
   * The listener is removed at once; teardown runs on the main thread, ending promises and waiters
   * before shutting the engine down.
   */
  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    main.post {
      invalidated = true
      cancelTtsInit()
      rejectRecognition("SPEECH_CANCELLED")
      finishSpeech(utterance?.first, "SPEECH_CANCELLED")
      val waiters = ttsWaiters.toList()
      ttsWaiters.clear()
      waiters.forEach { it(null) }
      closeTts(tts)
      tts = null
    }
    super.invalidate()
  }

  /**
   * Only recognition is cancelled on pause; speech playback continues.
   */
  override fun onHostPause() { main.post { rejectRecognition("SPEECH_CANCELLED") } }
  override fun onHostResume() = Unit
  override fun onHostDestroy() = Unit

  /**
   * Bumping the generation makes the pending init callback and its watchdog ignore their result;
   * waiters receive null.
   */
  private fun cancelTtsInit() {
    ttsGeneration += 1
    ttsInitializing = false
    closeTts(initializingTts)
    initializingTts = null
    val waiters = ttsWaiters.toList()
    ttsWaiters.clear()
    waiters.forEach { it(null) }
  }

  private fun closeTts(engine: TextToSpeech?) {
    try {
      engine?.shutdown()
    } catch (error: RuntimeException) {
      Log.w("OmniSpeech", "tts_cleanup", error)
    }
  }

  /**
   * With no active session this only releases any leftover recognizer and timeout.
   */
  private fun rejectRecognition(code: String) {
    val promise = recognition
    recognition = null
    try {
      releaseRecognition()
    } catch (error: RuntimeException) {
      Log.w("OmniSpeech", "recognition_cleanup", error)
    }
    promise?.reject(code, "Speech recognition is unavailable or was cancelled")
  }

  /**
   * Ignores ids other than the current utterance, so late callbacks from replaced utterances do
   * nothing; a null code resolves, otherwise rejects.
   */
  private fun finishSpeech(id: String?, code: String? = null) {
    if (id == null || utterance?.first != id) return
    val promise = utterance?.second
    utterance = null
    speechDeadline?.let(main::removeCallbacks)
    speechDeadline = null
    if (code == null) promise?.resolve(null)
    else promise?.reject(code, "Speech playback ended or is unavailable")
  }

  /**
   * Turns a throwing capability check into false and logs it under the operation name.
   */
  private fun probe(operation: String, check: () -> Boolean) = try {
    check()
  } catch (error: RuntimeException) {
    Log.w("OmniSpeech", operation, error)
    false
  }

  /**
   * Fields are cleared first; destroy runs in finally even when cancel throws, and that exception
   * still propagates.
   */
  private fun releaseRecognition() {
    recognitionTimeout?.let(main::removeCallbacks)
    recognitionTimeout = null
    val engine = recognizer
    recognizer = null
    try {
      engine?.cancel()
    } finally {
      engine?.destroy()
    }
  }

  /**
   * Order: invalidated answers null, a ready engine answers at once, a full queue answers null,
   * otherwise the caller queues and init starts only if none runs.
   */
  private fun withTts(callback: (TextToSpeech?) -> Unit) {
    if (invalidated) return callback(null)
    tts?.let { return callback(it) }
    if (ttsWaiters.size >= 16) return callback(null)
    ttsWaiters += callback
    if (ttsInitializing) return
    ttsInitializing = true
    // The captured generation lets the init callback and watchdog act only if no cancel or timeout
    // happened since.
    val generation = ++ttsGeneration
    var engine: TextToSpeech? = null
    try {
      // The init listener is posted to the main thread before touching shared state.
      engine = TextToSpeech(context) { status ->
        main.post {
        if (generation != ttsGeneration || invalidated) { closeTts(engine); return@post }
        // Failure answers waiters with null and leaves tts null, so the next call tries a new
        // engine.
        if (status != TextToSpeech.SUCCESS) { closeTts(engine); return@post completeTts(generation, null) }
        try {
          engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            // Completion resolves with no code; an interrupted stop rejects as cancelled.
            override fun onDone(utteranceId: String?) { main.post { finishSpeech(utteranceId) } }
            @Deprecated("Android callback compatibility")
            override fun onError(utteranceId: String?) { main.post { finishSpeech(utteranceId, "SPEECH_ENGINE_UNAVAILABLE") } }
            override fun onStop(utteranceId: String?, interrupted: Boolean) { main.post { finishSpeech(utteranceId, "SPEECH_CANCELLED") } }
          })
          completeTts(generation, engine)
        } catch (error: RuntimeException) {
          Log.w("OmniSpeech", "tts_listener_unavailable", error)
          closeTts(engine); return@post completeTts(generation, null)
        }
        }
      }
      initializingTts = engine
      // After 15 s an unfinished init is shut down and waiters get null; the generation bump makes
      // a late success close that engine.
      main.postDelayed({
        if (ttsInitializing && generation == ttsGeneration) {
          closeTts(engine)
          completeTts(generation, null)
          ttsGeneration += 1
        }
      }, 15_000)
    } catch (error: RuntimeException) {
      Log.w("OmniSpeech", "tts_init_unavailable", error)
      // Constructor failure answers all queued waiters with null and clears the init flags.
      completeTts(generation, null)
    }
  }

  private fun completeTts(generation: Int, engine: TextToSpeech?) {
    // A stale or post-invalidation result is shut down and discarded.
    if (generation != ttsGeneration || invalidated) {
      closeTts(engine); return
    }
    ttsInitializing = false
    initializingTts = null
    tts = engine
    // Copied before clearing so a callback that calls withTts again lands in a fresh queue.
    val waiters = ttsWaiters.toList()
    ttsWaiters.clear()
    waiters.forEach { it(engine) }
  }
  /**
   * Accepts 2-8 letters then alphanumeric subtags of 1-8 characters: en-US passes, en_US returns
   * null.
   */
  private fun locale(tag: String): Locale? = if (tag.matches(Regex("^[a-zA-Z]{2,8}(-[a-zA-Z0-9]{1,8})*$"))) Locale.forLanguageTag(tag) else null
}
