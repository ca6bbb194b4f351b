/*
 * Logs upload diagnostics from a page shown in a WebView. A script injected at document start
 * watches file-input changes, XMLHttpRequest and fetch calls to one upload endpoint, and posts
 * short text messages through a named web message listener. install registers the listener first
 * and the script second. Each incoming message must pass the frame, origin, current-document and
 * type checks in handleMessage. formatLog then matches it against three fixed patterns and range
 * limits before anything is written to Log, and messages that fail any step are dropped without a
 * trace.
 */
package com.dranetec.aiinstock

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

object AiinStockUploadDiagnostics {
    /**
     * Each pattern accepts only bounded digit runs, so the later toInt and toLong calls cannot
     * overflow: at most 2 digits for file counts, 16 for byte totals and 3 for status codes.
     */
    private val selectionPattern = Regex("""selection ([0-9]{1,2}) ([0-9]{1,16})""")
    private val startPattern = Regex("""start (xhr|fetch)""")
    private val endPattern =
        Regex("""end (xhr|fetch) ([0-9]{1,3}) (true|false|unknown) (true|false|unknown)""")

    fun install(
        view: WebView,
        origin: String,
        isCurrentDocument: () -> Boolean,
    ) {
        // Nothing is registered unless origin equals the single accepted value and
        // supportsAiinStockOperationBridge() returns true.
        if (
            origin != "https://portal.example" ||
            !supportsAiinStockOperationBridge()
        ) {
            return
        }
        val origins = setOf(origin)
        // Catching both RuntimeException and LinkageError lets install return normally, with
        // nothing left registered, when these WebView features are unavailable.
        try {
            WebViewCompat.addWebMessageListener(
                view,
                "OmniAiinUploadDiagnostics",
                origins,
            ) { _, message, source, isMainFrame, _ ->
                handleMessage(origin, isCurrentDocument, view, message, source, isMainFrame)
            }
            // The listener goes in before the script because the script returns early when
            // window.OmniAiinUploadDiagnostics is absent. If injection throws, the listener is
            // removed so it is not left without its script, and the error is rethrown to the outer
            // catch.
            try {
                WebViewCompat.addDocumentStartJavaScript(view, diagnosticsScript, origins)
            } catch (error: RuntimeException) {
                WebViewCompat.removeWebMessageListener(view, "OmniAiinUploadDiagnostics")
                throw error
            }
        } catch (error: RuntimeException) {
        } catch (error: LinkageError) {
        }
    }

    /**
     * Drops messages from subframes, from other origins and from documents that are no longer
     * current, and drops any non-string payloads.
     */
    private fun handleMessage(
        targetOrigin: String,
        isCurrentDocument: () -> Boolean,
        view: WebView,
        message: WebMessageCompat,
        source: Uri,
        isMainFrame: Boolean,
    ) {
        // The source is compared as an exact string with the origin. isCurrentDocument is called
        // for each message, so posts from an earlier document are ignored.
        if (
            !isMainFrame ||
            source.toString() != targetOrigin ||
            !isCurrentDocument() ||
            message.type != WebMessageCompat.TYPE_STRING
        ) {
            return
        }
        val text = message.data ?: return
        formatLog(text)?.also { Log.i("AiinStockUpload", it) }
    }

    /**
     * Turns one raw script message into a key=value log line, or returns null when the message is
     * not recognised.
     */
    internal fun formatLog(message: String): String? {
        // Valid messages are at most 29 characters long, for example "end fetch 599 unknown
        // unknown", so this cap only rejects oversized input before any regex runs.
        if (message.length > 48) return null
        selectionPattern.matchEntire(message)?.let { match ->
            val groups = match.groupValues
            val files = groups[1].toInt()
            val bytes = groups[2].toLong()
            // For example, "selection 3 1048576" gives "selection files=3 bytes=1048576", while
            // "selection 11 5" gives null. The byte bound of 2^53 matches the script's
            // Number.isSafeInteger check.
            if (files !in 0..10 || bytes !in 0L until (1L shl 53)) return null
            return "selection files=$files bytes=$bytes"
        }
        startPattern.matchEntire(message)?.let { match ->
            return "start transport=${match.groupValues[1]}"
        }
        endPattern.matchEntire(message)?.let { match ->
            val groups = match.groupValues
            val status = groups[2].toInt()
            // Status 0 is allowed because the script reports 0 when send throws or fetch rejects.
            // For example, "end xhr 200 true true" becomes "end transport=xhr status=200
            // jsonSuccess=true hasOssPath=true", while a status of 42 yields null.
            if (status != 0 && status !in 100..599) return null
            return "end transport=${groups[1]} status=$status jsonSuccess=${groups[3]} hasOssPath=${groups[4]}"
        }
        // Any text that matches none of the three patterns is discarded here.
        return null
    }

    // Injected at document start in the top frame; reports file selections and upload request outcomes.
    private const val diagnosticsScript = """(function () {
  if (self !== top || !window.OmniAiinUploadDiagnostics) return;
  const post = window.OmniAiinUploadDiagnostics.postMessage.bind(window.OmniAiinUploadDiagnostics);
  function emit(value) { try { post(value); } catch (_) {} }
  function matches(url, method) {
    try {
      const target = new URL(url, document.baseURI);
      return String(method).toUpperCase() === 'POST' && target.origin === 'https://api.aiinstock.com' &&
        target.pathname === '/member/file/private/upload';
    } catch (_) { return false; }
  }
  function result(transport, status, body) {
    const valid = body !== null && typeof body === 'object' && !Array.isArray(body);
    const data = valid && body.success === true ? body.data : body;
    const success = valid && typeof body.success === 'boolean' ? body.success : 'unknown';
    const path = valid ? !!(data && typeof data.ossPath === 'string' && data.ossPath.length) : 'unknown';
    emit('end ' + transport + ' ' + status + ' ' + success + ' ' + path);
  }
  document.addEventListener('change', function (event) {
    const input = event.target;
    if (!event.isTrusted || !(input instanceof HTMLInputElement) || input.type !== 'file' || !input.files) return;
    const files = input.files;
    if (files.length > 10) return;
    let bytes = 0;
    for (let i = 0; i < files.length; i++) bytes += files[i].size;
    if (Number.isSafeInteger(bytes)) emit('selection ' + files.length + ' ' + bytes);
  }, true);

  const proto = XMLHttpRequest.prototype, open = proto.open, send = proto.send, urls = new WeakMap();
  proto.open = function (method, url) {
    const value = Reflect.apply(open, this, arguments);
    urls.set(this, matches(url, method));
    return value;
  };
  proto.send = function () {
    if (!urls.get(this)) return Reflect.apply(send, this, arguments);
    const xhr = this;
    const completed = function () {
      let body = null;
      try {
        if (xhr.responseType === 'json') body = xhr.response;
        else if (xhr.responseType === '' || xhr.responseType === 'text') {
          const value = xhr.responseText;
          if (value.length <= 8192) body = JSON.parse(value);
        }
      } catch (_) {}
      result('xhr', xhr.status, body);
    };
    xhr.addEventListener('loadend', completed, {once: true});
    emit('start xhr');
    try { return Reflect.apply(send, xhr, arguments); }
    catch (error) {
      xhr.removeEventListener('loadend', completed);
      result('xhr', 0, null);
      throw error;
    }
  };

  const fetch = window.fetch;
  if (typeof fetch === 'function') window.fetch = function (input, init) {
    const outgoing = Reflect.apply(fetch, this, arguments);
    const request = typeof Request !== 'undefined' && input instanceof Request;
    if (!matches(request ? input.url : input, init && init.method || (request ? input.method : 'GET'))) return outgoing;
    emit('start fetch');
    outgoing.then(function (response) {
      let reader;
      try { reader = response.clone().body.getReader(); }
      catch (_) { result('fetch', response.status, null); return; }
      const decoder = new TextDecoder();
      let bytes = 0, text = '';
      function read() {
        reader.read().then(function (chunk) {
          if (chunk.done) {
            let body = null;
            try { body = JSON.parse(text + decoder.decode()); } catch (_) {}
            result('fetch', response.status, body);
          } else if ((bytes += chunk.value.byteLength) > 8192) {
            reader.cancel().catch(function () {});
            result('fetch', response.status, null);
          } else {
            text += decoder.decode(chunk.value, {stream: true});
            read();
          }
        }, function () { result('fetch', response.status, null); });
      }
      read();
    }, function () { result('fetch', 0, null); });
    return outgoing;
  };
})();"""
}
