package ai.talraren.smartconnect.alarm

import ai.talraren.host.Device
import org.json.JSONArray
import org.json.JSONObject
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
class VscAlarmTest {
  private fun alarm(key: String, inMs: Long, snooze: Int = 10) = JSONObject(
    mapOf("key" to key, "title" to "T $key", "body" to "B $key", "fireAtEpochMillis" to System.currentTimeMillis() + inMs, "snoozeMinutes" to snooze),
  )

  private fun plan(generation: String, sequence: Int, vararg alarms: JSONObject) =
    JSONObject(mapOf("ownerGeneration" to generation, "sequence" to sequence, "alarms" to JSONArray(alarms.toList())))

  private fun reconcile(bootstrap: String, vararg plans: JSONObject) = "call VscAlarm.reconcile ${JSONArray(listOf(bootstrap, JSONArray(plans.toList())))}"

  /** The keys of the alarms delivered, and "none" when none was scheduled. */
  private fun fired(lines: List<String>) =
    lines.filter { it.startsWith("alarm ") }.map { if (it == "alarm none scheduled") "none" else it.substringAfterLast('/').substringBefore(' ') }

  private fun ringingId(device: Device) = device.lines("notifications").first { "[Dismiss]" in it }.split(' ')[1]

  @Test
  fun reconcileStoresAndSchedulesPlansAndCancelsAGenerationLeftOut() {
    val device = Device().start()
    assertEquals(listOf("result VscAlarm.capability {\"available\":true,\"exact\":true,\"platform\":\"android\"}"), device.lines("call VscAlarm.capability"))
    val first = device.lines(
      reconcile("boot-00000001", plan("gen-aaaa0001", 1, alarm("standup-1", 600_000), alarm("standup-2", 1_800_000)), plan("gen-bbbb0002", 4, alarm("dentist-1", 1_200_000))),
    )
    assertEquals(listOf("result VscAlarm.reconcile {\"bootstrapId\":\"boot-00000001\",\"exact\":true,\"status\":0,\"persisted\":true,\"failures\":[]}"), first)
    val context = RuntimeEnvironment.getApplication()
    assertEquals(listOf("gen-aaaa0001", "gen-bbbb0002"), VscAlarmStore.activeGenerations(context))
    device.lines(reconcile("boot-00000002", plan("gen-aaaa0001", 2, alarm("standup-1", 600_000))))
    assertEquals(listOf("gen-aaaa0001"), VscAlarmStore.activeGenerations(context))
    // Only standup-1 is left: dentist went with its generation, standup-2 with the new sequence.
    assertEquals(listOf("standup-1", "none"), fired(device.lines("alarms", "alarms")))
  }

  @Test
  fun malformedBootstrapIdOrPlanStoresNothing() {
    val device = Device().start()
    val lines = device.lines(
      reconcile("Boot-1", plan("gen-aaaa0001", 1, alarm("standup-1", 600_000))),
      reconcile("boot-00000001", plan("gen-aaaa0001", 1, alarm("standup-1", -1_000))),
      reconcile("boot-00000001", plan("gen-aaaa0001", 1), plan("gen-aaaa0001", 2)),
      "alarms",
    )
    assertEquals(
      listOf(
        "result VscAlarm.reconcile {\"bootstrapId\":null,\"exact\":false,\"status\":2,\"persisted\":false}",
        "rejected VscAlarm.reconcile Alarm time is invalid.",
        "rejected VscAlarm.reconcile Alarm plan generations repeat.",
        "alarm none scheduled",
      ),
      lines,
    )
    assertEquals(emptyList<String>(), VscAlarmStore.activeGenerations(RuntimeEnvironment.getApplication()))
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun anAlarmRingsOnItsScreenSnoozesAndIsDismissed() {
    val device = Device().start()
    device.lines(reconcile("boot-00000001", plan("gen-aaaa0001", 1, alarm("standup-1", 600_000, snooze = 5))))
    assertEquals(listOf("standup-1"), fired(device.lines("alarms")))
    val id = ringingId(device)
    assertTrue(device.lines("notifications").contains("notification $id vsc-alarms-v2 \"T standup-1\" \"B standup-1\" [Snooze 5 minutes] [Dismiss]"))
    val file = File.createTempFile("alarm", ".png")
    assertEquals(listOf("screenshot VscAlarmActivity 320x470 $file"), device.lines("screenshot $file"))
    // The alarm screen's dark background fills the picture.
    assertEquals(0xFF142420.toInt(), ImageIO.read(file).getRGB(5, 5))

    val snoozed = device.lines("tap $id Snooze", "notifications", "window")
    assertTrue(snoozed.any { it.endsWith("\"T standup-1\" \"Alarm snoozed for 5 minutes\"") })
    assertTrue(snoozed.last().startsWith("window MainActivity"))
    assertTrue(Regex(".*/standup-1 after (29\\d|300) s").matches(device.lines("alarms").single()))
    val dismissed = device.lines("tap ${ringingId(device)} Dismiss", "notifications", "alarms")
    assertTrue(dismissed.any { it.endsWith("\"T standup-1\" \"Alarm stopped\"") })
    assertEquals("alarm none scheduled", dismissed.last())
  }

  @Test
  fun aSnoozedAlarmKeepsRingingBesideItsPlansNextAlarmWithTheSameKey() {
    val device = Device().start()
    device.lines(reconcile("boot-00000001", plan("gen-aaaa0001", 1, alarm("standup-1", 600_000, snooze = 5))), "alarms")
    device.lines("tap ${ringingId(device)} Snooze")
    device.lines(reconcile("boot-00000001", plan("gen-aaaa0001", 2, alarm("standup-1", 3_600_000))))
    val due = device.lines("alarms", "alarms", "alarms").filter { it.startsWith("alarm ") }
    assertTrue(Regex(".*/standup-1 after (29\\d|300) s").matches(due[0]))
    assertEquals(listOf("standup-1", "none"), fired(due.drop(1)))
  }

  @Test
  fun theAlarmScreensDismissButtonStopsTheAlarm() {
    val device = Device().start()
    device.lines(reconcile("boot-00000001", plan("gen-aaaa0001", 1, alarm("standup-1", 600_000))), "alarms")
    val buttons = ArrayList<android.view.View>()
    device.foreground!!.window.decorView.findViewsWithText(buttons, "Dismiss", android.view.View.FIND_VIEWS_WITH_TEXT)
    buttons.single().performClick()
    val after = device.lines("notifications", "window")
    assertTrue(after[0].endsWith("\"T standup-1\" \"Alarm stopped\""))
    assertTrue(after[1].startsWith("window MainActivity"))
  }

  @Test
  fun rebootRestoresTheAlarmsStillDue() {
    val device = Device().start()
    val soon = alarm("soon-0001", 3_000)
    device.lines(reconcile("boot-00000001", plan("gen-aaaa0001", 1, soon, alarm("later-001", 900_000))))
    // The wall clock is real here: the first alarm's time passes while the phone is off.
    Thread.sleep(maxOf(0, soon.getLong("fireAtEpochMillis") + 100 - System.currentTimeMillis()))
    assertEquals(listOf("later-001", "none"), fired(device.lines("reboot", "alarms", "alarms")))
  }

  @Test
  fun aPlanRefusedWithoutExactAlarmAccessIsRetriedUntilReconciledAgain() {
    val device = Device().start()
    val refused = device.lines("permission SCHEDULE_EXACT_ALARM off", reconcile("boot-00000001", plan("gen-aaaa0001", 1, alarm("standup-1", 600_000))))
    assertEquals("result VscAlarm.reconcile {\"bootstrapId\":\"boot-00000001\",\"exact\":false,\"status\":2,\"persisted\":true,\"failures\":[\"gen-aaaa0001:1\"]}", refused[1])
    // The retry alarm comes and schedules the plan once access is back.
    val retried = device.lines("permission SCHEDULE_EXACT_ALARM on", "alarms", "alarms")
    assertTrue(retried[1].startsWith("alarm ai.talraren.smartconnect.alarm.RETRY vsc-alarm-retry://ai.talraren.smartcalendar/gen-aaaa0001/1 after"))
    assertEquals(listOf("standup-1"), fired(retried.drop(2)))
    // A plan reconciled again cancels its pending retry.
    device.lines("permission SCHEDULE_EXACT_ALARM off", reconcile("boot-00000001", plan("gen-aaaa0001", 2, alarm("standup-1", 600_000))))
    val again = device.lines("permission SCHEDULE_EXACT_ALARM on", reconcile("boot-00000001", plan("gen-aaaa0001", 2, alarm("standup-1", 600_000))), "alarms", "alarms")
    assertEquals(listOf("standup-1", "none"), fired(again))
  }
}
