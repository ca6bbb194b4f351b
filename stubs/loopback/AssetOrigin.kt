// Stand-in for the partner's static asset origin: it serves the assets published to it under
// /assets/ as public, immutable CSS and JavaScript, and a home page whose head links them (the
// first script as the module entry, other scripts as module preloads, styles as stylesheets).
package loopback

import java.util.concurrent.ConcurrentHashMap

class AssetOrigin {
  private val assets = ConcurrentHashMap<String, ByteArray>()

  /** Publishes [body] at [path], such as "/assets/app-AbCd1234.js". */
  fun publish(path: String, body: String) {
    assets[path] = body.toByteArray()
  }

  fun withdraw(path: String) {
    assets.remove(path)
  }

  fun handle(request: LoopbackHttpsServer.Request): LoopbackHttpsServer.Response {
    val path = request.url.path
    if (path == "/") {
      val scripts = assets.keys.filter { it.endsWith(".js") }.sorted()
      val head = StringBuilder("<!doctype html><html><head><title>Portal</title>")
      scripts.firstOrNull()?.let { head.append("<script type=\"module\" src=\"$it\"></script>") }
      scripts.drop(1).forEach { head.append("<link rel=\"modulepreload\" href=\"$it\">") }
      assets.keys.filter { it.endsWith(".css") }.sorted().forEach { head.append("<link rel=\"stylesheet\" href=\"$it\">") }
      val html = head.append("</head><body></body></html>").toString().toByteArray()
      return LoopbackHttpsServer.Response(200, html, mapOf("Content-Type" to "text/html; charset=utf-8"))
    }
    val body = assets[path] ?: return LoopbackHttpsServer.Response(404)
    val type = if (path.endsWith(".css")) "text/css" else "application/javascript"
    return LoopbackHttpsServer.Response(
      200,
      body,
      mapOf("Content-Type" to type, "Cache-Control" to "public, max-age=31536000, immutable"),
    )
  }
}
