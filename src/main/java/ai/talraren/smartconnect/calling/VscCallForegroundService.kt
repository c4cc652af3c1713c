package ai.talraren.smartconnect.calling

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the process alive during a call, shows the ongoing-call
 * notification with a hang-up action, and holds a Wi-Fi lock while one is wanted.
 */
class VscCallForegroundService : Service() {
    // The real Wi-Fi lock is created by this service instance; the coordinator picks the mode
    // for the SDK level and handles acquire/release.
    private val wifiLock: VscCallWifiLock by lazy {
        // The lock is built lazily, so a start that is refused before any lock call never touches
        // the Wi-Fi service.
        VscCallWifiLock(Build.VERSION.SDK_INT, ::createWifiLock)
    }

    /** Foreground types actually accepted by startForeground(). */
    private var foregroundMask: Int? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Ringback and the Wi-Fi lock are released before the foreground state is dropped.
        // onDestroy repeats this for stops that arrive through stopService().
        if (intent?.action == ACTION_STOP) {
            VscCallRingback.stopAny()
            wifiLock.onStop()
            stopAsForeground()
            return START_NOT_STICKY
        }

        val callId = intent?.getStringExtra(EXTRA_CALL_ID)
        // Any value other than "video", including a missing extra, is treated as an audio call.
        val callTypeVideo = intent?.getStringExtra(EXTRA_CALL_TYPE) == "video"
        val startedFrom = intent?.getStringExtra(EXTRA_STARTED_FROM) ?: STARTED_FROM_APP
        val notification = buildNotification()
        val grants =
            VscCallServicePlan.Grants(
                granted(Manifest.permission.RECORD_AUDIO),
                granted(Manifest.permission.CAMERA),
                granted(Manifest.permission.MANAGE_OWN_CALLS),
            )
        val candidates = VscCallServicePlan.candidates(Build.VERSION.SDK_INT, callTypeVideo, grants)

        var accepted: Int? = null
        var lastError: String? = null
        // Types are tried in the plan's order, and the first one startForeground() accepts is
        // kept. A refusal only moves on to the next type.
        for (candidate in candidates) {
            try {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, candidate)
                accepted = candidate
                break
            } catch (e: RuntimeException) {
                // Unexpected refusal must not crash the process it is trying to protect.
                lastError = e.javaClass.simpleName
            }
        }
        val serviceTypes = accepted
        if (serviceTypes == null) {
            // An earlier start may already have put this service in the foreground.
            val previousMask = foregroundMask
            if (previousMask != null) {
                VscCallServiceState.running(
                    callId,
                    VscCallServicePlan.typeNames(previousMask),
                    startedFrom,
                )
                holdWifiFor(intent)
                return START_NOT_STICKY
            }
            // lastError stays null only when the plan offered no candidates at all, which is
            // reported as "no-type".
            VscCallServiceState.refused(callId, startedFrom, lastError ?: "no-type")
            wifiLock.onStartRefused()
            // stopSelf(startId) stops only if no newer start has arrived since, so a later start
            // request keeps the service.
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // This is recorded only on success, so a later start whose candidates are all refused can
        // fall back to it.
        foregroundMask = serviceTypes
        VscCallServiceState.running(
            callId,
            VscCallServicePlan.typeNames(serviceTypes),
            startedFrom,
        )
        holdWifiFor(intent)

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * stop() ends the service with stopService() and never sends ACTION_STOP, so this is the
     * cleanup path it relies on.
     */
    override fun onDestroy() {
        VscCallRingback.stopAny()
        wifiLock.onDestroy()
        VscCallServiceState.stopped()
        super.onDestroy()
    }

    /** Drops the foreground state, removes the notification and stops the service. */
    private fun stopAsForeground() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        VscCallServiceState.stopped()
    }

    /**
     * Takes the Wi-Fi radio out of power-save for the call, if the plan wants it.
     *
     * Only a start request changes the lock; any other intent, or none, leaves it untouched.
     */
    private fun holdWifiFor(intent: Intent?) {
        // A null intent still gets a foreground start above, but it never changes the lock.
        intent ?: return
        if (intent.action != ACTION_START) return
        // Without the extra, the plan decides the default.
        val requestedLowLatency = if (intent.hasExtra(EXTRA_WIFI_LOW_LATENCY)) {
            intent.getBooleanExtra(EXTRA_WIFI_LOW_LATENCY, true)
        } else {
            null
        }
        // A null request lets the plan choose its default.
        if (VscCallWifiLockPlan.wanted(requestedLowLatency)) wifiLock.onForeground() else wifiLock.onNotWanted()
    }

    /**
     * Builds the real Wi-Fi lock at the coordinator's selected mode, or returns null when the
     * device has no Wi-Fi.
     */
    internal fun createWifiLock(mode: Int): VscCallWifiLock.Handle? {
        // A device without Wi-Fi has nothing to lock.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) return null

        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        // The mode is part of the tag, so each lock mode can be told apart.
        val lock = wifiManager.createWifiLock(mode, "$WIFI_LOCK_TAG:$mode")
        // The coordinator balances acquire/release itself.
        lock.setReferenceCounted(false)
        return object : VscCallWifiLock.Handle {
            override fun acquire() = lock.acquire()
            override fun release() = lock.release()
            override fun isHeld(): Boolean = lock.isHeld
        }
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun buildNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not change its importance or sound; only the
        // name and description are updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Smart Connect call in progress",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while a Smart Connect call is going on"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setSound(null, null)
            }
            manager.createNotificationChannel(channel)
        }

        // The launch intent can be null, in which case the notification has no tap action.
        val contentIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let {
                PendingIntent.getActivity(
                    this,
                    CONTENT_REQUEST_CODE,
                    it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        val hangUpIntent = PendingIntent.getBroadcast(
            this,
            HANG_UP_REQUEST_CODE,
            Intent(this, VscCallNotificationActionReceiver::class.java).setAction(ACTION_HANG_UP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val caller = Person.Builder()
            .setName("Smart Connect call")
            .setImportant(true)
            .build()
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("Smart Connect call")
            .setContentText("Tap to return to the call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Show the notification right away instead of after the platform's deferral.
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangUpIntent))

        if (contentIntent != null) builder.setContentIntent(contentIntent)
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "vsc_call_ongoing"
        private const val NOTIFICATION_ID = 24_015
        private const val CONTENT_REQUEST_CODE = 24_016
        private const val HANG_UP_REQUEST_CODE = 24_017

        private const val ACTION_START = "ai.talraren.smartconnect.calling.START_CALL_SERVICE"
        private const val ACTION_STOP = "ai.talraren.smartconnect.calling.STOP_CALL_SERVICE"
        const val ACTION_HANG_UP = "ai.talraren.smartconnect.calling.HANG_UP"

        private const val EXTRA_CALL_ID = "callId"
        private const val EXTRA_CALL_TYPE = "callType"
        private const val EXTRA_STARTED_FROM = "startedFrom"
        private const val EXTRA_WIFI_LOW_LATENCY = "wifiLowLatency"
        private const val WIFI_LOCK_TAG = "SmartConnect:call"

        /** The service was started by the app itself. */
        const val STARTED_FROM_APP = "app"
        /** The service was started after answering from the incoming-call notification. */
        const val STARTED_FROM_ANSWER_NOTIFICATION = "answer-notification"
        /** The service was started from the telecom integration. */
        const val STARTED_FROM_TELECOM = "telecom"

        // Optional handler that gets the first chance to end the call on hang-up.
        @Volatile
        internal var hangUpListener: (() -> Boolean)? = null

        fun start(
            context: Context,
            callId: String?,
            callType: String,
            startedFrom: String,
            wifiLowLatency: Boolean = true,
        ): Boolean {
            val intent = Intent(context, VscCallForegroundService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CALL_ID, callId)
                .putExtra(EXTRA_CALL_TYPE, callType)
                .putExtra(EXTRA_STARTED_FROM, startedFrom)
                .putExtra(EXTRA_WIFI_LOW_LATENCY, wifiLowLatency)
            // Mark before the asynchronous start, so the state covers the time until onStartCommand.
            VscCallServiceState.starting(callId, startedFrom)
            return try {
                // The application context is used so the start is not tied to the caller's
                // lifetime. The platform can refuse a foreground start, for example when the app
                // is in the background.
                ContextCompat.startForegroundService(context.applicationContext, intent)
                true
            } catch (e: RuntimeException) {
                // Marks the call refused so the "starting" state set above does not linger.
                VscCallServiceState.refused(callId, startedFrom, e.javaClass.simpleName)
                false
            }
        }

        /** Stops the service only if it was started for the given call. */
        fun stopFor(context: Context, callId: String?) {
            if (VscCallServiceState.belongsTo(callId)) stop(context)
        }

        fun stop(context: Context) {
            // This does nothing when no service is marked active.
            if (!VscCallServiceState.isActive) return
            try {
                context.applicationContext.stopService(
                    Intent(context, VscCallForegroundService::class.java),
                )
            } catch (e: RuntimeException) {
                // Stopping must not fail the caller; the state is cleared regardless.
            }
            // The state is cleared even when stopService() threw.
            VscCallServiceState.stopped()
        }

        /**
         * Lets the registered listener end the call first. If there is none, or it does not
         * handle it, ends the native call and stops the service.
         */
        fun requestHangUp(context: Context) {
            // The volatile field is read once, so the null check and the call use the same
            // listener.
            val listener = hangUpListener
            val listenerHandled = try {
                // A listener that throws is treated as not having handled the hang-up, so the
                // native fallback still runs.
                listener?.invoke() == true
            } catch (e: RuntimeException) {
                false
            }
            if (listenerHandled) return
            // The native call is ended before the service is stopped.
            VscNativeIncomingCallHandoff.endActiveCall()
            stop(context)
        }
    }

}
