// Stand-in for expo-modules-core: one exported function. Arguments arrive as JavaScript sends them;
// a Promise parameter is filled with the caller's promise, and without one the result resolves it.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

class AsyncFunction(
  val name: String,
  private val parameters: List<KClass<*>>,
  private val body: (Array<Any?>) -> Any?,
) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): AsyncFunction = apply { this.queue = queue }

  fun call(arguments: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        val usesPromise = parameters.any { it == Promise::class }
        val result = body(bind(arguments, promise))
        if (!usesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (error: Exception) {
        promise.reject("ERR_FUNCTION_CALL", error.message ?: error.toString(), error)
      }
    }
    if (queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run.run()
    }
  }

  /** Calls a synchronous function and gives its result. */
  fun callSync(arguments: List<Any?>): Any? = body(bind(arguments, null))

  private fun bind(arguments: List<Any?>, promise: Promise?): Array<Any?> {
    val given = arguments.iterator()
    return Array(parameters.size) { index ->
      if (parameters[index] == Promise::class) promise else convert(given.nextOrNull(), parameters[index])
    }
  }

  private fun Iterator<Any?>.nextOrNull(): Any? = if (hasNext()) next() else null

  // JavaScript numbers arrive as Double.
  private fun convert(value: Any?, type: KClass<*>): Any? = when {
    value !is Number -> value
    type == Int::class -> value.toInt()
    type == Long::class -> value.toLong()
    type == Double::class -> value.toDouble()
    else -> value
  }
}
