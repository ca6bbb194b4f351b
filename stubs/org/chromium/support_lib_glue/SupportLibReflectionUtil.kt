// Stand-in for the WebView provider (the renderer, which does not run here): the entry point
// that androidx.webkit looks up in the WebView's class loader. It reports the features that the
// app uses (a renderer process, profiles, web message listeners, document-start scripts), keeps each WebView's
// profile, listeners and scripts, and lets the host deliver a page's message to a listener and
// read the replies, as a page would post and receive them.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

class SupportLibReflectionUtil {
  /** What one WebView holds in the renderer. */
  class Page {
    var profile = "Default"
    val listeners = linkedMapOf<String, Pair<Set<String>, InvocationHandler>>()
    val scripts = mutableListOf<Pair<String, Set<String>>>()
  }

  companion object {
    private val features = arrayOf("MULTI_PROCESS_QUERY", "MULTI_PROFILE", "WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1")
    private val pages = WeakHashMap<WebView, Page>()
    private val profiles = linkedSetOf("Default")

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { method, args ->
      when (method.name) {
        "getSupportedFeatures" -> features
        "createWebView" -> webView(args!![0] as WebView)
        "getProfileStore" -> profileStore
        // The renderer runs in its own process, as it does from Android O.
        "getStatics" -> handler { statics, _ -> if (statics.name == "isMultiProcessEnabled") true else null }
        else -> null
      }
    }

    /**
     * Loads [url] as the renderer does, without fetching it: the main-frame request goes to the
     * client, then the document starts, becomes visible and finishes, empty.
     */
    fun load(view: WebView, url: String) {
      val client = view.webViewClient
      val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html")
      }
      val response = client.shouldInterceptRequest(view, request)
      if (response != null && response.statusCode >= 400) {
        client.onReceivedHttpError(view, request, response)
        return
      }
      client.onPageStarted(view, url, null)
      client.onPageCommitVisible(view, url)
      client.onPageFinished(view, url)
    }

    /** A destroyed WebView releases its page and its hold on its profile. */
    fun destroyed(view: WebView) {
      synchronized(pages) { pages.remove(view) }
    }

    fun page(view: WebView): Page = synchronized(pages) { pages.getOrPut(view) { Page() } }

    /**
     * Delivers a page's message to the named listener, as the page at [origin] posting it would;
     * gives the replies that the app posted back, or null when no listener accepts that origin.
     */
    fun postFromPage(view: WebView, listener: String, data: String, origin: String, mainFrame: Boolean = true): List<String>? {
      val (origins, target) = page(view).listeners[listener] ?: return null
      if (origin !in origins && "*" !in origins) return null
      val replies = mutableListOf<String>()
      val peers = mutableMapOf<String, Any?>()
      val message = handler { method, _ ->
        when (method.name) {
          "getData" -> data
          "getPorts" -> emptyArray<InvocationHandler>()
          else -> null
        }
      }
      val reply = handler { method, args ->
        when (method.name) {
          "postMessage" -> replies.add(args!![0] as String).let { null }
          "getOrCreatePeer" -> peers.getOrPut("peer") { (args!![0] as Callable<*>).call() }
          else -> null
        }
      }
      BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, target)!!
        .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply)
      return replies
    }

    private val profileStore: InvocationHandler = handler { method, args ->
      val name = args?.getOrNull(0) as String?
      when (method.name) {
        "getOrCreateProfile" -> profiles.add(name!!).let { profile(name) }
        "getProfile" -> if (name in profiles) profile(name!!) else null
        "getAllProfileNames" -> profiles.toList()
        "deleteProfile" -> {
          check(name != "Default") { "The default profile cannot be deleted" }
          check(synchronized(pages) { pages.values.none { it.profile == name } }) { "Profile $name is in use" }
          profiles.remove(name)
        }
        else -> null
      }
    }

    private fun profile(name: String) = handler { method, _ -> if (method.name == "getName") name else null }

    private fun webView(view: WebView) = handler { method, args ->
      val page = page(view)
      when (method.name) {
        "setProfile" -> {
          val name = args!![0] as String
          profiles += name
          page.profile = name
          null
        }
        "getProfile" -> profile(page.profile)
        "addWebMessageListener" -> {
          val name = args!![0] as String
          require(name !in page.listeners) { "Listener $name already added" }
          @Suppress("UNCHECKED_CAST")
          page.listeners[name] = (args[1] as Array<String>).toSet() to args[2] as InvocationHandler
          null
        }
        "removeWebMessageListener" -> page.listeners.remove(args!![0] as String).let { null }
        "addDocumentStartJavaScript" -> {
          @Suppress("UNCHECKED_CAST")
          val script = args!![0] as String to (args[1] as Array<String>).toSet()
          page.scripts += script
          handler { removal, _ -> if (removal.name == "remove") page.scripts.remove(script).let { null } else null }
        }
        else -> null
      }
    }

    private fun handler(body: (Method, Array<Any?>?) -> Any?) = InvocationHandler { _, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(body)
        "equals" -> false
        "toString" -> "WebView provider stand-in"
        else -> body(method, args)
      }
    }
  }
}
