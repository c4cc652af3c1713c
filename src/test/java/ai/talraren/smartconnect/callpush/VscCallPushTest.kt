/*
 * Drives a started Device with text commands and checks the lines it prints. The commands are
 * pushes (JSON data plus a priority), taps on notifications and calls into native modules. The
 * tests cover call pushes ringing through Telecom or a notification fallback, call waiting,
 * declines, ended pushes, emergency pushes, token events and the launcher badge. Helpers build
 * each push from a base map holding vsc_schema "1". They read lifecycle states and ring
 * diagnostics back from the output by regex. Tests that check diagnostics drain them first, so the
 * final check sees only their own rings.
 */
package ai.talraren.smartconnect.callpush

import ai.talraren.host.Device
import ai.talraren.host.TelecomStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VscCallPushTest {
  /**
   * The data map always carries vsc_schema "1", and the given pairs are added after it, so a pair
   * with the same key would replace it; priority defaults to high.
   */
  private fun push(vararg data: Pair<String, String>, priority: String = "high") =
    "push ${Device.json(mapOf("vsc_schema" to "1") + data)} $priority"

  /** An incoming-call push; [n] picks its call id and UUID. */
  private fun ring(n: Int, expires: String = "4070908800") = push(
    "vsc_event" to "call_ring", "vsc_call_id" to "call-910$n", "vsc_call_uuid" to "00000000-0000-0000-0000-00000000910$n",
    "vsc_call_type" to "audio", "vsc_expires_at" to expires,
  )

  /**
   * Uses the same call id and UUID as ring(n), so ended(3) matches ring(3); it carries no call
   * type or expiry.
   */
  private fun ended(n: Int) = push("vsc_event" to "call_ended", "vsc_call_id" to "call-910$n", "vsc_call_uuid" to "00000000-0000-0000-0000-00000000910$n")

  /**
   * The arguments are serialized as a JSON array, so a call with no arguments sends an empty
   * array.
   */
  private fun call(target: String, vararg args: Any?) = "call $target ${Device.json(args.toList())}"

  /** The call events among [lines], each as "callId state". */
  private fun states(lines: List<String>) = lines.mapNotNull {
    // Matches only lines whose JSON has callId followed by state; the filter drops
    // endpoints-changed so tests compare just the states they assert.
    Regex("onCallLifecycle \\{\"callId\":\"([^\"]+)\",\"state\":\"([^\"]+)\"").find(it)?.let { m -> "${m.groupValues[1]} ${m.groupValues[2]}" }
  }.filter { !it.endsWith("endpoints-changed") }

  /** The outcome and reason of each recorded ring, then whether a second take is empty. */
  private fun diagnostics(device: Device): List<String> {
    // The first take must come back as one result line, since single() below fails otherwise; the
    // second take being an empty array shows that taking clears the records.
    val taken = device.lines(call("VscCallPush.takeRingDiagnostics"))
    assertEquals(listOf("result VscCallPush.takeRingDiagnostics []"), device.lines(call("VscCallPush.takeRingDiagnostics")))
    // Each record becomes "outcome reason", for example "not-rung busy".
    return Regex("\"outcome\":\"([^\"]+)\",\"reason\":\"([^\"]+)\"").findAll(taken.single()).map { "${it.groupValues[1]} ${it.groupValues[2]}" }.toList()
  }

  @Test
  fun aCallPushRingsThroughTelecomAndRegisterCallAdoptsTheAnsweredCall() {
    val device = Device().start()
    // Discards diagnostics left by earlier work so only this test's rings are counted at the end.
    device.lines(call("VscCallPush.takeRingDiagnostics"))
    // ring(1) is sent twice and only the last line, the notifications listing, is checked.
    assertEquals("notification 24011 vsc_calls \"Smart Connect caller\" \"Incoming call\" [Decline] [Answer]", device.lines(ring(1), ring(1), "notifications").last())
    // Tapping Answer alone only reaches answer-requested; registerCall with the same call id and
    // the approved action complete it, and the window line shows MainActivity in front.
    val answered = device.lines("tap 24011 Answer", call("VscCallLifecycle.registerCall", "call-9101", "Alice", "incoming", "audio"), "action approve", "window")
    assertEquals(listOf("call-9101 answer-requested", "call-9101 answered", "call-9101 action-completed"), states(answered))
    assertTrue(answered.last().startsWith("window MainActivity"))
    // A second call during this one waits; the first push again is not rung again.
    assertTrue(device.lines(ring(2), ring(1), "notifications").any { it.startsWith("notification 24024 vsc_calls \"Smart Connect call waiting\"") })
    // Switch on the waiting call shows up as a ring-pressed state and as a pending press of kind
    // switch that takeIncomingCallPress hands back.
    val switched = device.lines("tap 24024 Switch", call("VscCallLifecycle.takeIncomingCallPress"))
    assertEquals(listOf("call-9102 ring-pressed"), states(switched))
    assertEquals("result VscCallLifecycle.takeIncomingCallPress {\"callId\":\"call-9102\",\"press\":\"switch\"}", switched.last())
    // single() requires exactly one recorded Telecom call, so neither ring(2) nor the repeated
    // ring(1) created another.
    assertEquals(listOf("call-9101 ended"), states(device.lines("telecom hangup", "action approve")).filter { it.endsWith("ended") })
    assertTrue(TelecomStandIn.calls.single().ended)
    assertEquals(listOf("not-rung busy"), diagnostics(device))
  }

  @Test
  fun withoutTelecomAFallbackRingIsAnsweredOrDeclinedAndExpiredOrMalformedPushesAreNotRung() {
    val device = Device().start()
    // With MANAGE_OWN_CALLS off, rings take the notification fallback, as the fallback
    // prerequisite diagnostics show.
    device.lines("permission MANAGE_OWN_CALLS off", call("VscCallPush.takeRingDiagnostics"))
    // In order: a ring that expired (expires 1000), a call_ring with no UUID, type or expiry, then
    // a valid ring(3). The indexes assume one output line per command, so ringing[3] is the
    // notifications line and ringing[4] the incomingCallRing result.
    val ringing = device.lines(ring(3, expires = "1000"), push("vsc_event" to "call_ring", "vsc_call_id" to "x"), ring(3), "notifications", call("VscCallLifecycle.incomingCallRing"))
    assertEquals("notification 24018 vsc_calls \"Smart Connect caller\" \"Incoming call\" [Decline] [Answer]", ringing[3])
    assertTrue(ringing[4].startsWith("result VscCallLifecycle.incomingCallRing {\"callId\":\"call-9103\",\"startedAtMs\":"))
    // After Answer, incomingCallRing returns null, so the press ends the ring state.
    val answered = device.lines("tap 24018 Answer", call("VscCallLifecycle.takeIncomingCallPress"), call("VscCallLifecycle.incomingCallRing"))
    assertEquals(listOf("call-9103 ring-pressed"), states(answered))
    assertEquals(listOf("result VscCallLifecycle.takeIncomingCallPress {\"callId\":\"call-9103\",\"press\":\"answer\"}", "result VscCallLifecycle.incomingCallRing null"), answered.takeLast(2))
    // The answered call lives while its service runs; once it stops, a push that it ended frees the ring.
    device.lines(ended(3), call("VscCallLifecycle.stopCallService"), ended(3))
    val declined = device.lines(ring(4), "tap 24018 Decline", call("VscCallLifecycle.takeIncomingCallPress"), "notifications")
    // Decline yields a decline press and removes the notification.
    assertEquals(listOf("result VscCallLifecycle.takeIncomingCallPress {\"callId\":\"call-9104\",\"press\":\"decline\"}", "notification none"), declined.takeLast(2))
    // The two fallback records match the two rings that showed a notification.
    assertEquals(
      listOf("not-rung expired", "not-rung unreadable", "fallback prerequisite", "fallback prerequisite"),
      diagnostics(device),
    )
  }

  @Test
  fun aDeclineOrAnEndedCallPushStopsTheTelecomRingForGood() {
    val device = Device().start()
    // Discards earlier diagnostics so the final check holds just this test's records.
    device.lines(call("VscCallPush.takeRingDiagnostics"))
    // With no module to ask, Decline rejects the call at once.
    assertEquals(listOf("notification none"), device.lines(ring(6), "tap 24011 Decline", "notifications").takeLast(1))
    // Sends ring(5), its ended push, an ended push with no ids, then ring(5) again; no
    // notification remains afterwards.
    assertEquals(listOf("notification none"), device.lines(ring(5), ended(5), push("vsc_event" to "call_ended"), ring(5), "notifications").filter { it.startsWith("notification") })
    // Exactly two Telecom calls are recorded, and both are ended.
    assertEquals(listOf(true, true), TelecomStandIn.calls.map { it.ended })
    // Refused as a replay, or as busy while another test's call service still runs in this JVM.
    assertEquals(listOf("ended stopped-ring", "not-rung"), diagnostics(device).map { it.removeSuffix(" replay").removeSuffix(" busy") })
  }

  @Test
  fun anEmergencyPushRingsUntilOpenedAcknowledgedOrStopped() {
    val device = Device().start()
    // help(n) appends n twice to each id, so help(1) gives entry + "11", which takeEmergencyOpen
    // must return.
    val entry = "vsc_notification_0123456789abcdef0123456789abcd"
    fun help(n: Int, event: String = "help_ring") = push(
      "vsc_event" to event, "vsc_notification" to "$entry$n$n", "vsc_sos_id" to "vsc_sos_0123456789abcdef0123456789abcd$n$n", "vsc_household_id" to "vsc_household_home01",
    )
    // Takes the notification id from the second space-separated word of the last notifications
    // line, so taps need no fixed id.
    fun notice() = device.lines("notifications").last().split(' ')[1]
    // A help_ring with no entry or ids shows nothing; drop(1) skips the push's own output line.
    assertEquals(listOf("notification none"), device.lines(push("vsc_event" to "help_ring"), "notifications").drop(1))
    device.lines(help(1))
    // Open hands the entry to takeEmergencyOpen once; the second take returns null.
    assertEquals(listOf("result VscAlarm.takeEmergencyOpen \"${entry}11\"", "result VscAlarm.takeEmergencyOpen null"),
      device.lines("tap ${notice()} Open", call("VscAlarm.takeEmergencyOpen"), call("VscAlarm.takeEmergencyOpen")).drop(1))
    device.lines(help(2))
    val acknowledged = device.lines("tap ${notice()} I see it", call("VscAlarm.pendingEmergencyAcknowledgements")).last()
    assertTrue(acknowledged, acknowledged.contains("\"sosId\":\"vsc_sos_0123456789abcdef0123456789abcd22\",\"householdId\":\"vsc_household_home01\""))
    // help_ring_stop with the same ids removes the ring; drop(2) skips the two push lines.
    assertEquals(listOf("notification none"), device.lines(help(3), help(3, "help_ring_stop"), "notifications").drop(2))
  }

  @Test
  fun theTokenReachesListenersAndABadgePushSetsTheLauncherBadge() {
    val device = Device().start()
    // The token is random for each process, so only its prefix is checked.
    assertTrue(device.lines(call("VscCallPush.getCurrentToken")).single().startsWith("result VscCallPush.getCurrentToken \""))
    assertEquals(
      "result VscCallPush.platformCapability {\"configured\":true,\"nativeHandoffReady\":true,\"platform\":\"android\",\"transport\":\"fcm-data\",\"badgeSync\":true,\"ringDiagnostics\":true}",
      device.lines(call("VscCallPush.platformCapability")).single(),
    )
    // A 40-character token is reported as available and "short" as invalidated; sending the long
    // token again makes getCurrentToken return it.
    val token = "t".repeat(40)
    assertEquals(
      listOf(
        "event VscCallPush.onCallPushToken {\"platform\":\"android\",\"state\":\"available\",\"token\":\"$token\"}",
        "event VscCallPush.onCallPushToken {\"platform\":\"android\",\"state\":\"invalidated\"}",
        "result VscCallPush.getCurrentToken \"$token\"",
      ),
      device.lines("listen VscCallPush onCallPushToken", "token $token", "token short").filter { it.startsWith("event") }.takeLast(2) +
        device.lines("token $token", call("VscCallPush.getCurrentToken")).takeLast(1),
    )
    // A count of 5 sets the badge as given, 1500 is capped at 999, and "many" sets no badge.
    val badges = device.lines(push("vsc_event" to "badge", "vsc_badge_count" to "5"), push("vsc_event" to "badge", "vsc_badge_count" to "1500"), push("vsc_event" to "badge", "vsc_badge_count" to "many"))
    assertEquals(listOf("badge 5", "badge 999"), badges.filter { it.startsWith("badge") })
  }
}
