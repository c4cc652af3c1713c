package ai.talraren.smartconnect.elapsedclock

import android.os.SystemClock
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Monotonic elapsed time since boot, in milliseconds. Unlike wall-clock time it
 * does not jump with wall-clock changes.
 */
class VscElapsedClockModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VscElapsedClock")

    Function("elapsedRealtimeMs") {
      // Dividing by a Double keeps the sub-millisecond fraction: 1_500_000 ns gives 1.5 ms.
      SystemClock.elapsedRealtimeNanos() / 1_000_000.0
    }
  }
}
