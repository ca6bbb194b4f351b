// Stand-in for the internet hosts that the app names (the app's API server, the partner asset
// origin): an HTTPS server on loopback that a run reaches through a setting, never the real names.
// It answers CONNECT as an HTTPS proxy would, then serves the tunnelled request itself, with a
// certificate for the hosts it stands in for (made with the JDK's keytool). A run points at it
// with https.proxyHost/https.proxyPort and trusts it with javax.net.ssl.trustStore (see
// [settings]).
package loopback

import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class LoopbackHttpsServer(
  private val hosts: List<String>,
  private val handler: (Request) -> Response,
) : AutoCloseable {
  class Request(val method: String, val url: URI, val headers: Map<String, String>, val body: ByteArray) {
    fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
  }

  class Response(val code: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

  private val directory = File(System.getProperty("java.io.tmpdir"), "loopback-tls-" + hosts.joinToString("-").hashCode())
  private val password = "loopback"
  private val keyStore = File(directory, "server.p12")
  val trustStore = File(directory, "trust.p12")
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val workers = Executors.newCachedThreadPool { Thread(it, "LoopbackHttps").apply { isDaemon = true } }
  val port: Int get() = server.localPort

  init {
    certificates()
    val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
    val context = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }.keyManagers, null, null)
    }
    workers.execute {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        workers.execute { runCatching { serve(socket, context) }; socket.close() }
      }
    }
  }

  /** The JVM settings that send HTTPS through this server and trust its certificate. */
  fun settings() = mapOf(
    "https.proxyHost" to "127.0.0.1",
    "https.proxyPort" to port.toString(),
    "javax.net.ssl.trustStore" to trustStore.path,
    "javax.net.ssl.trustStorePassword" to password,
    "javax.net.ssl.trustStoreType" to "PKCS12",
  )

  private fun certificates() {
    if (trustStore.isFile) return
    directory.mkdirs()
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    fun run(vararg arguments: String) {
      val process = ProcessBuilder(keytool, *arguments).redirectErrorStream(true).start()
      val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
      check(process.waitFor() == 0) { output }
    }
    val certificate = File(directory, "server.cer")
    run("-genkeypair", "-alias", "loopback", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=${hosts.first()}",
      "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" }, "-validity", "3650", "-keystore", keyStore.path,
      "-storetype", "PKCS12", "-storepass", password, "-keypass", password)
    run("-exportcert", "-alias", "loopback", "-keystore", keyStore.path, "-storepass", password, "-file", certificate.path)
    run("-importcert", "-noprompt", "-alias", "loopback", "-file", certificate.path, "-keystore", trustStore.path,
      "-storetype", "PKCS12", "-storepass", password)
  }

  private fun serve(plain: Socket, context: SSLContext) {
    // Read unbuffered: the client's TLS bytes after the CONNECT head belong to the TLS socket.
    val connect = readHead(plain.getInputStream()) ?: return
    val target = connect.first().split(" ").getOrNull(1) ?: return
    val host = target.substringBefore(':')
    if (!connect.first().startsWith("CONNECT ") || host !in hosts) {
      plain.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
      return
    }
    plain.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
    val tls = context.socketFactory.createSocket(plain, host, plain.port, true) as SSLSocket
    tls.useClientMode = false
    val tlsInput = BufferedInputStream(tls.inputStream)
    // The connection serves requests until the client closes it; a Connection: close header is
    // ignored, where a real server would close after replying.
    while (true) {
      val head = readHead(tlsInput) ?: return
      val (method, path) = head.first().split(" ").let { it[0] to it[1] }
      val headers = head.drop(1).associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
      // A chunked request body is not decoded: with no Content-Length the body is read as empty,
      // where a real HTTP/1.1 server accepts chunked bodies.
      val length = headers.entries.firstOrNull { it.key.equals("Content-Length", true) }?.value?.toInt() ?: 0
      val body = ByteArray(length).also { var read = 0; while (read < length) read += tlsInput.read(it, read, length - read) }
      val response = runCatching { handler(Request(method, URI("https://$host$path"), headers, body)) }
        .getOrElse { Response(500, it.toString().toByteArray()) }
      write(tls.outputStream, response)
    }
  }

  private fun write(output: OutputStream, response: Response) {
    // The reason phrase is always X, where real servers send one such as OK; HTTP clients go by
    // the code.
    val head = StringBuilder("HTTP/1.1 ${response.code} X\r\nContent-Length: ${response.body.size}\r\n")
    response.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
    output.write(head.append("\r\n").toString().toByteArray())
    // A HEAD request gets the body too, which a real server leaves out.
    output.write(response.body)
    output.flush()
  }

  private fun readHead(input: InputStream): List<String>? {
    val lines = mutableListOf<String>()
    val line = StringBuilder()
    while (true) {
      val next = input.read()
      if (next < 0) return null
      if (next == '\n'.code) {
        val text = line.toString().trimEnd('\r')
        if (text.isEmpty()) return lines.takeIf { it.isNotEmpty() }
        lines += text
        line.clear()
      } else {
        line.append(next.toChar())
      }
    }
  }

  override fun close() {
    server.close()
    workers.shutdownNow()
  }
}
