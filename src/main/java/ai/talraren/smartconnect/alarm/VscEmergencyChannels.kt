/*
 * Creates the app's emergency notification channels and answers questions about them. ensure
 * always creates an alerting channel and a silent channel for the ring service. Only when
 * do-not-disturb policy access is granted does it also create a pair that bypasses do-not-disturb.
 * ringChannelId and serviceChannelId pick that pair whenever it exists, so which channel a ring
 * uses depends on an earlier ensure. route and fallbackCanShow combine app-wide enablement, the
 * post permission and channel importance, and pass them to VscEmergencyRingPlan. Below API 26
 * there are no channels: ensure reports success, existence checks report false and importance
 * reports high.
 */
package ai.talraren.smartconnect.alarm

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** User-adjustable notification channels for emergencies and the live ring. */
object VscEmergencyChannels {
    /**
     * The system identifies a channel by its id, so renaming an id makes a new channel, and the
     * user's settings stay with the old one.
     */
    const val CHANNEL_ID = "vsc-emergencies-v1"
    const val DND_CHANNEL_ID = "vsc-emergencies-dnd-v1"
    const val SERVICE_CHANNEL_ID = "vsc-emergency-ring-v1"
    const val SERVICE_DND_CHANNEL_ID = "vsc-emergency-ring-dnd-v1"

    /** Every channel this module may own, by id. */
    val ALL_CHANNEL_IDS = listOf(
        CHANNEL_ID,
        DND_CHANNEL_ID,
        SERVICE_CHANNEL_ID,
        SERVICE_DND_CHANNEL_ID,
    )

    /**
     * Returns false when the notification service is missing or any creation throws; true means
     * every channel that was attempted was created.
     */
    fun ensure(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return runCatching {
            manager.createNotificationChannel(
                channel(
                    CHANNEL_ID,
                    VscEmergencyWords.CHANNEL_NAME,
                    VscEmergencyWords.CHANNEL_DESCRIPTION,
                    bypassDnd = false,
                ),
            )
            manager.createNotificationChannel(
                silentChannel(
                    SERVICE_CHANNEL_ID,
                    VscEmergencyWords.SERVICE_CHANNEL_NAME,
                    VscEmergencyWords.SERVICE_CHANNEL_DESCRIPTION,
                    bypassDnd = false,
                ),
            )
            // The bypass pair is only added here and never deleted, so if access is revoked later,
            // existing bypass channels stay and are still chosen.
            if (dndAccessGranted(context)) {
                manager.createNotificationChannel(
                    channel(
                        DND_CHANNEL_ID,
                        VscEmergencyWords.DND_CHANNEL_NAME,
                        VscEmergencyWords.DND_CHANNEL_DESCRIPTION,
                        bypassDnd = true,
                    ),
                )
                manager.createNotificationChannel(
                    silentChannel(
                        SERVICE_DND_CHANNEL_ID,
                        VscEmergencyWords.SERVICE_DND_CHANNEL_NAME,
                        VscEmergencyWords.SERVICE_DND_CHANNEL_DESCRIPTION,
                        bypassDnd = true,
                    ),
                )
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Example: once ensure has run with access granted, this returns DND_CHANNEL_ID; without that
     * access, it returns CHANNEL_ID.
     */
    fun ringChannelId(context: Context): String =
        if (dndChannelExists(context)) DND_CHANNEL_ID else CHANNEL_ID

    fun serviceChannelId(context: Context): String =
        if (channelExists(context, SERVICE_DND_CHANNEL_ID)) SERVICE_DND_CHANNEL_ID else SERVICE_CHANNEL_ID

    fun dndChannelExists(context: Context): Boolean = channelExists(context, DND_CHANNEL_ID)

    /**
     * An inert, screen-only alert. Its sound and vibration are deliberately empty because the
     * app plays the alarm sound itself.
     */
    private fun silentChannel(
        id: String,
        name: String,
        description: String,
        bypassDnd: Boolean,
    ): NotificationChannel = NotificationChannel(
        id,
        name,
        NotificationManager.IMPORTANCE_HIGH,
    ).apply {
        this.description = description
        // A null sound with null attributes makes the channel silent.
        setSound(null, null)
        enableVibration(false)
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        // Bypass is only requested when the caller passes true, which ensure does only after
        // access is confirmed.
        if (bypassDnd) setBypassDnd(true)
    }

    private fun channelExists(context: Context, id: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // A lookup that throws counts as no channel, so callers fall back to the plain channel.
        return runCatching { manager.getNotificationChannel(id) != null }.getOrDefault(false)
    }

    /** The importance of the channel with [id], or null when it can't be read. */
    fun importance(context: Context, id: String): Int? {
        // No channels exist before O, so high is reported and route treats the path as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return NotificationManager.IMPORTANCE_HIGH
        val manager = context.getSystemService(NotificationManager::class.java) ?: return null
        // Null covers a missing service, a missing channel and a failed read alike.
        return runCatching { manager.getNotificationChannel(id)?.importance }.getOrNull()
    }

    /** Whether notifications are allowed for this app at all. */
    fun notificationsEnabled(context: Context): Boolean =
        runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrDefault(false)

    /**
     * Before API 33 posting needs no runtime permission, so this is true there.
     */
    fun postPermission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /** The route a ring takes RIGHT NOW — see [VscEmergencyRingPlan]. */
    fun route(context: Context): VscEmergencyRingPlan.Route = VscEmergencyRingPlan.route(
        notificationsEnabled(context),
        postPermission(context),
        importance(context, serviceChannelId(context)),
        importance(context, ringChannelId(context)),
    )

    /** Whether a notice on the ring channel could be shown right now. */
    fun fallbackCanShow(context: Context): Boolean = notificationsEnabled(context) &&
        postPermission(context) &&
        VscEmergencyRingPlan.channelOn(importance(context, ringChannelId(context)))

    fun dndAccessGranted(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // A read that throws is treated as no access, which keeps the bypass channels from being
        // created.
        return runCatching { manager.isNotificationPolicyAccessGranted }.getOrDefault(false)
    }

    private fun channel(
        id: String,
        name: String,
        description: String,
        bypassDnd: Boolean,
    ) = NotificationChannel(
        id,
        name,
        NotificationManager.IMPORTANCE_HIGH,
    ).apply {
        this.description = description
        // Falls back to the default notification tone; if neither default exists, the channel gets
        // a null sound and stays silent.
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        setSound(
            alarm,
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build(),
        )
        // Reuses the ringer's vibration pattern.
        enableVibration(true)
        vibrationPattern = VscAlarmRinger.VIBRATION_PATTERN
        // On a secure lock screen, the notification's content stays hidden.
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        if (bypassDnd) setBypassDnd(true)
    }
}
