/*
 * Tests how push data maps are parsed and how an incoming ring is planned. VscCallPushContract
 * turns a map into a ring envelope, an ended (callId, UUID) pair or a badge count, and returns
 * null when any required key is missing or malformed. VscIncomingRingPlan decides whether a ring
 * starts through Telecom or the fallback, names the first missing prerequisite, and maps how a
 * ring settled or a call ended to a reason or an action. These are plain functions and data
 * classes, checked one input at a time.
 */
package ai.talraren.smartconnect.callpush

import ai.talraren.smartconnect.calling.VscIncomingRingPlan
import ai.talraren.smartconnect.calling.VscIncomingRingPlan.OnCallEnded
import ai.talraren.smartconnect.calling.VscIncomingRingPlan.PendingPress
import ai.talraren.smartconnect.calling.VscIncomingRingPlan.Settled
import ai.talraren.smartconnect.calling.VscIncomingRingPlan.Start
import ai.talraren.smartconnect.callpush.VscCallPushContract.KEY_CALL_ID
import ai.talraren.smartconnect.callpush.VscCallPushContract.KEY_CALL_TYPE
import ai.talraren.smartconnect.callpush.VscCallPushContract.KEY_CALL_UUID
import ai.talraren.smartconnect.callpush.VscCallPushContract.KEY_EVENT
import ai.talraren.smartconnect.callpush.VscCallPushContract.KEY_EXPIRES_AT
import ai.talraren.smartconnect.callpush.VscCallPushContract.KEY_SCHEMA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.UUID

class VscCallPushRulesTest {
  @Test
  fun aCallPushNeedsItsSchemaEventIdUuidAndExpiryAndAnAudioOrVideoType() {
    val uuid = "0f0e0d0c-0b0a-0908-0706-050403020100"
    val data = mapOf(KEY_SCHEMA to "1", KEY_EVENT to "call_ring", KEY_CALL_ID to "call-0001", KEY_CALL_UUID to uuid, KEY_EXPIRES_AT to "4070908800")
    // Without a call type, the envelope defaults to audio.
    assertEquals(VscIncomingCallPushEnvelope("call-0001", UUID.fromString(uuid), "audio", 4070908800), VscCallPushContract.envelope(data))
    assertEquals("video", VscCallPushContract.envelope(data + (KEY_CALL_TYPE to "video"))?.callType)
    // The schema must be 1 and the event call_ring, with a known type, a UUID, a long enough id
    // and a numeric expiry above 0; each variant here gives null, and the map's text labels any
    // failure.
    listOf(
      data + (KEY_SCHEMA to "2"), data + (KEY_EVENT to "call_ended"), data + (KEY_CALL_TYPE to "fax"), data - KEY_CALL_UUID,
      data + (KEY_CALL_UUID to "1-2-3-4-5"), data + (KEY_CALL_ID to "call"), data + (KEY_EXPIRES_AT to "0"), data + (KEY_EXPIRES_AT to "soon"),
    ).forEach { assertNull(it.toString(), VscCallPushContract.envelope(it)) }
    val ended = data + (KEY_EVENT to "call_ended")
    // An ended push needs no expiry but does need the call id.
    assertEquals("call-0001" to UUID.fromString(uuid), VscCallPushContract.ended(ended - KEY_EXPIRES_AT))
    assertNull(VscCallPushContract.ended(ended - KEY_CALL_ID))
    val badge = mapOf(KEY_SCHEMA to "1", KEY_EVENT to "badge", VscCallPushContract.KEY_BADGE_COUNT to "12")
    // The badge count must be a plain number, and the schema is required.
    assertEquals(12, VscCallPushContract.badge(badge))
    assertNull(VscCallPushContract.badge(badge + (VscCallPushContract.KEY_BADGE_COUNT to "12 new")))
    assertNull(VscCallPushContract.badge(badge - KEY_SCHEMA))
  }

  @Test
  fun theRingPlanPrefersTelecomThenTheFallbackAndNamesWhy() {
    // A prerequisite set that passes every check; the tests below change one field at a time with
    // copy.
    val ready = VscIncomingRingPlan.Prerequisites(35, true, true, true, true, null)
    assertEquals(Start.TELECOM, VscIncomingRingPlan.start(ready))
    assertEquals(Start.FALLBACK, VscIncomingRingPlan.start(ready.copy(manageOwnCalls = false)))
    // The first failing check is the one named, Telecom's before the notification's.
    assertEquals("android-version", VscIncomingRingPlan.missingForTelecom(ready.copy(sdk = 25, postNotifications = false)))
    // With Telecom missing manageOwnCalls and the channel off, neither path is open, so start
    // returns NONE.
    assertEquals("manage-own-calls", VscIncomingRingPlan.missingForTelecom(ready.copy(manageOwnCalls = false, channelImportance = 0)))
    assertEquals(Start.NONE, VscIncomingRingPlan.start(ready.copy(manageOwnCalls = false, channelImportance = 0)))
    assertEquals("channel-off", VscIncomingRingPlan.missingForNotification(ready.copy(channelImportance = 0)))
    assertEquals("notifications-off", VscIncomingRingPlan.missingForNotification(ready.copy(notificationsEnabled = false, launchIntent = false)))
    // A Telecom ring that settled on time has reason none, a slow one telecom-slow, a failed one
    // telecom-failed and a timed-out one telecom-timeout.
    assertEquals(listOf("none", "telecom-slow", "telecom-failed", "telecom-timeout"),
      listOf(Settled.TELECOM to false, Settled.TELECOM to true, Settled.TELECOM_FAILED to true, Settled.TIMED_OUT to false).map { VscIncomingRingPlan.reason(it.first, it.second) })
    // In declaration order, only the first Settled value drops the fallback ring.
    assertEquals(listOf(false, true, true), Settled.values().map(VscIncomingRingPlan::keepFallback))
    // An expired invitation is named first; otherwise busy when the second flag holds; otherwise
    // replay.
    assertEquals(listOf("expired", "busy", "replay"),
      listOf(true to true, false to true, false to false).map { VscIncomingRingPlan.refusalReason(it.first, it.second) })
    // Only the first case ends the ring, only the last has nothing held, and the three between
    // keep the live call.
    assertEquals(
      listOf(OnCallEnded.END_RING, OnCallEnded.KEEP_LIVE_CALL, OnCallEnded.KEEP_LIVE_CALL, OnCallEnded.KEEP_LIVE_CALL, OnCallEnded.NOTHING_HELD),
      listOf(
        VscIncomingRingPlan.onCallEnded(true, false, false, false), VscIncomingRingPlan.onCallEnded(true, true, false, false),
        VscIncomingRingPlan.onCallEnded(true, false, true, false), VscIncomingRingPlan.onCallEnded(false, false, false, true),
        VscIncomingRingPlan.onCallEnded(false, false, false, false),
      ),
    )
    // The results match a 10-second deadline less the millisecond clock, floored at zero: 9_000
    // leaves 1_000, and 11_000 leaves 0, not a negative value.
    assertEquals(listOf(0L, 1_000L), listOf(VscIncomingRingPlan.remainingMs(10, 11_000), VscIncomingRingPlan.remainingMs(10, 9_000)))
    val press = PendingPress("call-0001", "answer", 2_000)
    // A press survives until its 2_000 deadline; at 2_000 it is dropped, and a "hold" press is
    // dropped even at 0.
    assertEquals(press, VscIncomingRingPlan.pressStillWanted(press, 1_999))
    assertEquals(listOf(null, null), listOf(VscIncomingRingPlan.pressStillWanted(press, 2_000), VscIncomingRingPlan.pressStillWanted(press.copy(press = "hold"), 0)))
  }
}
