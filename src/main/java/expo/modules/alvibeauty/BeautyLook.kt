/*
 * Immutable look values held in one volatile reference; updates swap in whole new objects.
 */
package expo.modules.alvibeauty

data class BeautyLook(
  val smooth: Float, val bright: Float, val warm: Float, val glow: Float, val sat: Float,
  val fair: Float = 0f,
) {
  companion object {
    // Current look, replaced from JS through setLook and setFair
    @Volatile var current: BeautyLook = BeautyLook(0f, 0f, 0f, 0f, 1f, 0f)
  }
}
