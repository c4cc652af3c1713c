package ai.talraren.smartconnect.alarm

import ai.talraren.smartconnect.alarm.VscEmergencyRingPlan.Decision
import ai.talraren.smartconnect.alarm.VscEmergencyRingPlan.Ringing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VscAlarmRulesTest {
  private val a = "vsc_notification_" + "a".repeat(32)
  private val b = "vsc_notification_" + "b".repeat(32)
  private val now = 1_000_000L

  private fun alarm() = mapOf<String, Any?>(
    "key" to "standup-1", "title" to "T", "body" to "B", "fireAtEpochMillis" to System.currentTimeMillis() + 60_000.0, "snoozeMinutes" to 10.0,
  )

  private fun plan(vararg edits: Pair<String, Any?>) =
    mapOf<String, Any?>("ownerGeneration" to "gen-aaaa0001", "sequence" to 2.0, "alarms" to listOf(alarm())) + edits

  private fun rejection(plan: Map<String, Any?>) = runCatching { VscAlarmPlanParser.parse(listOf(plan)) }.exceptionOrNull()?.message

  @Test
  fun planParsingReadsAPlanAndRejectsEachMalformedPart() {
    val parsed = VscAlarmPlanParser.parse(listOf(plan())).single()
    assertEquals(listOf("gen-aaaa0001", 2L, "plan:gen-aaaa0001", "standup-1"), listOf(parsed.ownerGeneration, parsed.sequence, parsed.scope, parsed.alarms.single().key))
    assertEquals(
      listOf(
        "Alarm plan generation is invalid.",
        "Alarm plan sequence is invalid.",
        "Alarm plan contains missing or unexpected members.",
        "Alarm plan alarms are invalid.",
        "Alarm plan alarms are invalid.",
      ),
      listOf(
        rejection(plan("ownerGeneration" to "Gen-AAAA0001")),
        rejection(plan("sequence" to 2.5)),
        rejection(plan("extra" to 1)),
        rejection(plan("alarms" to List(61) { alarm() })),
        rejection(plan("alarms" to listOf("standup-1"))),
      ),
    )
  }

  @Test
  fun storeKeepsAGenerationsPlanAndSetsItsLifecycleOnlyForTheStoredSequence() {
    val context = RuntimeEnvironment.getApplication()
    val plan = VscAlarmPlanParser.parse(listOf(plan())).single()
    assertTrue(VscAlarmStore.putPlan(context, plan))
    assertEquals(plan, VscAlarmStore.plan(context, "gen-aaaa0001"))
    assertFalse(VscAlarmStore.setLifecycle(context, "gen-aaaa0001", 1, VscAlarmStore.LIFECYCLE_SCHEDULED))
    assertEquals(listOf(plan), VscAlarmStore.unscheduledPlans(context))
    assertTrue(VscAlarmStore.setLifecycle(context, "gen-aaaa0001", 2, VscAlarmStore.LIFECYCLE_SCHEDULED))
    assertEquals(emptyList<VscAlarmPlan>(), VscAlarmStore.unscheduledPlans(context))
  }

  @Test
  fun ringPlanDecidesFromWhatIsRingingRememberedAndOpen() {
    val config = VscEmergencyRingPlan.DEFAULT_CONFIG
    val message = VscEmergencyRingContract.Ring(a, null, "Help", "Body", null)
    val live = Ringing(b, null, "Other", "Words", now + 60_000)
    // A new alarm takes over the one sounding and rings for the configured time.
    assertEquals(
      Decision.Ring(Ringing(a, null, "Help", "Body", now + 180_000), replaces = b),
      VscEmergencyRingPlan.decide(message, live, emptyMap(), config, now),
    )
    // The alarm already sounding takes the new words but keeps its end.
    assertEquals(
      Decision.Refresh(live.copy(title = "Help", body = "Body")),
      VscEmergencyRingPlan.decide(message.copy(notificationId = b), live, emptyMap(), config, now),
    )
    // The memory as stored: a remembered alarm is ignored, one already open here holds.
    val memory = VscEmergencyRingPlan.decodeRemembered(VscEmergencyRingPlan.encodeRemembered(mapOf(a to now + 1_000, b to now)), now)
    assertEquals(mapOf(a to now + 1_000), memory)
    assertEquals(Decision.Ignore("remembered"), VscEmergencyRingPlan.decide(message, live, memory, config, now))
    assertEquals(Decision.Hold(a), VscEmergencyRingPlan.decide(message, live, emptyMap(), config, now, open = memory))
  }

  @Test
  fun acknowledgementsKeepTheirFirstOperationIdAndSurviveTheirEncoding() {
    val operation = UUID.randomUUID().toString()
    val sos = "vsc_sos_" + "c".repeat(32)
    val queued = VscEmergencyRingPlan.addAcknowledgement(emptyList(), a, now, operation, sos, "bad household")
    assertEquals(listOf(VscEmergencyRingPlan.Acknowledgement(a, now, operation, sos, null)), queued)
    assertEquals(queued, VscEmergencyRingPlan.addAcknowledgement(queued, a, now + 1, UUID.randomUUID().toString(), null, null))
    assertEquals(emptyList<Any>(), VscEmergencyRingPlan.addAcknowledgement(emptyList(), a, now, "op-1", null, null))
    assertEquals(queued, VscEmergencyRingPlan.decodeAcknowledgements(VscEmergencyRingPlan.encodeAcknowledgements(queued)))
  }
}
