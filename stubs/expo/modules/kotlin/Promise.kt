// Stand-in for expo-modules-core (no compiled artifact is served): the promise that an Expo
// async function settles; whoever plays JavaScript implements it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
