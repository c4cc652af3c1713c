/*
 * The README's start: runs the app under Robolectric and the host lines of the file named by the
 * system property vsc.host, printing a line for each result, rejection, event and notice.
 */
package ai.talraren.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VscHostStart {
  @Test
  fun start() {
    Device(echo = true).start().runFile(System.getProperty("vsc.host")!!)
  }
}
