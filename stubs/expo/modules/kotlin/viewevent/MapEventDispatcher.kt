// Stand-in for expo-modules-core: a view event named after its property; calling it delivers the
// payload to the JavaScript side through the view's AppContext.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.appContext.emit(view, property.name, body) }
}
