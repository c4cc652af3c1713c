/*
 * Tests the emergency ring through a Device that takes text commands such as "call VscAlarm.…",
 * "notifications", "screenshot", "wait", "swipe" and "tap", and returns the output lines these
 * tests compare. A test configures or starts a ring with calls, then reads its state back from the
 * one JSON line of emergencyCapability, which the two helpers cut apart by key. Each test starts
 * its own Device before it sends any command, and several send a batch to one lines call and index
 * into the joined output. The tests cover the ring's screen and end, volume restore at start-up,
 * the ways to stop a ring, the acknowledgement queue, configuration bounds, and the capability and
 * settings openers.
 */
package ai.talraren.smartconnect.alarm

import ai.talraren.host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class VscEmergencyRingTest {
  /**
   * A full-length notification entry; stopEmergencyRing takes it, while the shortened
   * vsc_notification_0123 further down is rejected as invalid.
   */
  private val entry = "vsc_notification_0123456789abcdef0123456789abcdef"

  /**
   * Keeps the text after the "ringing" key up to the next comma, so it yields either null or the
   * quoted ring id; single() fails the test unless the capability call prints exactly one line.
   */
  private fun ringing(device: Device) =
    device.lines("call VscAlarm.emergencyCapability").single().substringAfter("\"ringing\":").substringBefore(',')

  /**
   * Keeps everything after the "alarmVolume" key to the end of the line, which is why the expected
   * values end with an extra brace that closes the outer object.
   */
  private fun alarmVolume(device: Device) =
    device.lines("call VscAlarm.emergencyCapability").single().substringAfter("\"alarmVolume\":")

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun aTestRingShowsItsScreenAndStopsWhenItsTimeIsUp() {
    // The config sets a 120-second ring, 900 seconds to remember, and a floor of 50 percent on the
    // alarm volume that the next assertion checks.
    val device = Device().start()
    device.lines("call VscAlarm.configureEmergencyRing [{\"ringSeconds\":120,\"rememberSeconds\":900,\"minimumAlarmVolumePercent\":50}]")
    // Starts a 5-second test ring, which should return true.
    assertEquals(listOf("result VscAlarm.testEmergencyRing true"), device.lines("call VscAlarm.testEmergencyRing [5]"))
    // The ring raises the alarm volume to half of 7, rounded up, and gives it back when it ends.
    assertEquals("{\"current\":4,\"max\":7}}", alarmVolume(device))
    val notice = device.lines("notifications").single()
    assertTrue(notice.endsWith("\"Test emergency alert\" \"This is how a call for help rings on this phone. Nothing was sent to anyone.\" [I see it] [Open]"))
    val file = File.createTempFile("emergency", ".png")
    // The screenshot must show VscEmergencyActivity at 320x470.
    assertEquals(listOf("screenshot VscEmergencyActivity 320x470 $file"), device.lines("screenshot $file"))
    // The NATIVE graphics mode on this test makes Robolectric draw real pixels, so the colour read
    // at (5, 5) reflects the emergency screen's background.
    assertEquals(0xFF142420.toInt(), ImageIO.read(file).getRGB(5, 5))
    // While the test ring plays, the capability names it by its fixed id "vsc-emergency-test".
    assertEquals("\"vsc-emergency-test\"", ringing(device))
    // After the wait, the notice is gone and MainActivity is back in front; containsAll ignores
    // the order of these lines.
    assertTrue(device.lines("wait 4", "notifications", "window").containsAll(listOf("notification none", "window MainActivity secure=false lightNavigationBars=false finishing=false")))
    assertEquals("null", ringing(device))
    // The volume goes back to 0, its level before the ring raised it to 4.
    assertEquals("{\"current\":0,\"max\":7}}", alarmVolume(device))
  }

  @Test
  fun aVolumeRaiseLeftByADeadProcessIsGivenBackWhenTheModuleStarts() {
    val context = RuntimeEnvironment.getApplication()
    // The alarm stream sits at 5 and a saved record says it was raised from 2 to 5, the state a
    // process would leave if it died mid-ring.
    context.getSystemService(android.media.AudioManager::class.java)!!.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 5, 0)
    VscEmergencyRingStore.saveVolume(context, VscEmergencyRingPlan.SavedVolume(original = 2, raisedTo = 5))
    val device = Device().start()
    // Starting the Device alone puts the volume back to the recorded original 2.
    assertEquals("{\"current\":2,\"max\":7}}", alarmVolume(device))
    // The restore also clears the saved record, so a later start cannot restore a second time.
    assertEquals(null, VscEmergencyRingStore.savedVolume(context))
  }

  @Test
  fun stopEmergencyRingASwipeOrAPressStopsARing() {
    val device = Device().start()
    // Starts a 30-second ring and stops it by its id with the reason "closed", all in one batch.
    val stopped = device.lines("call VscAlarm.testEmergencyRing [30]", "call VscAlarm.stopEmergencyRing [\"vsc-emergency-test\", \"closed\"]", "notifications", "window")
    // The first three lines are the two results and the empty notification list; the window line
    // comes fourth and is checked on its own.
    assertEquals(listOf("result VscAlarm.testEmergencyRing true", "result VscAlarm.stopEmergencyRing true", "notification none"), stopped.take(3))
    assertTrue(stopped[3].startsWith("window MainActivity"))
    device.lines("call VscAlarm.testEmergencyRing [30]")
    // The notification line's second space-separated word is its id, which the swipe and tap
    // commands need.
    val id = device.lines("notifications").single().split(' ')[1]
    // Swiping the notice away stops the ring and brings MainActivity back.
    assertTrue(device.lines("swipe $id", "window").last().startsWith("window MainActivity"))
    assertEquals("null", ringing(device))
    // "I see it" on the notice opens the emergency screen's press, which stops the ring and opens the app.
    device.lines("call VscAlarm.testEmergencyRing [30]")
    assertTrue(device.lines("tap $id I see it", "window").last().startsWith("window MainActivity"))
    assertEquals("null", ringing(device))
  }

  @Test
  fun anAcknowledgedStopIsQueuedUntilConfirmedAndBadInputIsRejected() {
    val device = Device().start()
    val lines = device.lines(
      "call VscAlarm.stopEmergencyRing [\"$entry\", \"acknowledged\"]",
      "call VscAlarm.pendingEmergencyAcknowledgements",
      "call VscAlarm.confirmEmergencyAcknowledgement [\"$entry\"]",
      "call VscAlarm.pendingEmergencyAcknowledgements",
      "call VscAlarm.stopEmergencyRing [\"vsc_notification_0123\", \"acknowledged\"]",
      "call VscAlarm.stopEmergencyRing [\"$entry\", \"opened\"]",
      "call VscAlarm.confirmEmergencyAcknowledgement [\"VSC\"]",
    )
    // With no ring playing the stop returns false, yet the next line shows the acknowledgement was
    // still queued.
    assertEquals("result VscAlarm.stopEmergencyRing false", lines[0])
    // The queued entry carries a millisecond timestamp, a 36-character operation id of hex digits
    // and dashes, and null sosId and householdId.
    assertTrue(Regex("result VscAlarm.pendingEmergencyAcknowledgements \\[\\{\"notificationId\":\"$entry\",\"acknowledgedAtEpochMs\":\\d+,\"operationId\":\"[0-9a-f-]{36}\",\"sosId\":null,\"householdId\":null}]").matches(lines[1]))
    // Confirming the entry empties the queue; then a shortened entry, the reason "opened" and the
    // entry "VSC" are each rejected with the module's message.
    assertEquals(
      listOf(
        "result VscAlarm.confirmEmergencyAcknowledgement true",
        "result VscAlarm.pendingEmergencyAcknowledgements []",
        "rejected VscAlarm.stopEmergencyRing Emergency entry is invalid.",
        "rejected VscAlarm.stopEmergencyRing Emergency stop reason is invalid.",
        "rejected VscAlarm.confirmEmergencyAcknowledgement Emergency entry is invalid.",
      ),
      lines.drop(2),
    )
  }

  @Test
  fun configureEmergencyRingTakesExactlyItsKeysWithinBounds() {
    val device = Device().start()
    // One valid config, one with an unknown extra key, one with ringSeconds 9, and a 2-second test
    // ring, in that order.
    val lines = device.lines(
      "call VscAlarm.configureEmergencyRing [{\"ringSeconds\":120,\"rememberSeconds\":900,\"minimumAlarmVolumePercent\":50}]",
      "call VscAlarm.configureEmergencyRing [{\"ringSeconds\":120,\"rememberSeconds\":900,\"extra\":1}]",
      "call VscAlarm.configureEmergencyRing [{\"ringSeconds\":9,\"rememberSeconds\":900}]",
      "call VscAlarm.testEmergencyRing [2]",
    )
    assertEquals(
      listOf(
        "result VscAlarm.configureEmergencyRing null",
        "rejected VscAlarm.configureEmergencyRing Emergency ring configuration is invalid.",
        "rejected VscAlarm.configureEmergencyRing Emergency ring configuration is out of bounds.",
        "rejected VscAlarm.testEmergencyRing Test ring length is invalid.",
      ),
      lines,
    )
    // The stored config is still the first accepted one, so the rejected calls did not overwrite
    // it.
    assertEquals(VscEmergencyRingPlan.Config(120, 900, 50), VscEmergencyRingStore.config(RuntimeEnvironment.getApplication()))
  }

  @Test
  fun capabilityChannelsAndSettingsOpenersAnswer() {
    val device = Device().start()
    val before = device.lines("call VscAlarm.emergencyCapability").single()
    // Before ensureEmergencyChannels, dndChannel is false, nothing rings and notifications are
    // enabled.
    assertTrue(before.contains("\"fullScreenIntent\":\"granted\",\"dndAccess\":\"granted\",\"dndChannel\":false,\"ringing\":null,\"notificationsEnabled\":true"))
    assertEquals(listOf("result VscAlarm.ensureEmergencyChannels true"), device.lines("call VscAlarm.ensureEmergencyChannels"))
    // Turning USE_FULL_SCREEN_INTENT off changes what the next capability read reports.
    val after = device.lines("permission USE_FULL_SCREEN_INTENT off", "call VscAlarm.emergencyCapability").last()
    assertTrue(after.contains("\"fullScreenIntent\":\"denied\",\"dndAccess\":\"granted\",\"dndChannel\":true"))
    // All four emergency channels now exist, each at importance 4.
    assertTrue(after.contains("\"channels\":{\"vsc-emergencies-v1\":4,\"vsc-emergencies-dnd-v1\":4,\"vsc-emergency-ring-v1\":4,\"vsc-emergency-ring-dnd-v1\":4}"))
    // Each opener prints an "opened outside the app" line for its settings action before returning
    // true; the full-screen one also names the package.
    assertEquals(
      listOf(
        "opened outside the app: android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS",
        "result VscAlarm.openDndAccessSettings true",
        "opened outside the app: android.settings.APP_NOTIFICATION_SETTINGS",
        "result VscAlarm.openEmergencyNotificationSettings true",
        "opened outside the app: android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:ai.talraren.smartcalendar",
        "result VscAlarm.openEmergencyFullScreenSettings true",
      ),
      device.lines("call VscAlarm.openDndAccessSettings", "call VscAlarm.openEmergencyNotificationSettings", "call VscAlarm.openEmergencyFullScreenSettings"),
    )
  }
}
