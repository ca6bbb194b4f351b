// Stand-in for expo-modules-core's task manager lookup, which expo-notifications calls on every
// push: the app has no task manager module, so there is no task service.
package expo.modules.interfaces.taskManager

import android.content.Context

object TaskServiceProviderHelper {
  @Suppress("UNUSED_PARAMETER")
  fun getTaskServiceImpl(context: Context): TaskServiceInterface? = null
}
