package host

/** What a device has and the test JVM lacks: the AndroidKeyStore provider. */
object Device {
  fun install() {
  }
}
