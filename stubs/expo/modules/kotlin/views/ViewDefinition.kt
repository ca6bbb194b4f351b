// Stand-in for expo-modules-core: the View block of a module definition. The host creates the
// view, sets props (a batch ends with OnViewDidUpdateProps), calls its functions and destroys it.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunction
import kotlin.reflect.KClass

class ViewDefinition(
  private val type: KClass<out View>,
  private val props: Map<String, (View, Any?) -> Unit>,
  private val functions: Map<String, AsyncFunction>,
  val events: List<String>,
  private val onUpdated: ((View) -> Unit)?,
  private val onDestroyed: ((View) -> Unit)?,
) {
  fun create(context: Context, appContext: AppContext): View =
    type.java.getDeclaredConstructor(Context::class.java, AppContext::class.java)
      .apply { isAccessible = true }
      .newInstance(context, appContext)

  fun setProps(view: View, values: Map<String, Any?>) {
    values.forEach { (name, value) -> (props[name] ?: error("No prop $name"))(view, value) }
    onUpdated?.invoke(view)
  }

  fun call(view: View, name: String, arguments: List<Any?>, promise: Promise) {
    (functions[name] ?: error("No view function $name")).call(listOf(view) + arguments, promise)
  }

  fun destroy(view: View) {
    onDestroyed?.invoke(view)
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val type: KClass<T>) {
  val props = linkedMapOf<String, (View, Any?) -> Unit>()
  val functions = linkedMapOf<String, AsyncFunction>()
  private val events = mutableListOf<String>()
  private var onUpdated: ((View) -> Unit)? = null
  private var onDestroyed: ((View) -> Unit)? = null

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified V> Prop(name: String, noinline body: (T, V) -> Unit) {
    // Expo converts the incoming value to V with its type converters; this stub only casts it, so
    // a value of another type fails the cast.
    props[name] = { view, value -> body(view as T, value as V) }
  }

  fun function(name: String, parameters: List<KClass<*>>, body: (Array<Any?>) -> Any?) =
    AsyncFunction(name, listOf(type) + parameters, body).also { functions[name] = it }

  /**
   * Arguments are likewise cast, not converted, so each must already have its parameter's type.
   */
  inline fun <reified P0> AsyncFunction(name: String, noinline body: (T, P0) -> Any?) =
    function(name, listOf(P0::class)) { body(it[0] as T, it[1] as P0) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (T, P0, P1, P2) -> Any?) =
    function(name, listOf(P0::class, P1::class, P2::class)) { body(it[0] as T, it[1] as P0, it[2] as P1, it[3] as P2) }

  fun OnViewDidUpdateProps(body: (T) -> Unit) {
    onUpdated = { body(it as T) }
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onDestroyed = { body(it as T) }
  }

  fun build() = ViewDefinition(type, props, functions, events, onUpdated, onDestroyed)
}
