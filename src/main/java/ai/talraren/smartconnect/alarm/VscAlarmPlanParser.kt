package ai.talraren.smartconnect.alarm

import org.json.JSONArray
import org.json.JSONObject

/**
 * One generation's alarms as JavaScript planned them. A later sequence of the same generation
 * replaces an earlier one.
 */
data class VscAlarmPlan(
    val ownerGeneration: String,
    val sequence: Long,
    val alarms: List<VscAlarmSchedule>,
) {
    /** The scheduler scope that holds this generation's alarms. */
    val scope: String
        get() = scopeOf(ownerGeneration)

    fun toJson(): JSONObject = JSONObject()
        .put(VscAlarmContract.KEY_OWNER_GENERATION, ownerGeneration)
        .put(VscAlarmContract.KEY_SEQUENCE, sequence)
        .put(VscAlarmContract.KEY_ALARMS, JSONArray(alarms.map { it.toJson(scope) }))

    companion object {
        fun scopeOf(ownerGeneration: String): String = "plan:$ownerGeneration"

        /** A stored plan; alarm times that have passed are kept, as in VscAlarmSchedule.fromJson. */
        fun fromJson(value: JSONObject): VscAlarmPlan {
            val alarms = value.getJSONArray(VscAlarmContract.KEY_ALARMS)
            return VscAlarmPlan(
                ownerGeneration = value.getString(VscAlarmContract.KEY_OWNER_GENERATION),
                sequence = value.getLong(VscAlarmContract.KEY_SEQUENCE),
                alarms = List(alarms.length()) { VscAlarmSchedule.fromJson(alarms.getJSONObject(it)).second },
            )
        }
    }
}

/**
 * Reads the plans of one reconcile call. Any malformed plan rejects the whole call, before
 * anything is stored.
 */
object VscAlarmPlanParser {
    private val KEYS = setOf(
        VscAlarmContract.KEY_OWNER_GENERATION,
        VscAlarmContract.KEY_SEQUENCE,
        VscAlarmContract.KEY_ALARMS,
    )

    fun parse(inputs: List<Map<String, Any?>>): List<VscAlarmPlan> {
        val plans = inputs.map(::parseOne)
        // Each generation is reconciled on its own, so it may come only once.
        require(plans.map { it.ownerGeneration }.toSet().size == plans.size) {
            "Alarm plan generations repeat."
        }
        return plans
    }

    private fun parseOne(input: Map<String, Any?>): VscAlarmPlan {
        require(input.keys == KEYS) { "Alarm plan contains missing or unexpected members." }
        val generation = input[VscAlarmContract.KEY_OWNER_GENERATION] as? String
        require(generation != null && VscAlarmContract.ID_PATTERN.matches(generation)) {
            "Alarm plan generation is invalid."
        }
        // A sequence is a whole, non-negative number; 3.0 is accepted, 3.5 is not.
        val sequence = (input[VscAlarmContract.KEY_SEQUENCE] as? Number)?.toDouble()
        require(sequence != null && sequence % 1.0 == 0.0 && sequence in 0.0..9.007199254740991E15) {
            "Alarm plan sequence is invalid."
        }
        val alarms = input[VscAlarmContract.KEY_ALARMS] as? List<*>
        require(alarms != null && alarms.size <= VscAlarmContract.MAX_ALARMS) { "Alarm plan alarms are invalid." }
        val schedules = alarms.map { alarm ->
            @Suppress("UNCHECKED_CAST")
            VscAlarmSchedule.fromMap(
                alarm as? Map<String, Any?> ?: throw IllegalArgumentException("Alarm plan alarms are invalid."),
            )
        }
        return VscAlarmPlan(generation, sequence.toLong(), schedules)
    }
}
