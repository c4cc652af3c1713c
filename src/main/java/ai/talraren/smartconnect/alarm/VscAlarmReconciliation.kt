package ai.talraren.smartconnect.alarm

import android.content.Context

/**
 * Hands stored plans to VscAlarmScheduler: one generation's alarms live in one scheduler scope,
 * so reconciling a plan registers its new alarms and cancels the ones it no longer holds. A plan
 * that cannot be scheduled (for example without exact-alarm access, when AlarmManager throws
 * SecurityException) is marked retrying and tried again by a retry alarm.
 */
internal object VscAlarmReconciliation {

    const val OUTCOME_SCHEDULED = 0
    const val OUTCOME_RETRYING = 1

    data class Result(val outcome: Int)

    @Synchronized
    fun reconcileOne(context: Context, plan: VscAlarmPlan): Result {
        val now = System.currentTimeMillis()
        return try {
            // A retry may come after some alarm times passed; those are dropped as restore does.
            VscAlarmScheduler.reconcile(context, plan.scope, plan.alarms.filter { it.fireAtEpochMillis > now })
            VscAlarmStore.setLifecycle(context, plan.ownerGeneration, plan.sequence, VscAlarmStore.LIFECYCLE_SCHEDULED)
            Result(OUTCOME_SCHEDULED)
        } catch (failure: RuntimeException) {
            VscAlarmStore.setLifecycle(context, plan.ownerGeneration, plan.sequence, VscAlarmStore.LIFECYCLE_RETRYING)
            VscAlarmScheduler.scheduleRetry(context, plan.ownerGeneration, plan.sequence)
            Result(OUTCOME_RETRYING)
        }
    }

    /** Tries again every stored plan whose alarms are not registered. */
    @Synchronized
    fun retryAll(context: Context) {
        VscAlarmStore.unscheduledPlans(context).forEach { plan ->
            VscAlarmScheduler.cancelRetry(context, plan.ownerGeneration, plan.sequence)
            reconcileOne(context, plan)
        }
    }

    /**
     * Cancels a generation's alarms, its snoozes and its retry, and forgets its plan, unless the
     * stored plan is [exceptSequence]; Long.MIN_VALUE is no sequence, so it cancels whatever is
     * stored.
     */
    @Synchronized
    fun cancelGeneration(context: Context, ownerGeneration: String, exceptSequence: Long) {
        val stored = VscAlarmStore.plan(context, ownerGeneration)
        if (stored != null && stored.sequence == exceptSequence) return
        stored?.let { VscAlarmScheduler.cancelRetry(context, ownerGeneration, it.sequence) }
        val scope = VscAlarmPlan.scopeOf(ownerGeneration)
        VscAlarmScheduler.reconcile(context, scope, emptyList())
        VscAlarmScheduler.reconcile(context, "$scope:snooze", emptyList())
        VscAlarmStore.removePlan(context, ownerGeneration)
    }
}
