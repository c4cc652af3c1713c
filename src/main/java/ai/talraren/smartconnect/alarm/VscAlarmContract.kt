package ai.talraren.smartconnect.alarm

/**
 * The wire contract of the alarm plans that JavaScript reconciles. This file checks only *form*.
 */
object VscAlarmContract {

    /**
     * A bootstrap id and a plan's owner generation. Only lowercase is accepted, so a generation
     * can name its scheduler scope ("plan:<generation>"), whose pattern allows no uppercase.
     */
    val ID_PATTERN = Regex("^[a-z0-9][a-z0-9_-]{7,127}$")

    /** Keys of one plan map. */
    const val KEY_OWNER_GENERATION = "ownerGeneration"
    const val KEY_SEQUENCE = "sequence"
    const val KEY_ALARMS = "alarms"

    /** The scheduler refuses more alarms than this in one scope. */
    const val MAX_ALARMS = 60
}
