/*
 * Holds one alarm to be scheduled, built from a loosely typed map or read back from JSON. fromMap
 * checks every field against fixed bounds and throws IllegalArgumentException on the first field
 * that fails. toJson adds a caller-supplied scope string, and fromJson returns that scope paired
 * with the schedule. fromJson only range-checks the snooze value.
 */
package ai.talraren.smartconnect.alarm

import org.json.JSONException
import org.json.JSONObject

data class VscAlarmSchedule(
  val body: String,
  val durationSeconds: Int?,
  val fireAtEpochMillis: Long,
  val key: String,
  val snoozeMinutes: Int,
  val title: String,
) {
  fun toJson(scope: String): JSONObject = JSONObject()
    .put("body", body)
    .put("durationSeconds", durationSeconds ?: JSONObject.NULL)
    .put("fireAtEpochMillis", fireAtEpochMillis)
    .put("key", key)
    .put("scope", scope)
    .put("snoozeMinutes", snoozeMinutes)
    .put("title", title)

  companion object {
    fun fromMap(value: Map<String, Any?>): VscAlarmSchedule {
      val body = value["body"] as? String
      // Any boxed number is accepted and truncated, so 30.9 becomes 30.
      val duration = (value["durationSeconds"] as? Number)?.toInt()
      val fireAt = (value["fireAtEpochMillis"] as? Number)?.toLong()
      val key = value["key"] as? String
      val snoozeMinutes = (value["snoozeMinutes"] as? Number)?.toInt()
      val title = value["title"] as? String
      require(!body.isNullOrBlank() && body.length <= 240) { "Alarm body is invalid." }
      // A null duration passes; otherwise the value must be 1 to 10,800 seconds.
      require(duration == null || duration in 1..10_800) { "Alarm duration is invalid." }
      // The time must be strictly later than the clock at parse time, so a value equal to now
      // fails.
      require(fireAt != null && fireAt > System.currentTimeMillis()) { "Alarm time is invalid." }
      // For example "alarm:42" passes, while a key shorter than 6 characters or containing a space
      // fails.
      require(key != null && Regex("^[A-Za-z0-9:_@.-]{6,240}$").matches(key)) { "Alarm key is invalid." }
      require(snoozeMinutes != null && snoozeMinutes in 1..180) { "Alarm snooze duration is invalid." }
      require(!title.isNullOrBlank() && title.length <= 200) { "Alarm title is invalid." }
      return VscAlarmSchedule(body, duration, fireAt, key, snoozeMinutes, title)
    }

    @Throws(JSONException::class)
    fun fromJson(value: JSONObject): Pair<String, VscAlarmSchedule> {
      val scope = value.getString("scope")
      val durationSeconds = if (value.isNull("durationSeconds")) null else value.getInt("durationSeconds")
      // A missing snooze defaults to 10 minutes, and an out-of-range stored value throws
      // IllegalArgumentException rather than JSONException.
      val snoozeMinutes = value.optInt("snoozeMinutes", 10).also {
        require(it in 1..180) { "Alarm snooze duration is invalid." }
      }
      // The other fields are not re-validated here, so a past fireAtEpochMillis loads unchanged.
      return scope to VscAlarmSchedule(
        body = value.getString("body"),
        durationSeconds = durationSeconds,
        fireAtEpochMillis = value.getLong("fireAtEpochMillis"),
        key = value.getString("key"),
        snoozeMinutes = snoozeMinutes,
        title = value.getString("title"),
      )
    }
  }
}
