/*
 * Exposes on-device ML Kit translation to JavaScript: supported languages, language
 * identification, model download, translation, and listing or deleting downloaded models.
 * Download, translate and delete calls go through operation, which admits one at a time through
 * the busy flag, arms a main-thread timeout and settles each promise at most once. Translators
 * created by those calls sit in a shared set until their task completes, so invalidate can close
 * any still open. After invalidate, new operations are refused and later engine results no longer
 * settle promises. Incoming tags pass through language(), which yields null for anything ML Kit
 * does not list.
 */
package com.dranetec.translation

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.atomic.AtomicBoolean

class OmniTranslationModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
  override fun getName(): String = "OmniTranslation"

  /**
   * Sets the flag before closing translators, so new operations are refused and pending resolve
   * and reject callbacks stop settling promises; the set is cleared under the same lock the
   * operations use.
   */
  override fun invalidate() {
    invalidated = true
    synchronized(translators) {
      translators.forEach { it.close() }
      translators.clear()
    }
    super.invalidate()
  }

  /**
   * ML Kit singleton used to list and delete downloaded translation models.
   */
  private val manager = RemoteModelManager.getInstance()
  /**
   * Used only to schedule and cancel operation timeouts.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * True while an operation runs; a timeout rejects the promise but leaves this set until the
   * engine task calls complete.
   */
  private val busy = AtomicBoolean(false)
  private var invalidated = false
  /**
   * Translators whose task has not completed; every access is inside synchronized(translators).
   */
  private val translators = mutableSetOf<Translator>()

  /**
   * Sorts before copying, e.g. fr, de, en becomes de, en, fr.
   */
  private fun codes(values: Collection<String>): WritableArray {
    val array = Arguments.createArray()
    values.sorted().forEach(array::pushString)
    return array
  }

  /**
   * Returns a supported ML Kit code or null; for example, the "und" that identify falls back to is
   * not in the supported list, so it gives null.
   */
  private fun language(tag: String) =
      TranslateLanguage.fromLanguageTag(tag).takeIf { it in TranslateLanguage.getAllLanguages() }

  private fun model(code: String) = TranslateRemoteModel.Builder(code).build()

  // Runs one engine operation at a time; the promise is settled once, or rejected on timeout.
  private fun operation(
      promise: Promise,
      timeout: Long,
      action: ((Any?) -> Unit, (String) -> Unit, () -> Unit) -> Unit,
  ) {
    // Checking and claiming busy is one atomic step, so of two concurrent calls only one proceeds
    // and the other is rejected without touching the engine.
    if (invalidated || !busy.compareAndSet(false, true)) {
      promise.reject("TRANSLATION_BUSY", "Translation engine is busy")
      return
    }
    // The timeout, resolve, reject and catch paths each compareAndSet this flag, so whichever runs
    // first settles the promise and the rest do nothing.
    val finished = AtomicBoolean(false)
    val timeoutWork = Runnable {
      if (finished.compareAndSet(false, true)) {
        promise.reject("TRANSLATION_TIMEOUT", "Translation operation timed out")
      }
    }
    // Armed before the action starts, so it also covers actions that never call back.
    main.postDelayed(timeoutWork, timeout)
    // Every action must call this once on each path, or busy stays set and all later operations
    // are rejected.
    val complete = {
      main.removeCallbacks(timeoutWork)
      busy.set(false)
    }
    try {
      // These wrappers drop results arriving after invalidate or after the promise was already
      // settled, for example by the timeout.
      action({ if (!invalidated && finished.compareAndSet(false, true)) promise.resolve(it) },
          { code ->
            if (!invalidated && finished.compareAndSet(false, true)) {
              promise.reject(code, "On-device translation unavailable")
            }
          },
          complete)
    } catch (_: Exception) {
      // A synchronous throw gets a generic engine error unless the timeout already won, then still
      // releases busy.
      if (finished.compareAndSet(false, true)) {
        promise.reject("TRANSLATION_ENGINE", "On-device translation unavailable")
      }
      complete()
    }
  }

  @ReactMethod
  fun capabilities(promise: Promise) {
    // Answers directly without operation; maxTextLength matches the 4000-character check in
    // identify and translate.
    promise.resolve(
        Arguments.createMap().apply {
          putString("provider", "mlkit-on-device")
          putArray("languages", codes(TranslateLanguage.getAllLanguages()))
          putInt("maxTextLength", 4_000)
        })
  }

  @ReactMethod
  fun identify(text: String, promise: Promise) {
    if (text.isBlank() || text.length > 4_000) {
      promise.reject("TRANSLATION_INPUT", "Text must contain 1–4000 characters")
      return
    }
    // Not routed through operation, so it is neither serialized with other calls nor time-limited;
    // the client is closed in its own listener.
    val client = LanguageIdentification.getClient()
    client.identifyLanguage(text).addOnCompleteListener { task ->
      client.close()
      // A null result becomes "und", so failures, unrecognized text and languages ML Kit cannot
      // translate all end in the same rejection.
      val code = if (task.isSuccessful) language(task.result ?: "und") else null
      if (code != null) promise.resolve(code)
      else promise.reject("TRANSLATION_LANGUAGE", "Choose the source language manually")
    }
  }

  @ReactMethod
  fun prepare(source: String, target: String, wifiOnly: Boolean, promise: Promise) {
    // Validated before operation, so bad tags never occupy the busy slot.
    val sourceCode = language(source)
    val targetCode = language(target)
    if (sourceCode == null || targetCode == null) {
      promise.reject("TRANSLATION_LANGUAGE", "Unsupported language")
      return
    }
    // Two-minute limit, against 20 seconds for translate and 15 for deleteModel.
    operation(promise, 120_000) { resolve, reject, complete ->
      val translator =
          Translation.getClient(
              TranslatorOptions.Builder().setSourceLanguage(sourceCode).setTargetLanguage(targetCode)
                  .build())
      // Tracked so invalidate can close it while the download is pending.
      synchronized(translators) { translators.add(translator) }
      translator.downloadModelIfNeeded(
              DownloadConditions.Builder()
                  .apply { if (wifiOnly) requireWifi() }
                  .build())
          .addOnCompleteListener { task ->
            synchronized(translators) { translators.remove(translator) }
            // Closed once the download finishes; translate builds its own client.
            translator.close()
            if (task.isSuccessful) resolve(null) else reject("TRANSLATION_DOWNLOAD")
            complete()
          }
    }
  }

  @ReactMethod
  fun translate(text: String, source: String, target: String, promise: Promise) {
    val sourceCode = language(source)
    val targetCode = language(target)
    // Also rejects identical source and target, e.g. en to en.
    if (sourceCode == null || targetCode == null || sourceCode == targetCode ||
        text.isBlank() || text.length > 4_000) {
      promise.reject("TRANSLATION_INPUT", "Invalid translation input")
      return
    }
    // The 20-second limit covers both the model lookup and the translation.
    operation(promise, 20_000) { resolve, reject, complete ->
      manager.getDownloadedModels(TranslateRemoteModel::class.java)
          .addOnCompleteListener { modelTask ->
            if (!modelTask.isSuccessful) {
              reject("TRANSLATION_MODELS")
              complete()
              return@addOnCompleteListener
            }
            // English counts as always present, matching deleteModel's refusal to delete it; e.g.
            // with only fr downloaded, fr to en passes but fr to de is rejected.
            val available = modelTask.result.map { it.language }.toSet() + TranslateLanguage.ENGLISH
            // Missing models are rejected here rather than fetched; prepare is the path that
            // downloads them.
            if (sourceCode !in available || targetCode !in available) {
              reject("TRANSLATION_MODEL_REQUIRED")
              complete()
              return@addOnCompleteListener
            }
            val translator =
                Translation.getClient(
                    TranslatorOptions.Builder().setSourceLanguage(sourceCode)
                        .setTargetLanguage(targetCode).build())
            synchronized(translators) { translators.add(translator) }
            translator.translate(text).addOnCompleteListener { translationTask ->
              synchronized(translators) { translators.remove(translator) }
              translator.close()
              // A null or blank result counts as failure.
              if (translationTask.isSuccessful && !translationTask.result.isNullOrBlank()) {
                resolve(translationTask.result)
              } else {
                reject("TRANSLATION_FAILED")
              }
              complete()
            }
          }
    }
  }

  @ReactMethod
  fun downloadedModels(promise: Promise) {
    // Like identify, this runs outside operation, so it is not serialized and has no timeout.
    manager.getDownloadedModels(TranslateRemoteModel::class.java)
        .addOnSuccessListener { promise.resolve(codes(it.map(TranslateRemoteModel::getLanguage))) }
        .addOnFailureListener { promise.reject("TRANSLATION_MODELS", "Unable to read downloaded language models") }
  }

  @ReactMethod
  fun deleteModel(tag: String, promise: Promise) {
    val code = language(tag)
    // English is refused along with unsupported tags, so its model cannot be deleted here.
    if (code == null || code == TranslateLanguage.ENGLISH) {
      promise.reject("TRANSLATION_LANGUAGE", "Unsupported language model")
      return
    }
    // Going through operation keeps a deletion from overlapping a running prepare or translate.
    operation(promise, 15_000) { resolve, reject, complete ->
      manager.deleteDownloadedModel(model(code)).addOnCompleteListener { task ->
        if (task.isSuccessful) resolve(null) else reject("TRANSLATION_MODELS")
        complete()
      }
    }
  }
}
