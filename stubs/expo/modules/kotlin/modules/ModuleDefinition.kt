// Stand-in for expo-modules-core: the module definition DSL, keeping each definition so that the
// host can call a function, read a constant, or create the view by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunction
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val functions: Map<String, AsyncFunction>,
  val asyncFunctions: Map<String, AsyncFunction>,
  val events: List<String>,
  val view: ViewDefinition?,
  val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name = ""
  val constants = linkedMapOf<String, () -> Any?>()
  val functions = linkedMapOf<String, AsyncFunction>()
  val asyncFunctions = linkedMapOf<String, AsyncFunction>()
  val events = mutableListOf<String>()
  var view: ViewDefinition? = null
  var onDestroy: (() -> Unit)? = null

  fun Name(value: String) {
    name = value
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <T : android.view.View> View(type: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(body).build()
  }

  fun function(name: String, parameters: List<KClass<*>>, body: (Array<Any?>) -> Any?) =
    AsyncFunction(name, parameters, body).also { functions[name] = it }

  fun asyncFunction(name: String, parameters: List<KClass<*>>, body: (Array<Any?>) -> Any?) =
    AsyncFunction(name, parameters, body).also { asyncFunctions[name] = it }

  /**
   * Synchronous functions take at most one parameter here, while expo-modules-core accepts more.
   */
  inline fun <reified R> Function(name: String, noinline body: () -> R) =
    function(name, emptyList()) { body() }

  // A member extension, so that a lambda without parameters resolves to the member above first.
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    function(name, listOf(P0::class)) { body(it[0] as P0) }

  /**
   * There is no AsyncFunction without parameters or with four, both of which expo-modules-core
   * has.
   */
  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) =
    asyncFunction(name, listOf(P0::class)) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) =
    asyncFunction(name, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> Any?,
  ) = asyncFunction(name, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> Any?,
  ) = asyncFunction(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4, P5) -> Any?,
  ) = asyncFunction(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class, P5::class)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4, P5, P6) -> Any?,
  ) = asyncFunction(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class, P5::class, P6::class)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6)
  }

  fun build() = ModuleDefinitionData(name, constants, functions, asyncFunctions, events, view, onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()
