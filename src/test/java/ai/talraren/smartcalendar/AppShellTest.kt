package ai.talraren.smartcalendar

import ai.talraren.host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
  @Test
  fun elapsedClockRisesBetweenCalls() {
    val device = Device().start()
    val (first, second) = device.lines("call VscElapsedClock.elapsedRealtimeMs", "call VscElapsedClock.elapsedRealtimeMs")
      .map { it.substringAfterLast(' ').toDouble() }
    assertTrue(second > first)
  }

  @Test
  fun screenPrivacyFollowsSetProtectedAndTheActivityInFront() {
    val device = Device().start()
    assertEquals(
      listOf(
        "result VscScreenPrivacy.capability {\"platform\":\"android\",\"screenshotsRefused\":true,\"switcherCover\":true}",
        "result VscScreenPrivacy.setProtected null",
        "window MainActivity secure=true lightNavigationBars=false finishing=false",
        "result VscScreenPrivacy.setProtected null",
        "window MainActivity secure=false lightNavigationBars=false finishing=false",
      ),
      device.lines(
        "call VscScreenPrivacy.capability", "call VscScreenPrivacy.setProtected [true]", "window",
        "call VscScreenPrivacy.setProtected [false]", "window",
      ),
    )
    assertEquals(listOf("rejected VscScreenPrivacy.setProtected Cannot convert yes to kotlin.Boolean."), device.lines("call VscScreenPrivacy.setProtected [\"yes\"]"))
  }

  @Test
  fun navigationBarIconsFollowNightModeAndBackFinishes() {
    val device = Device().start()
    val lines = device.lines("night on", "window", "night off", "window", "back")
    assertEquals("window MainActivity secure=false lightNavigationBars=false finishing=false", lines[1])
    assertEquals("window MainActivity secure=false lightNavigationBars=true finishing=false", lines[3])
    assertEquals("back MainActivity finishing=true", lines[4])
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun screenshotShowsMainActivity() {
    val file = File.createTempFile("main", ".png")
    val device = Device().start()
    assertEquals(listOf("screenshot MainActivity 320x470 $file"), device.lines("screenshot $file"))
    val image = ImageIO.read(file)
    assertEquals(320, image.width)
    // The placeholder text draws dark pixels on the light window.
    assertTrue((0 until image.height).any { y -> (0 until image.width).any { x -> image.getRGB(x, y) and 0xFF < 0x80 } })
  }
}
