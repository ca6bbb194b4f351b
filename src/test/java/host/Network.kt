package host

import loopback.ApiServer
import loopback.AssetOrigin
import loopback.LoopbackHttpsServer

/**
 * The network a run sees: the hosts that the app names are served on loopback, reached through
 * the JVM's HTTPS proxy and trust store settings.
 */
object Network {
  val api = ApiServer()
  val assets = AssetOrigin()
  val server by lazy {
    LoopbackHttpsServer(listOf("app-api.example", "app-api-test.example", "test-origin.example", "origin.example")) { request ->
      if (request.url.host.startsWith("app-api")) api.handle(request) else assets.handle(request)
    }
  }

  /** Points the JVM at this sandbox's server (each Robolectric sandbox has its own). */
  fun install() {
    server.settings().forEach { (key, value) -> System.setProperty(key, value) }
  }
}
