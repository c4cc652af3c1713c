/*
 * Drives VscCallLifecycle through Device commands that the call helper builds, then checks the
 * results, rejections and onCallLifecycle events printed back, as well as the calls recorded by
 * TelecomStandIn. The states helper reduces a batch of output to "callId state" pairs, so most
 * tests compare one ordered list of state changes. System-side acts are sent as Device commands:
 * "telecom answer", "telecom hangup", "endpoint", "tap" and "permission". The app's reply to a
 * pending system request is sent as "action approve" or "action refuse". The tests cover outgoing
 * and incoming calls, audio endpoints, the ongoing-call service and its notification, ringback, a
 * waiting second call, system requests that wait on JavaScript, bad input, the ring prompt and the
 * module's constants.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.host.Device
import ai.talraren.host.TelecomStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VscCallLifecycleTest {
  /**
   * Serialises all arguments as one list with Device.json and appends it to "call
   * VscCallLifecycle.<function>".
   */
  private fun call(function: String, vararg args: Any?) =
    "call VscCallLifecycle.$function ${Device.json(args.toList())}"

  /**
   * Registers a call under a fixed display name; outgoing audio is the default.
   */
  private fun register(id: String, direction: String = "outgoing", type: String = "audio") =
    call("registerCall", id, "Alice", direction, type)

  /** The states of the call events among [lines], each as "callId state". */
  private fun states(lines: List<String>) = lines.mapNotNull {
    // Captures the callId and state from each event line and drops lines that do not match;
    // endpoints-changed events are filtered out because they arrive alongside state changes and
    // would break the ordered comparisons.
    Regex("onCallLifecycle \\{\"callId\":\"([^\"]+)\",\"state\":\"([^\"]+)\"").find(it)?.let { m -> "${m.groupValues[1]} ${m.groupValues[2]}" }
  }.filter { !it.endsWith("endpoints-changed") }

  @Test
  fun outgoingAudioCallGoesThroughItsStatesUntilEnded() {
    val device = Device().start()
    val lines = device.lines(
      register("call-0101"), call("setActive"), call("setInactive"), call("endCall", "remote"), call("audioSessionSnapshot"),
    )
    // Registering an outgoing call emits no state here; the list begins with active.
    assertEquals(listOf("call-0101 active", "call-0101 inactive", "call-0101 ended"), states(lines))
    assertTrue(lines.contains("event VscCallLifecycle.onCallLifecycle {\"callId\":\"call-0101\",\"state\":\"ended\",\"details\":{\"reason\":\"remote\"}}"))
    // The one call recorded by TelecomStandIn is marked ended.
    assertTrue(TelecomStandIn.calls.single().ended)
    // After the end, the snapshot shows no Telecom call and no endpoint.
    assertTrue(lines.last().endsWith("\"telecom\":{\"call\":\"none\",\"endpoint\":null}}"))
  }

  @Test
  fun incomingVideoCallIsAnsweredThenActive() {
    val device = Device().start()
    val lines = device.lines(register("call-0201", "incoming", "video"), call("answer"), call("setActive"), call("audioSessionSnapshot"))
    // An incoming call goes to answered before active.
    assertEquals(listOf("call-0201 answered", "call-0201 active"), states(lines))
    assertEquals(android.telecom.CallAttributes.DIRECTION_INCOMING, TelecomStandIn.calls.single().attributes.direction)
    // The video call's endpoint is the speaker.
    assertTrue(lines.last().endsWith("\"telecom\":{\"call\":\"active\",\"endpoint\":\"speaker\"}}"))
  }

  @Test
  fun audioEndpointsFollowTheAppAndTheSystem() {
    val device = Device().start()
    device.lines(register("call-0301"))
    // A freshly registered call offers the speaker and the earpiece and starts on the earpiece;
    // names maps each endpoint to its label.
    assertEquals(
      listOf("result VscCallLifecycle.callAudioEndpoints {\"available\":[\"speaker\",\"earpiece\"],\"current\":\"earpiece\",\"names\":{\"earpiece\":\"Earpiece\",\"speaker\":\"Speaker\"}}"),
      device.lines(call("callAudioEndpoints")),
    )
    val selected = device.lines(call("selectCallAudioEndpoint", "speaker"))
    assertTrue(selected.contains("result VscCallLifecycle.selectCallAudioEndpoint \"selected\""))
    // Selecting the speaker answers "selected" and emits endpoints-changed with the speaker as
    // current.
    assertTrue(selected.any { it.contains("\"endpoints-changed\",\"details\":{\"available\":[\"speaker\",\"earpiece\"],\"current\":\"speaker\"}") })
    // "endpoint headset" makes the system add a headset; "listening" then picks it, and
    // "bluetooth" is asked for while none is offered.
    val joined = device.lines("endpoint headset", call("selectCallAudioEndpoint", "listening"), call("selectCallAudioEndpoint", "bluetooth"), call("audioSessionSnapshot"))
    // With the headset present, the earpiece no longer appears among the available endpoints.
    assertTrue(joined.any { it.contains("\"available\":[\"headset\",\"speaker\"],\"current\":\"headset\"") })
    assertTrue(joined.contains("result VscCallLifecycle.selectCallAudioEndpoint \"unavailable\""))
    // The call was never set active, so the snapshot reports it inactive, on the headset.
    assertTrue(joined.last().endsWith("\"telecom\":{\"call\":\"inactive\",\"endpoint\":\"headset\"}}"))
  }

  @Test
  fun callServiceRunsWithItsNotificationUntilStopped() {
    val device = Device().start()
    val running = "{\"callId\":\"call-0401\",\"refusal\":null,\"startedFrom\":\"app\",\"state\":\"running\",\"types\":[\"phoneCall\"]}"
    // Both grants are turned off first; the second batch then starts a video service, reads its
    // state, lists notifications, stops the service and reads its state again.
    val lines = device.lines("permission RECORD_AUDIO off", "permission CAMERA off").let { device.lines(call("startCallService", "call-0401", "video", false), call("callServiceState"), "notifications", call("stopCallService"), call("callServiceState")) }
    assertTrue(lines[0].startsWith("result VscCallLifecycle.startCallService {\"callId\":\"call-0401\""))
    // With neither microphone nor camera granted, the service runs as phoneCall alone; it posts
    // notification 24015 with a Hang Up action, and after stopping it keeps the callId but has no
    // types.
    assertEquals(
      listOf(
        "result VscCallLifecycle.callServiceState $running",
        "notification 24015 vsc_call_ongoing \"Smart Connect call\" \"Tap to return to the call\" [Hang Up]", "result VscCallLifecycle.stopCallService null",
        "result VscCallLifecycle.callServiceState {\"callId\":\"call-0401\",\"refusal\":null,\"startedFrom\":\"app\",\"state\":\"not-running\",\"types\":[]}",
      ),
      lines.drop(1),
    )
    // With the microphone granted, an audio call's service takes the microphone type too.
    assertTrue(device.lines("permission RECORD_AUDIO on", call("startCallService", "call-0402", "audio", null))
      .last().endsWith("\"types\":[\"phoneCall\",\"microphone\"]}"))
  }

  @Test
  fun ringbackPlaysOnlyForTheUnansweredOutgoingCall() {
    val device = Device().start()
    // Ringback for an unregistered id, then for the registered call, then two stops and an id too
    // short to be valid.
    val lines = device.lines(
      register("call-0501"), call("startRingback", "call-0599"), call("startRingback", "call-0501"),
      call("stopRingback", "call-0501"), call("stopRingback", "call-0501"), call("startRingback", "x"),
    )
    // Keeps only the lines that mention Ringback and the text after "Ringback ": not-allowed,
    // playing, true for the first stop, false for the stop with nothing playing, then the
    // rejection message.
    assertEquals(
      listOf("\"not-allowed\"", "\"playing\"", "true", "false", "Call identifier is invalid."),
      lines.filter { it.contains("Ringback") }.map { it.substringAfter("Ringback ") },
    )
  }

  @Test
  fun waitingCallIsAnsweredSwappedAndEnded() {
    val device = Device().start()
    // 0601 goes active, 0602 waits and is answered, the two swap holds, 0601 ends only when named
    // as current, 0699 is not current, and then two more waiting calls are tried.
    val lines = device.lines(
      register("call-0601"), call("setActive"), call("registerWaitingCall", "call-0602", "Carol", "audio"),
      call("answerWaiting", "call-0602"), call("setHeld", "call-0601", true), call("setHeld", "call-0602", false),
      call("endCallIfCurrent", "call-0601", "remote"), call("endCallIfCurrent", "call-0699", "local"),
      call("registerWaitingCall", "call-0603", "Dave", "video"), call("registerWaitingCall", "call-0604", "Erin", "video"),
    )
    assertEquals(
      listOf("call-0601 active", "call-0602 answered", "call-0601 inactive", "call-0602 active", "call-0601 ended"),
      states(lines),
    )
    // Ending the first call while a second exists adds waiting: true to the details.
    assertTrue(lines.contains("event VscCallLifecycle.onCallLifecycle {\"callId\":\"call-0601\",\"state\":\"ended\",\"details\":{\"reason\":\"remote\",\"waiting\":true}}"))
    assertTrue(lines.contains("result VscCallLifecycle.endCallIfCurrent false"))
    assertTrue(lines.contains("rejected VscCallLifecycle.registerWaitingCall A second call cannot be added now."))
    // Three calls reached Telecom: 0601 ended, while 0602 and 0603 stayed up, so 0604 is the one
    // refused as a second call.
    assertEquals(listOf(true, false, false), TelecomStandIn.calls.map { it.ended })
  }

  @Test
  fun systemAnswerWaitsForJavaScriptsDecision() {
    val device = Device().start()
    // A system answer only emits answer-requested; the call is answered once JavaScript approves,
    // and then the action completes.
    val approved = device.lines(register("call-0701", "incoming"), "telecom answer", "action approve", call("endCall", "local"))
    assertEquals(listOf("call-0701 answer-requested", "call-0701 answered", "call-0701 action-completed", "call-0701 ended"), states(approved))
    assertTrue(approved.contains("result VscCallLifecycle.completeAction null"))

    // Refusing emits action-failed and the system's answer request is told it was refused.
    val refused = device.lines(register("call-0702", "incoming"), "telecom answer call-0702", "action refuse")
    assertEquals(listOf("call-0702 answer-requested", "call-0702 action-failed"), states(refused))
    assertTrue(refused.contains("telecom answer call-0702: refused"))

    // With no decision within the wait, the request times out, and a late approve finds nothing
    // pending.
    val undecided = device.lines(register("call-0703", "incoming"), "telecom answer", "wait 5", "action approve")
    assertEquals(listOf("call-0703 answer-requested", "call-0703 action-timed-out"), states(undecided))
    assertTrue(undecided.contains("rejected VscCallLifecycle.completeAction No matching system call action is pending."))
  }

  @Test
  fun hangUpOnTheOngoingCallNotificationEndsTheCall() {
    val device = Device().start()
    // An active call whose service is running shows notification 24015.
    device.lines(register("call-0801"), call("setActive"), call("startCallService", "call-0801", "audio", true))
    // Hang Up on that notification is a system request too, so it also needs an approve.
    val lines = device.lines("tap 24015 Hang Up", "action approve", call("callServiceState"))
    // The end is emitted before action-completed, and the service has stopped.
    assertEquals(listOf("call-0801 disconnect-requested", "call-0801 ended", "call-0801 action-completed"), states(lines))
    assertTrue(lines.last().contains("\"state\":\"not-running\""))
    assertTrue(TelecomStandIn.calls.single().ended)
  }

  @Test
  fun badInputIsRejectedWithTheModulesMessages() {
    val device = Device().start()
    // Each command below is rejected; register("c1") fails because the id is too short.
    val lines = device.lines(
      register("c1"), call("registerCall", "call-0901", "Alice", "sideways", "audio"),
      call("selectCallAudioEndpoint", "loud"), call("endCall", "bored"), call("cancelIncomingCallRing", "c1"),
      call("completeAction", "not-an-action", true, null),
    )
    // Dropping the first two words leaves only the message after "rejected
    // VscCallLifecycle.<name>".
    assertEquals(
      listOf(
        "Call identifier is invalid.", "Call direction is invalid.", "Audio endpoint is invalid.",
        "Unsupported call end reason.", "Call identifier is invalid.", "Native action identifier is invalid.",
      ),
      lines.map { it.substringAfter(" ").substringAfter(" ") },
    )
    // A second system request while one waits for JavaScript is refused, and only one is asked.
    val second = device.lines(register("call-0902", "incoming"), "telecom answer", "telecom hangup")
    // The hang-up sent while the answer still waits is refused at once.
    assertTrue(second.contains("telecom hangup call-0902: refused"))
    // Only the answer produced a -requested event; the hang-up reached no one.
    assertEquals(listOf("call-0902 answer-requested"), states(second).filter { it.endsWith("-requested") })
  }

  @Test
  fun ringPromptCapabilityAndConstantsAnswer() {
    val device = Device().start()
    // dismissCallRingPrompt flips dismissed to true; the press, ring and cancel calls return null
    // with nothing pending; the constants allow at most two calls.
    assertEquals(
      listOf(
        "result VscCallLifecycle.platformCapability {\"available\":true,\"nativeHandoffReady\":true,\"platform\":\"android\",\"systemIntegration\":\"core-telecom\"}",
        "result VscCallLifecycle.callRingPrompt {\"fullScreenIntent\":\"granted\",\"dismissed\":false}",
        "result VscCallLifecycle.dismissCallRingPrompt null",
        "result VscCallLifecycle.callRingPrompt {\"fullScreenIntent\":\"granted\",\"dismissed\":true}",
        "opened outside the app: android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:ai.talraren.smartcalendar",
        "result VscCallLifecycle.openFullScreenIntentSettings true",
        "result VscCallLifecycle.takeIncomingCallPress null",
        "result VscCallLifecycle.incomingCallRing null",
        "result VscCallLifecycle.cancelIncomingCallRing null",
        "constants VscCallLifecycle {\"callServiceCapabilities\":[\"wifiLowLatency\"],\"callCapabilities\":[\"ringback\"],\"maximumCalls\":2}",
      ),
      device.lines(
        call("platformCapability"), call("callRingPrompt"), call("dismissCallRingPrompt"), call("callRingPrompt"),
        call("openFullScreenIntentSettings"), call("takeIncomingCallPress"), call("incomingCallRing"),
        call("cancelIncomingCallRing", "call-1001"), "constants VscCallLifecycle",
      ),
    )
  }
}
