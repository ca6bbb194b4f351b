// Stand-in for the app's API server (heartbeats of private calls and live rooms): it keeps signed
// in accounts (bearer token to user id) and open leases, and answers a heartbeat with code 0 while
// its lease is open, 40004 once it is not, and HTTP 401 for an unknown token or another user.
package loopback

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ApiServer {
  private val accounts = ConcurrentHashMap<String, String>()
  private val leases = ConcurrentHashMap.newKeySet<String>()

  fun signIn(token: String, userId: String) {
    accounts[token] = userId
  }

  fun signOut(token: String) {
    accounts.remove(token)
  }

  fun open(lease: String) {
    leases += lease
  }

  fun close(lease: String) {
    leases -= lease
  }

  fun handle(request: LoopbackHttpsServer.Request): LoopbackHttpsServer.Response {
    val path = request.url.path
    if (path !in setOf(
        "/wallet-app/v1/im/private-calls/heartbeat",
        "/wallet-app/v1/im/live-rooms/heartbeat",
        "/wallet-app/v1/im/live-rooms/access",
      )
    ) {
      return LoopbackHttpsServer.Response(404)
    }
    val token = request.header("Authorization")?.removePrefix("Bearer ")
    if (token == null || accounts[token] == null || accounts[token] != request.header("X-Omni-Social-Uid")) {
      return LoopbackHttpsServer.Response(401, "{\"code\":401}".toByteArray())
    }
    val lease = if (request.method == "GET") {
      request.url.query?.substringAfter("roomId=")
    } else {
      JSONObject(request.body.toString(Charsets.UTF_8)).let { it.optString("sessionId").ifEmpty { it.optString("roomId") } }
    }.orEmpty()
    val code = if (lease in leases) 0 else 40004
    return LoopbackHttpsServer.Response(200, "{\"code\":$code}".toByteArray(), mapOf("Content-Type" to "application/json"))
  }
}
