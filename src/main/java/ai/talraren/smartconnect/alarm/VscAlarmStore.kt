package ai.talraren.smartconnect.alarm

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * On-device state for the reconciled alarm plans: the latest plan of each generation with its
 * lifecycle, and the bootstrap generation last confirmed.
 */
internal object VscAlarmStore {

    // One lock for every read-modify-write of these preferences.
    private val lock = Any()

    private const val PREFERENCES = "vsc_alarm_plans_v1"

    // One entry per generation: "plan:<generation>" holds the plan and its lifecycle.
    private const val PLAN_PREFIX = "plan:"
    private const val LIFECYCLE = "lifecycle"
    private const val BOOTSTRAP_GENERATION = "bootstrapGeneration"

    /** Stored, its alarms not yet handed to AlarmManager. */
    const val LIFECYCLE_SCHEDULING = "scheduling"

    /** Its alarms are registered with AlarmManager. */
    const val LIFECYCLE_SCHEDULED = "scheduled"

    /** Scheduling failed; a retry alarm tries again. */
    const val LIFECYCLE_RETRYING = "retrying"

    /** Stores the plan as its generation's latest, replacing any earlier sequence. */
    fun putPlan(context: Context, plan: VscAlarmPlan): Boolean = synchronized(lock) {
        preferences(context).edit()
            .putString(PLAN_PREFIX + plan.ownerGeneration, plan.toJson().put(LIFECYCLE, LIFECYCLE_SCHEDULING).toString())
            .commit()
    }

    /**
     * Sets the lifecycle of the stored plan only while it is still this sequence, so the outcome
     * of an older sequence never marks a newer one. Returns whether it was written.
     */
    fun setLifecycle(context: Context, ownerGeneration: String, sequence: Long, lifecycle: String): Boolean =
        synchronized(lock) {
            val preferences = preferences(context)
            val stored = read(preferences, ownerGeneration)
                ?.takeIf { it.optLong(VscAlarmContract.KEY_SEQUENCE, -1L) == sequence }
                ?: return false
            preferences.edit().putString(PLAN_PREFIX + ownerGeneration, stored.put(LIFECYCLE, lifecycle).toString()).commit()
        }

    /** The generations that have a stored plan. */
    fun activeGenerations(context: Context): List<String> = synchronized(lock) {
        preferences(context).all.keys.filter { it.startsWith(PLAN_PREFIX) }.map { it.removePrefix(PLAN_PREFIX) }.sorted()
    }

    fun plan(context: Context, ownerGeneration: String): VscAlarmPlan? = synchronized(lock) {
        read(preferences(context), ownerGeneration)?.let { runCatching { VscAlarmPlan.fromJson(it) }.getOrNull() }
    }

    /** Stored plans whose alarms are not registered: still scheduling, or waiting for a retry. */
    fun unscheduledPlans(context: Context): List<VscAlarmPlan> = synchronized(lock) {
        val preferences = preferences(context)
        activeGenerations(context).mapNotNull { generation ->
            read(preferences, generation)
                ?.takeIf { it.optString(LIFECYCLE) != LIFECYCLE_SCHEDULED }
                ?.let { runCatching { VscAlarmPlan.fromJson(it) }.getOrNull() }
        }
    }

    fun removePlan(context: Context, ownerGeneration: String): Boolean = synchronized(lock) {
        preferences(context).edit().remove(PLAN_PREFIX + ownerGeneration).commit()
    }

    /** Returns whether the bootstrap id was committed. */
    fun updateBootstrapGeneration(context: Context, bootstrapId: String): Boolean = synchronized(lock) {
        preferences(context).edit().putString(BOOTSTRAP_GENERATION, bootstrapId).commit()
    }

    /** An entry that no longer parses reads as absent. */
    private fun read(preferences: SharedPreferences, ownerGeneration: String): JSONObject? =
        preferences.getString(PLAN_PREFIX + ownerGeneration, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Any passed context resolves to the same application-wide file.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
