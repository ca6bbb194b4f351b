// Stand-in for expo-modules-core: the host's context as Expo modules and views see it. It creates
// the registered modules, their views, and delivers module and view events to the JavaScript side.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.ViewDefinition
import java.lang.ref.WeakReference

class AppContext(
  context: Context,
  /** Receives (module or view, event name, payload) for every event sent to JavaScript. */
  private val events: (Any, String, Map<String, Any?>) -> Unit,
) {
  private val reactContextHolder = WeakReference(context)
  private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()

  val reactContext: Context?
    get() = reactContextHolder.get()

  val currentActivity: Activity?
    get() = (reactContext as? ReactContext)?.currentActivity

  fun register(module: Module): ModuleDefinitionData {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
    return definition
  }

  fun definition(name: String): ModuleDefinitionData? = modules[name]?.second

  fun module(name: String): Module? = modules[name]?.first

  /** Creates the module's view of the given name, as the renderer does for a new native view. */
  fun createView(moduleName: String, context: Context): Pair<View, ViewDefinition> {
    val view = definition(moduleName)?.view ?: error("No view in $moduleName")
    return view.create(context, this) to view
  }

  fun destroy() {
    modules.values.forEach { (_, definition) -> definition.onDestroy?.invoke() }
    modules.clear()
  }

  internal fun emit(source: Any, name: String, body: Map<String, Any?>) = events(source, name, body)
}
