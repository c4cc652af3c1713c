/*
 * Checks the widget module through Device commands. publishSnapshot takes one JSON snapshot, and
 * each "widgets W H" command prints every widget rendered at that size as pipe-separated text, so
 * the tests assert on prefixes and suffixes of those lines. snapshot() builds a valid today
 * snapshot, which each test edits to hit one rule: unknown members, ranges, lifetime, redaction,
 * expiry or clearing. The last test calls VscWidgetSnapshotStore directly to check that stored
 * values are sealed and that a tampered value is dropped.
 */
package ai.talraren.smartconnect.widgets

import ai.talraren.host.Device
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VscWidgetsTest {
  /**
   * edit runs on the parsed object before serializing, so a test can add, replace or break one
   * member; the default expiry lies one day after generatedAt.
   */
  private fun snapshot(kind: String = "today", expiresAt: String = "2099-01-02T00:00:00.000Z", edit: JSONObject.() -> Unit = {}) =
    JSONObject(
      """{"badgeCount":3,"connection":"online","contentState":"ready","contractVersion":"vsc.widgets.v1",
      "expiresAt":"$expiresAt","generatedAt":"2099-01-01T00:00:00.000Z","headline":"Two events",
      "items":[{"detail":"10:00","emphasis":"positive","label":"Standup","route":"apps/calendar"},
      {"detail":"","emphasis":"attention","label":"Dentist","route":"apps/calendar/today"},
      {"detail":"","emphasis":"neutral","label":"Gym","route":"apps"}],
      "kind":"$kind","primaryAction":{"label":"Open calendar","route":"apps/calendar"},"privacy":"redacted",
      "supportingText":"Next at 10:00"}"""
    ).apply(edit).toString()

  /**
   * The snapshot goes as a JSON string inside a one-element argument array, not as a nested
   * object.
   */
  private fun publish(snapshot: String) = "call VscWidgets.publishSnapshot ${org.json.JSONArray(listOf(snapshot))}"

  @Test
  fun publishedSnapshotShowsOnItsWidgetUntilCleared() {
    val device = Device().start()
    assertEquals(
      listOf("result VscWidgets.platformCapability {\"available\":true,\"encryptedSnapshot\":true,\"platform\":\"android\",\"systemIntegration\":\"appwidget\"}"),
      device.lines("call VscWidgets.platformCapability"),
    )
    // A bare "widgets" renders at 180x110, as later asserts show; the 250x300 render runs after
    // the publish.
    val shown = device.lines("widgets", publish(snapshot()), "widgets 250 300")
    assertTrue(shown.contains("result VscWidgets.publishSnapshot null"))
    // At 250x300 two rows show, Standup and Dentist, and Gym is left out; Dentist's empty detail
    // leaves only its label.
    assertTrue(shown.any { it.startsWith("widget today 250x300: TODAY  3 | Updated") && it.endsWith("| Two events | Next at 10:00 | [Open calendar] | Standup - 10:00 | Dentist") })
    // Only the today kind was published, so the calendar widget stays locked with its set-up text.
    assertTrue(shown.contains("widget calendar 250x300: CALENDAR | Locked | Open Smart Calendar to set up | Widget details are locked | [Open Smart Calendar]"))
    // The compact size shows neither rows nor supporting text.
    assertTrue(device.lines("widgets 180 110").any { it.endsWith("| Two events | [Open calendar]") })
    // Clearing today puts its widget back to the locked set-up text.
    val cleared = device.lines("call VscWidgets.clearSnapshot [\"today\"]", "widgets")
    assertTrue(cleared.contains("widget today 180x110: TODAY | Locked | Open Smart Calendar to set up | [Open Smart Calendar]"))
  }

  @Test
  fun rowsFollowTheWidgetHeight() {
    val device = Device().start()
    device.lines("widgets", publish(snapshot()))
    // At 180x250 the supporting text shows but no rows; at 180x420 all three rows show.
    assertTrue(device.lines("widgets 180 250").any { it.endsWith("| Next at 10:00 | [Open calendar]") })
    assertTrue(device.lines("widgets 180 420").any { it.endsWith("| Standup - 10:00 | Dentist | Gym") })
    // Narrower than 180 dp hides the connection label.
    assertTrue(device.lines("widgets 120 120").contains("widget today 120x120: TODAY  3 | Two events | [Open calendar]"))
  }

  @Test
  fun badInputIsRejectedAndNothingIsStored() {
    val device = Device().start()
    // Rejected in this order: an empty object, an extra member, badgeCount 1000, an expiry beyond
    // the allowed lifetime and plain privacy; clearing the unknown kind weather is rejected too.
    val lines = device.lines(
      publish("{}"),
      publish(snapshot { put("extra", 1) }),
      publish(snapshot { put("badgeCount", 1000) }),
      publish(snapshot(expiresAt = "2099-01-09T00:00:00.001Z")),
      publish(snapshot { put("privacy", "plain") }),
      "call VscWidgets.clearSnapshot [\"weather\"]",
      "widgets",
    )
    assertEquals(
      listOf(
        "rejected VscWidgets.publishSnapshot widget snapshot contains missing or unexpected members.",
        "rejected VscWidgets.publishSnapshot widget snapshot contains missing or unexpected members.",
        "rejected VscWidgets.publishSnapshot badgeCount is outside its allowed integer range.",
        "rejected VscWidgets.publishSnapshot Widget lifetime cannot exceed seven days.",
        "rejected VscWidgets.publishSnapshot Widget snapshots must be redacted.",
        "rejected VscWidgets.clearSnapshot Unsupported widget kind.",
      ),
      lines.take(6),
    )
    // Nothing was stored, so today still shows the locked set-up text.
    assertTrue(lines.contains("widget today 180x110: TODAY | Locked | Open Smart Calendar to set up | [Open Smart Calendar]"))
  }

  @Test
  fun expiredSnapshotAsksForARefreshAndClearSnapshotsEmptiesEveryKind() {
    val device = Device().start()
    // Produces the snapshot's UTC timestamp form with milliseconds.
    val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
    val now = System.currentTimeMillis()
    // The app reads the wall clock, which is real time here, so the snapshot lives for four seconds.
    val shortLived = snapshot(kind = "talk", expiresAt = format.format(now + 4_000)) { put("generatedAt", format.format(now)) }
    device.lines(publish(shortLived), publish(snapshot(kind = "todo")))
    assertTrue(device.lines("widgets 180 150").any { it.startsWith("widget talk 180x150: TALK  3 | Updated") })
    // Waits until the four-second expiry has passed; maxOf keeps the wait from going negative if
    // it already has.
    Thread.sleep(maxOf(0, now + 4_000 - System.currentTimeMillis()))
    val expired = device.lines("widgets 180 150")
    // An expired snapshot shows the refresh text rather than the set-up text.
    assertTrue(expired.contains("widget talk 180x150: TALK | Locked | Open Smart Calendar to refresh | Saved details are no longer current | [Open Smart Calendar]"))
    val cleared = device.lines("call VscWidgets.clearSnapshots", "widgets")
    assertTrue(cleared.contains("result VscWidgets.clearSnapshots null"))
    assertTrue(cleared.contains("widget todo 180x110: MY TODOS | Locked | Open Smart Calendar to set up | [Open Smart Calendar]"))
  }

  @Test
  fun storeKeepsSnapshotsEncryptedAndDropsTamperedOnes() {
    val context = RuntimeEnvironment.getApplication()
    ai.talraren.host.AndroidKeyStoreStandIn.install()
    VscWidgetSnapshotStore.write(context, "today", snapshot())
    val prefs = context.getSharedPreferences("vsc_widget_snapshots_v1", android.content.Context.MODE_PRIVATE)
    val sealed = prefs.getString("snapshot_today", null)!!
    // The value is stored under snapshot_today with a v1. prefix and does not contain the headline
    // text.
    assertTrue(sealed.startsWith("v1.") && !sealed.contains("Two events"))
    // Reading returns exactly the string that was written.
    assertEquals(snapshot(), VscWidgetSnapshotStore.read(context, "today"))
    // Replacing the last four characters corrupts the sealed value, so read returns null and
    // removes the key.
    prefs.edit().putString("snapshot_today", sealed.dropLast(4) + "AAAA").commit()
    assertNull(VscWidgetSnapshotStore.read(context, "today"))
    assertTrue(!prefs.contains("snapshot_today"))
  }
}
