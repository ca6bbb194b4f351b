// Stand-in for expo-modules-core: CSS props (border, shadow, ...) are drawn by the renderer, which
// does not run here, so the decorator adds none.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() = Unit
