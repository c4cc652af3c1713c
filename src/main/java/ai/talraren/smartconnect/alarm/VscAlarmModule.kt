package ai.talraren.smartconnect.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VscAlarmModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VscAlarm")

    OnCreate { appContext.reactContext?.let(VscEmergencyVolume::recoverIfIdle) }

    Function("capability") {
      val context = appContext.reactContext
      val available = context != null
      // Without a context, exact is reported as false.
      val exact = context?.let(::canScheduleExactAlarms) == true

      mapOf(
        "available" to available,
        "exact" to exact,
        "platform" to "android",
      )
    }

    AsyncFunction("reconcile") Coroutine { expectedBootstrapId: String, planInputs: List<Map<String, Any?>> ->
      val context = appContext.reactContext ?: error("Android context is unavailable.")
      requireNotificationPermission(context)

      // The permission check above throws first. A malformed bootstrap id then returns status 2
      // without touching the store.
      if (!VscAlarmContract.ID_PATTERN.matches(expectedBootstrapId)) {
        return@Coroutine mapOf(
          "bootstrapId" to null,
          "exact" to false,
          "status" to 2,
          "persisted" to false,
        )
      }

      val plans = VscAlarmPlanParser.parse(planInputs)
      // Each plan's pending retry is cancelled, the plan stored and its lifecycle set to
      // scheduling before anything is reconciled, so reconcileOne below sees every incoming plan.
      plans.forEach { plan ->
        VscAlarmScheduler.cancelRetry(context, plan.ownerGeneration, plan.sequence)
        VscAlarmStore.putPlan(context, plan)
        VscAlarmStore.setLifecycle(context, plan.ownerGeneration, plan.sequence, VscAlarmStore.LIFECYCLE_SCHEDULING)
      }

      // Generations that are still stored but no longer part of the incoming plans.
      val staleGenerations = VscAlarmStore.activeGenerations(context)
        .filterNot { generation ->
          plans.any { plan -> plan.ownerGeneration == generation }
        }

      staleGenerations.forEach { generation ->
        VscAlarmReconciliation.cancelGeneration(context, generation, Long.MIN_VALUE)
      }

      // By this point plans are already stored and stale generations cancelled. A failed bootstrap
      // update therefore triggers retryAll and reports status 2 with persisted false rather than
      // undoing that work.
      if (!VscAlarmStore.updateBootstrapGeneration(context, expectedBootstrapId)) {
        VscAlarmReconciliation.retryAll(context)
        return@Coroutine mapOf(
          "bootstrapId" to null,
          "exact" to false,
          "status" to 2,
          "persisted" to false,
        )
      }

      val failures = plans.mapNotNull { plan ->
        val outcome = VscAlarmReconciliation.reconcileOne(context, plan)
        // Failures are reported as "generation:sequence", one per plan whose outcome is non-zero.
        if (outcome.outcome != VscAlarmReconciliation.OUTCOME_SCHEDULED) "${plan.ownerGeneration}:${plan.sequence}" else null
      }

      mapOf(
        "bootstrapId" to expectedBootstrapId,
        "exact" to canScheduleExactAlarms(context),
        "status" to if (failures.isEmpty()) 0 else 2,
        "persisted" to true,
        "failures" to failures,
      )
    }

    Function("emergencyCapability") {
      val context = appContext.reactContext
      val ringing = context?.let { VscEmergencyRingStore.ringing(it)?.notificationId }

      mapOf(
        "ring" to true,
        "fullScreenIntent" to
          if (context != null && canUseFullScreenIntent(context)) "granted" else "denied",
        "dndAccess" to
          if (context?.let(VscEmergencyChannels::dndAccessGranted) == true) "granted" else "denied",
        "dndChannel" to (context?.let(VscEmergencyChannels::dndChannelExists) == true),
        "ringing" to ringing,
        "notificationsEnabled" to
          (context?.let(VscEmergencyChannels::notificationsEnabled) == true &&
            context.let(VscEmergencyChannels::postPermission)),
        "channels" to VscEmergencyChannels.ALL_CHANNEL_IDS.associateWith { channelId ->
          context?.let { liveContext ->
            VscEmergencyChannels.importance(liveContext, channelId)
          }
        },
        "alarmVolume" to alarmVolume(context),
      )
    }

    Function("configureEmergencyRing") { input: Map<String, Any?> ->
      val ringSeconds = input["ringSeconds"].wholeNumber()
      val rememberSeconds = input["rememberSeconds"].wholeNumber()
      val minimumAlarmVolumePercent =
        if (input.containsKey("minimumAlarmVolumePercent")) {
          input["minimumAlarmVolumePercent"].wholeNumber()
        } else {
          // A missing minimum volume means 0.
          0
        }
      // Keys must be exactly ringSeconds and rememberSeconds, optionally with
      // minimumAlarmVolumePercent; any extra or missing key is rejected even when the values
      // themselves parsed.
      if (input.keys != CONFIG_KEYS && input.keys != CONFIG_KEYS + "minimumAlarmVolumePercent") {
        throw IllegalArgumentException("Emergency ring configuration is invalid.")
      }

      val config = (if (ringSeconds != null && rememberSeconds != null && minimumAlarmVolumePercent != null) VscEmergencyRingPlan.config(
        ringSeconds,
        rememberSeconds,
        minimumAlarmVolumePercent,
      ) else null)
        ?: throw IllegalArgumentException("Emergency ring configuration is out of bounds.")

      // Validation still runs and can throw without a context, but the configuration is only
      // stored when one exists.
      appContext.reactContext?.let { context ->
        VscEmergencyRingStore.configure(
          context,
          config,
        )
      }

      Unit
    }

    Function("ensureEmergencyChannels") {
      appContext.reactContext?.let(VscEmergencyChannels::ensure) == true
    }

    Function("openDndAccessSettings") {
      val context = appContext.reactContext ?: return@Function false
      openFirst(
        context,
        listOf(
          Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
          appNotificationSettings(context),
        ),
      )
    }

    Function("openEmergencyNotificationSettings") {
      val context = appContext.reactContext ?: return@Function false
      openFirst(
        context,
        listOf(
          appNotificationSettings(context),
          Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
          ),
        ),
      )
    }

    Function("openEmergencyFullScreenSettings") {
      val context = appContext.reactContext ?: return@Function false
      openFirst(
        context,
        buildList {
          // The per-app full-screen settings page exists only from API 34; app notification
          // settings is the fallback.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            add(
              Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${context.packageName}"),
              ),
            )
          }
          add(appNotificationSettings(context))
        },
      )
    }

    Function("pendingEmergencyAcknowledgements") {
      val context = appContext.reactContext ?: return@Function emptyList<Map<String, Any?>>()
      VscEmergencyRingStore.pendingAcknowledgements(context).map { acknowledgement ->
        mapOf(
          "notificationId" to acknowledgement.notificationId,
          "acknowledgedAtEpochMs" to acknowledgement.acknowledgedAtEpochMs.toDouble(),
          "operationId" to acknowledgement.operationId,
          "sosId" to acknowledgement.sosId,
          "householdId" to acknowledgement.householdId,
        )
      }
    }

    Function("confirmEmergencyAcknowledgement") { entryId: String ->
      if (!VscEmergencyRingContract.ENTRY_ID.matches(entryId)) {
        throw IllegalArgumentException("Emergency entry is invalid.")
      }

      appContext.reactContext?.let { context ->
        VscEmergencyRingStore.confirmAcknowledgement(context, entryId)
      } == true
    }

    Function("takeEmergencyOpen") {
      appContext.reactContext?.let { context ->
        VscEmergencyRingStore.takeOpen(context, System.currentTimeMillis())
      }
    }

    Function("stopEmergencyRing") { entryId: String, reason: String ->
      val parsedId = VscEmergencyRing.validId(entryId)
        ?: throw IllegalArgumentException("Emergency entry is invalid.")
      // Only ACKNOWLEDGED and CLOSED may be requested from here; any other parsed reason is
      // rejected like an unknown one.
      val parsedReason = VscEmergencyRingPlan.StopReason.fromWire(reason)
        ?.takeIf {
          it == VscEmergencyRingPlan.StopReason.ACKNOWLEDGED ||
            it == VscEmergencyRingPlan.StopReason.CLOSED
        }
        ?: throw IllegalArgumentException("Emergency stop reason is invalid.")
      appContext.reactContext?.let { context ->
        VscEmergencyRing.stop(
          context,
          parsedId,
          parsedReason,
        )
      } == true
    }

    Function("testEmergencyRing") { seconds: Double ->
      val ringSeconds = seconds.wholeNumber()?.takeIf { it in VscEmergencyRingPlan.MIN_TEST_RING_SECONDS..VscEmergencyRingPlan.MAX_TEST_RING_SECONDS }
        ?: throw IllegalArgumentException("Test ring length is invalid.")
      appContext.reactContext?.let { context ->
        VscEmergencyRing.testRing(context, ringSeconds)
      } == true
    }
  }

  /**
   * A missing context or a failing AudioManager call reports 0 for that value instead of throwing.
   */
  private fun alarmVolume(context: Context?): Map<String, Int> {
    val audio = context?.getSystemService(AudioManager::class.java)
    val current = runCatching {
      audio?.getStreamVolume(AudioManager.STREAM_ALARM)
    }.getOrNull() ?: 0
    val max = runCatching {
      audio?.getStreamMaxVolume(AudioManager.STREAM_ALARM)
    }.getOrNull() ?: 0
    return mapOf("current" to current, "max" to max)
  }

  /**
   * Accepts only a finite, integral Number within Int range. For example 3.0 gives 3, while 3.5,
   * NaN, 3e10 or the string "3" give null.
   */
  private fun Any?.wholeNumber(): Int? {
    val number = when (this) {
      is Number -> toDouble()
      else -> return null
    }
    if (!number.isFinite() || number % 1.0 != 0.0 ||
      number < Int.MIN_VALUE.toDouble() || number > Int.MAX_VALUE.toDouble()
    ) {
      return null
    }
    return number.toInt()
  }

  private fun canUseFullScreenIntent(context: Context): Boolean {
    // Below API 34 no per-app full-screen grant is checked, so this reports true. On newer
    // versions any failure counts as denied.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return true
    }
    val manager = context.getSystemService(NotificationManager::class.java) ?: return false
    return runCatching {
      manager.canUseFullScreenIntent()
    }.getOrDefault(false)
  }

  private fun appNotificationSettings(context: Context): Intent =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    } else {
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
      )
    }

  /**
   * Tries each page in order and stops at the first that starts. A RuntimeException such as
   * ActivityNotFoundException moves on to the next page. This returns false only when none could
   * start.
   */
  private fun openFirst(
    context: Context,
    pages: List<Intent>,
  ): Boolean {
    val activity = appContext.currentActivity
    for (page in pages) {
      try {
        if (activity != null) {
          activity.startActivity(page)
        } else {
          // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; note that addFlags
          // changes the passed intent.
          context.startActivity(page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return true
      } catch (_: RuntimeException) {
      }
    }
    return false
  }

  private fun requireNotificationPermission(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      throw IllegalStateException("Notification permission is not granted.")
    }
  }

  private fun canScheduleExactAlarms(context: Context): Boolean {
    // Before Android S exact alarms need no grant, so this is treated as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }

    val alarmManager = context.getSystemService(AlarmManager::class.java)
    return alarmManager?.canScheduleExactAlarms() == true
  }
}

/*
 * Holds the internal set of two recognized alarm configuration key names.
 */
internal val CONFIG_KEYS = setOf("ringSeconds", "rememberSeconds")
