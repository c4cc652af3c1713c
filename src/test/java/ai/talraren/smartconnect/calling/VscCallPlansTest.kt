/*
 * Unit-tests the call plans, which take plain values and return decisions, so they run without a
 * device. The audio, service, waiting, ringback and Wi-Fi lock plans are checked directly from
 * their inputs. VscRingback runs with a fake tone, a scheduler that records its stop callbacks and
 * a hand-moved clock. The replay guard is fed push envelopes with epoch-second times and answers
 * ACCEPT, COALESCE or REJECT.
 */
package ai.talraren.smartconnect.calling

import ai.talraren.smartconnect.callpush.VscIncomingCallPushEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VscCallPlansTest {
  @Test
  fun audioPlanPicksTheEndpointAndNamesTheState() {
    // Listening prefers Bluetooth, then a wired headset, then the earpiece; never the speaker.
    assertEquals(2, VscCallAudioPlan.chooseEndpoint(listOf(1, 2, 4), "listening"))
    assertEquals(3, VscCallAudioPlan.chooseEndpoint(listOf(4, 3, 1), "listening"))
    // A null result means no offered endpoint fits the request.
    assertNull(VscCallAudioPlan.chooseEndpoint(listOf(4), "listening"))
    assertNull(VscCallAudioPlan.chooseEndpoint(listOf(1, 4), "bluetooth"))
    assertEquals(listOf("none", "ringing", "active", "inactive"), listOf(
      VscCallAudioPlan.telecomState(false, true, false, true), VscCallAudioPlan.telecomState(true, true, false, false),
      VscCallAudioPlan.telecomState(true, false, false, true), VscCallAudioPlan.telecomState(true, true, true, false),
    ))
    // Answering activates the call only when it is incoming and not yet answered.
    assertTrue(VscCallAudioPlan.activateByAnswering(incoming = true, answered = false))
    assertFalse(VscCallAudioPlan.activateByAnswering(incoming = true, answered = true))
    // The endpoint whose code matches the second argument is named by the third argument, "Car
    // kit", instead of its listed name.
    assertEquals(mapOf("bluetooth" to "Car kit", "earpiece" to "Earpiece"),
      VscCallAudioPlan.endpointNames(listOf(1 to "Earpiece", 2 to "Other"), 2, "Car kit"))
  }

  @Test
  fun servicePlanOffersTheWidestGrantedTypesFirst() {
    val all = VscCallServicePlan.Grants(recordAudio = true, camera = true, manageOwnCalls = true)
    // Candidates run from widest to narrowest and end with 4; with the boolean false, 196 is not
    // offered.
    assertEquals(listOf(196, 132, 128, 4), VscCallServicePlan.candidates(34, true, all))
    assertEquals(listOf(132, 128, 4), VscCallServicePlan.candidates(34, false, all))
    assertEquals(listOf(68, 4), VscCallServicePlan.candidates(34, true, all.copy(recordAudio = false)))
    // At SDK 29 only 4 is offered, whatever is granted.
    assertEquals(listOf(4), VscCallServicePlan.candidates(29, true, all))
    // Without manageOwnCalls, the only candidate is 0.
    assertEquals(listOf(0), VscCallServicePlan.candidates(34, false, VscCallServicePlan.Grants(false, true, false)))
    assertEquals(listOf("phoneCall", "microphone", "camera"), VscCallServicePlan.typeNames(196))
  }

  @Test
  fun waitingPlanAllowsOneSecondCallAndWaitsOnlyWhenBusy() {
    // A second call may be added only while the first is registered and no second one is.
    assertTrue(VscCallWaitingPlan.canAddSecond(firstRegistered = true, secondRegistered = false))
    assertFalse(VscCallWaitingPlan.canAddSecond(firstRegistered = false, secondRegistered = false))
    assertFalse(VscCallWaitingPlan.canAddSecond(firstRegistered = true, secondRegistered = true))
    // Of the four cases, only the first shows a call as waiting.
    assertTrue(VscCallWaitingPlan.showsAsWaiting(true, false, false, false))
    assertFalse(VscCallWaitingPlan.showsAsWaiting(true, false, false, true))
    assertFalse(VscCallWaitingPlan.showsAsWaiting(true, false, true, false))
    assertFalse(VscCallWaitingPlan.showsAsWaiting(false, false, false, false))
    // Switching and end-and-answer open the app; declining does not.
    assertEquals(listOf(true, true, false), listOf("switch", "end-and-answer", "decline").map(VscCallWaitingPlan::opensTheApp))
  }

  @Test
  fun ringbackPlanLetsOneUnansweredOutgoingCallPlay() {
    // Ringback may play for an outgoing, unconnected call with no second call, when no other call
    // is current or this one is.
    assertTrue(VscRingbackPlan.mayPlay("call-0001", null, incoming = false, connected = false, secondCall = false))
    assertTrue(VscRingbackPlan.mayPlay("call-0001", "call-0001", incoming = false, connected = false, secondCall = false))
    assertFalse(VscRingbackPlan.mayPlay("call-0001", "call-0001", incoming = true, connected = false, secondCall = false))
    assertFalse(VscRingbackPlan.mayPlay("call-0001", "call-0001", incoming = false, connected = true, secondCall = false))
    assertFalse(VscRingbackPlan.mayPlay("call-0001", "call-0002", incoming = false, connected = false, secondCall = false))
    assertFalse(VscRingbackPlan.mayPlay("call-0001", null, incoming = false, connected = false, secondCall = true))
    // "call-01" is too short to be a valid call id.
    assertFalse(VscRingbackPlan.validCallId("call-01"))
  }

  @Test
  fun ringbackStopsAtItsDeadlineAndNeverRestartsPastIt() {
    var now = 0L
    val stops = mutableListOf<() -> Unit>()
    // The scheduler asserts each delay is 70_000 minus the clock, so the deadline is fixed at the
    // first start and a restart at 50_000 is scheduled with 20_000 left.
    val ringback = VscRingback(
      createTone = { object : VscRingback.Tone { override fun start() = true; override fun stop() = Unit; override fun release() = Unit } },
      schedule = { delay, stop -> assertEquals(70_000L - now, delay); stops += stop; VscRingback.Cancellable {} },
      now = { now },
    )
    assertEquals("playing", ringback.start("call-0001"))
    now = 50_000
    assertTrue(ringback.stop("call-0001"))
    assertEquals("playing", ringback.start("call-0001"))
    // Running the last stored stop ends playback, so nothing is playing.
    stops.last()()
    assertNull(ringback.playingFor())
    now = 70_000
    // At the 70_000 deadline a start is refused.
    assertEquals("not-allowed", ringback.start("call-0001"))
  }

  @Test
  fun wifiLockPlanHoldsLowLatencyWhereItExists() {
    // SDK 28 offers mode 3, SDK 30 tries 4 then 3, and SDK 34 offers 4 alone.
    assertEquals(listOf(3), VscCallWifiLockPlan.modes(28))
    assertEquals(listOf(4, 3), VscCallWifiLockPlan.modes(30))
    assertEquals(listOf(4), VscCallWifiLockPlan.modes(34))
    assertTrue(VscCallWifiLockPlan.wanted(null))
    assertTrue(VscCallWifiLockPlan.needsRestart(true, VscCallWifiLockState.NOT_HELD))
    assertTrue(VscCallWifiLockPlan.needsRestart(false, VscCallWifiLockState.HELD))
    // When the lock is unsupported, no restart is needed.
    assertFalse(VscCallWifiLockPlan.needsRestart(true, VscCallWifiLockState.UNSUPPORTED))
  }

  @Test
  fun replayGuardRingsEachInvitationOnceUntilItExpires() {
    val guard = VscIncomingCallReplayGuard()
    val first = VscIncomingCallPushEnvelope("call-0001", UUID.randomUUID(), "audio", 1_000)
    val other = VscIncomingCallPushEnvelope("call-0002", UUID.randomUUID(), "audio", 1_000)
    // The first begin accepts; the same envelope again while it runs is coalesced, and another
    // call is rejected as busy.
    assertEquals(VscIncomingCallReplayGuard.Decision.ACCEPT, guard.begin(first, 900))
    assertEquals(VscIncomingCallReplayGuard.Decision.COALESCE, guard.begin(first, 901))
    assertEquals(VscIncomingCallReplayGuard.Decision.REJECT, guard.begin(other, 901))
    guard.finish(first.callUuid)
    // A finished UUID is rejected until its expiry, while the other call is now accepted.
    assertEquals(VscIncomingCallReplayGuard.Decision.REJECT, guard.begin(first, 902))
    assertEquals(VscIncomingCallReplayGuard.Decision.ACCEPT, guard.begin(other, 902))
    guard.finish(other.callUuid)
    // The same call id under a new UUID is still rejected at time 1_000.
    assertEquals(VscIncomingCallReplayGuard.Decision.REJECT, guard.begin(first.copy(callUuid = UUID.randomUUID()), 1_000))
    // Once its invitation has expired, a UUID is forgotten.
    assertEquals(VscIncomingCallReplayGuard.Decision.ACCEPT, guard.begin(first.copy(expiresAtEpochSeconds = 2_000), 1_000))
  }
}
