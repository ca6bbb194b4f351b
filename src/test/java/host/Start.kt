/*
 * Boots the app in a single Robolectric test, then reads commands from standard input and prints
 * each result. A line's first word picks a command: wait, api.*, asset.publish, page.*, grant, or
 * view.*. A line naming no known command goes to JsHost.call as "Module.method", with an optional
 * JSON array of arguments. Errors are printed and the session goes on until input ends, and main
 * runs the test through JUnit and exits with its outcome.
 */
package host

import com.vallerio.omniwallet.MainActivity
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: boots the app under Robolectric from its manifest and plays the JavaScript
 * side, one command a line (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun session() {
    val app = App()
    val host = app.host
    val activity = app.activity
    host.output = ::println
    println("ready: " + host.modules.keys.sorted().joinToString(" "))
    val input = System.`in`.bufferedReader()
    while (true) {
      // The session ends at end of input; blank lines and lines starting with # are skipped.
      val line = input.readLine()?.trim() ?: break
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      try {
        run(host, activity, line)?.let(::println)
        // Replies that came back with a post were already printed as its result; shown starts at
        // their count, so this prints only replies added later, each once.
        for (page in pages) while (page.shown < page.replies.size) println("page reply " + page.replies[page.shown++])
      } catch (error: Throwable) {
        // Printing the cause unwraps the InvocationTargetException that reflective module calls
        // throw.
        println("error ${(error.cause ?: error)}")
      }
    }
  }

  /** The replies that a page's message received after its line, printed as they arrive. */
  private class PageReplies(val replies: List<String>, var shown: Int)
  private val pages = mutableListOf<PageReplies>()

  private fun run(host: JsHost, activity: MainActivity, line: String): Any? {
    val command = line.substringBefore(' ')
    /**
     * rest is empty when the line has no space.
     */
    val rest = line.substringAfter(' ', "").trim()
    /**
     * Only a rest starting with [ is parsed as arguments; e.g. "Mod.get [1,"a"]" calls Mod.get
     * with 1 and "a".
     */
    val arguments = if (rest.startsWith("[")) JsHost.fromJson(JSONArray(rest)) as List<Any?> else emptyList()
    return when (command) {
      "wait" -> host.advance(rest.toLong(), realTime = true).let { "waited $rest ms" }
      "api.signIn" -> Network.api.signIn(rest.substringBefore(' '), rest.substringAfter(' ')).let { "signed in" }
      "api.signOut" -> Network.api.signOut(rest).let { "signed out" }
      "asset.publish" -> Network.assets.publish(rest.substringBefore(' '), rest.substringAfter(' ')).let { "published" }
      "page.post", "page.isolated" -> rest.split(' ', limit = 3).let { (listener, origin, data) ->
        val page = if (command == "page.post") host.pageWebView() else host.isolatedWebView()
        // The split gives listener, origin, then data, which may hold spaces since the split stops
        // at three parts. Idling after the post lets the page's handlers run before the line's
        // result prints.
        SupportLibReflectionUtil.postFromPage(page ?: error("No page"), listener, data, origin)
          ?.also { host.idle(); pages += PageReplies(it, it.size) }
      }
      "grant" -> shadowOf(activity.application).grantPermissions(*rest.split(' ').toTypedArray()).let { "granted" }
      "api.open" -> Network.api.open(rest).let { "lease open" }
      "api.close" -> Network.api.close(rest).let { "lease closed" }
      "view.create" -> host.createView(rest, activity).let { "view ${it.javaClass.simpleName}" }
      "view.props" -> host.setProps(JsHost.fromJson(JSONTokener(rest).nextValue()) as Map<String, Any?>).let { "props set" }
      "view.call" -> host.callView(rest.substringBefore(' '), JsHost.fromJson(JSONArray(rest.substringAfter(' ', "[]"))) as List<Any?>)
      "view.destroy" -> host.destroyView().let { "view destroyed" }
      else -> host.call(command, arguments)
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // Running through JUnitCore lets the session start from a plain main; the exit code is 0
      // only when the test succeeded.
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      System.exit(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
