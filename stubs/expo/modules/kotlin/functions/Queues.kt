// Stand-in for expo-modules-core: the queue that an async function runs on.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
  DEFAULT,
}
