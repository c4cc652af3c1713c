package ai.talraren.smartconnect.alarm

import ai.talraren.smartconnect.alarm.VscEmergencyRingPlan.StopReason
import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * The full-screen call-for-help screen: it shows over the keyguard, holds the alarm screen until
 * the person answers, then goes away.
 *
 * There are two ways out of it: "I see it" ACKNOWLEDGES (stops the alarm), "Open" merely OPENS.
 * The system Back key does nothing.
 */
class VscEmergencyActivity : Activity() {

    /**
     * Set by a press and cleared by show(); while set, finish broadcasts and repeat presses for
     * the same ring are ignored.
     */
    private var pressed = false
    /**
     * Never reset, so this screen instance starts the app at most once, even if a later ring is
     * pressed.
     */
    private var launched = false
    /**
     * Id of the ring on screen. A finish broadcast only acts when its id matches this one.
     */
    private var activeId: String? = null
    /**
     * Lets onDestroy skip unregistering when registration never ran.
     */
    private var receiverRegistered = false

    /**
     * Finishes this screen when the ring it shows was stopped elsewhere. The broadcast carries the
     * id, and only a stop for the ring on screen may finish THIS activity.
     *
     * If another ring is still sounding, that one is shown instead of closing the screen.
     */
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != VscEmergencyRing.ACTION_FINISH_UI) return
            if (intent.getStringExtra(VscEmergencyRing.EXTRA_ID) != activeId) return
            // A press has already stopped this ring and is opening the app, so the stop it caused
            // must not close the screen first.
            if (pressed) return   // already on the way out
            // The ring that was just stopped is excluded, so only a different ring still sounding
            // keeps the screen open.
            val successor = VscEmergencyRingStore.ringing(this@VscEmergencyActivity)
                ?.takeIf { it.notificationId != activeId }
            if (successor != null) {
                show(successor)
            } else {
                finishAndRemoveTask()   // Back history too
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow()
        // Registered before handle(), which may finish at once; onDestroy then unregisters it
        // anyway.
        registerFinishReceiver()
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the newest launch rather than the one that created the
        // screen.
        setIntent(intent)
        handle(intent)
    }

    override fun onDestroy() {
        if (receiverRegistered) unregisterReceiver(finishReceiver)
        super.onDestroy()
    }

    private fun handle(intent: Intent) {
        // An extra that is missing or fails validation closes the screen without showing or
        // stopping anything.
        val notificationId = VscEmergencyRing.validId(intent.getStringExtra(VscEmergencyRing.EXTRA_ID))
            ?: return finishAndRemoveTask()

        // A button pressed outside this screen, or a plain show of this screen.
        when (intent.getStringExtra(VscEmergencyRing.EXTRA_PRESS)) {
            VscEmergencyRing.PRESS_ACKNOWLEDGE -> return press(notificationId, StopReason.ACKNOWLEDGED)
            VscEmergencyRing.PRESS_OPEN -> return press(notificationId, StopReason.OPENED)
        }

        // The ring is read from the store, never from the intent; only the ring still sounding
        // with this id is shown.
        val ringing = VscEmergencyRingStore.ringing(this)?.takeIf { it.notificationId == notificationId }
            ?: return finishAndRemoveTask()
        show(ringing)
    }

    /**
     * The ON-screen transition — usable more than once: a ring may arrive while a call for help
     * already rings, and the screen must follow it there.
     */
    private fun show(ringing: VscEmergencyRingPlan.Ringing) {
        // A new ring clears the pressed state, so its buttons work even after an earlier ring was
        // answered here.
        activeId = ringing.notificationId
        pressed = false
        // Re-measured per ring.
        setContentView(
            emergencyView(
                ringing,
                VscEmergencyRingStore.otherOpenCount(this, ringing.notificationId),
            ),
        )
    }

    private fun press(notificationId: String, reason: StopReason) {
        // A press for the ring on screen is never acted on twice; one for a different ring is.
        if (pressed && activeId == notificationId) return
        activeId = notificationId
        pressed = true
        // Blank the screen first, so nothing of the answered ring stays visible.
        setContentView(blankView())
        // The stop carries the id of the ring that was answered.
        VscEmergencyRing.stop(this, notificationId, reason)
        // The app opens only after the stop has been sent.
        openApp()
    }

    private fun openApp() {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // On a locked device the keyguard is asked to go away first; the app opens whatever the outcome.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || keyguard == null || !keyguard.isKeyguardLocked) {
            launchApp()
            return
        }
        keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            // All three outcomes open the app; launched keeps a late callback from starting it
            // twice.
            override fun onDismissSucceeded() = launchApp()
            override fun onDismissCancelled() = launchApp()
            override fun onDismissError() = launchApp()
        })
    }

    private fun launchApp() {
        if (launched) return
        launched = true
        packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
            ?.let { runCatching { startActivity(it) } }
        finishAndRemoveTask()
    }

    private fun configureWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            // Older releases show over the lock screen through window flags.
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.statusBarColor = BACKGROUND
        window.navigationBarColor = BACKGROUND
    }

    private fun registerFinishReceiver() {
        // The finish broadcast comes from inside the app, so the receiver is not exported.
        ContextCompat.registerReceiver(
            this,
            finishReceiver,
            IntentFilter(VscEmergencyRing.ACTION_FINISH_UI),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
    }

    private fun emergencyView(ringing: VscEmergencyRingPlan.Ringing, othersOpen: Int): LinearLayout {
        val metrics = resources.displayMetrics
        // Sizes are in dp so the choice does not depend on density; for example, 1080 px at
        // density 2.625 is 411 dp.
        val sideBySide = VscEmergencyLayout.buttonsSideBySide(
            (metrics.widthPixels / metrics.density).toInt(),
            (metrics.heightPixels / metrics.density).toInt(),
        )
        return LinearLayout(this).apply {
            setBackgroundColor(BACKGROUND)
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(VscEmergencyLayout.SIDE_PADDING_DP),
                dp(VscEmergencyLayout.topPaddingDp(sideBySide)),
                dp(VscEmergencyLayout.SIDE_PADDING_DP),
                dp(VscEmergencyLayout.BOTTOM_PADDING_DP),
            )

            // Only the summary scrolls; the answer buttons sit below it and stay there.
            val summary = LinearLayout(this@VscEmergencyActivity).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                orientation = LinearLayout.VERTICAL
            }
            summary.addView(
                text(VscEmergencyWords.HEADING, VscEmergencyLayout.HEADING_SP, ALERT, Typeface.BOLD, null).apply {
                    letterSpacing = 0.12f
                },
            )
            summary.addView(space(16))
            summary.addView(text(ringing.title, VscEmergencyLayout.TITLE_SP, Color.WHITE, Typeface.BOLD, VscEmergencyLayout.TITLE_MAX_LINES))
            summary.addView(space(12))
            summary.addView(
                text(ringing.body, VscEmergencyLayout.BODY_SP, MUTED, Typeface.NORMAL, VscEmergencyLayout.BODY_MAX_LINES),
            )

            addView(
                ScrollView(this@VscEmergencyActivity).apply {
                    // Stretches a short summary to the full scroll height so it is laid out in the
                    // whole area.
                    isFillViewport = true
                    addView(summary, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
            )

            // When other alerts are still open, an extra button says so; it opens Smart Connect
            // like "Open" does.
            val actions = LinearLayout(this@VscEmergencyActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(VscEmergencyLayout.BUTTON_GAP_DP), 0, 0)
            }
            // With zero other open alerts there is no extra button and no gap.
            if (othersOpen > 0) {
                actions.addView(
                    actionButton(
                        VscEmergencyWords.moreOpen(othersOpen),
                        VscEmergencyWords.moreOpenDescription(othersOpen),
                        OPEN,
                    ) { press(ringing.notificationId, StopReason.OPENED) },
                    fullWidth(),
                )
                actions.addView(space(VscEmergencyLayout.BUTTON_GAP_DP))
            }
            val row = LinearLayout(this@VscEmergencyActivity).apply {
                orientation = if (sideBySide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            }
            val acknowledgeButton = actionButton(
                VscEmergencyWords.ACKNOWLEDGE,
                VscEmergencyWords.ACKNOWLEDGE_DESCRIPTION,
                ACKNOWLEDGE,
            ) { press(ringing.notificationId, StopReason.ACKNOWLEDGED) }
            val openButton = actionButton(
                VscEmergencyWords.OPEN,
                VscEmergencyWords.OPEN_DESCRIPTION,
                OPEN,
            ) { press(ringing.notificationId, StopReason.OPENED) }
            if (sideBySide) {
                // Width 0 with weight 1 on both buttons splits the row into equal halves around
                // the 12 dp gap.
                row.addView(acknowledgeButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(Space(this@VscEmergencyActivity), LinearLayout.LayoutParams(dp(VscEmergencyLayout.BUTTON_GAP_DP), 1))
                row.addView(openButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            } else {
                row.addView(acknowledgeButton, fullWidth())
                row.addView(space(VscEmergencyLayout.BUTTON_GAP_DP))
                row.addView(openButton, fullWidth())
            }
            actions.addView(row, fullWidth())
            addView(actions, fullWidth())
        }
    }

    /** A blank screen for the instant after a press. */
    private fun blankView(): LinearLayout = LinearLayout(this).apply { setBackgroundColor(BACKGROUND) }

    @Deprecated("A call for help is answered with one of its two buttons.")
    override fun onBackPressed() = Unit

    private fun fullWidth(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    private fun actionButton(label: String, description: String, color: Int, action: () -> Unit): Button {
        return Button(this).apply {
            text = label
            textSize = VscEmergencyLayout.BUTTON_SP
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            isAllCaps = false
            isSingleLine = false
            gravity = Gravity.CENTER
            contentDescription = description
            minHeight = dp(VscEmergencyLayout.BUTTON_MIN_HEIGHT_DP)
            // minHeight bounds the text layout and minimumHeight bounds the view; both are set so
            // the 56 dp floor holds either way.
            minimumHeight = dp(VscEmergencyLayout.BUTTON_MIN_HEIGHT_DP)
            setPadding(
                dp(VscEmergencyLayout.BUTTON_PADDING_HORIZONTAL_DP),
                dp(VscEmergencyLayout.BUTTON_PADDING_VERTICAL_DP),
                dp(VscEmergencyLayout.BUTTON_PADDING_HORIZONTAL_DP),
                dp(VscEmergencyLayout.BUTTON_PADDING_VERTICAL_DP),
            )
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(color)
            }
            setOnClickListener { action() }
        }
    }

    private fun text(value: String, size: Float, color: Int, style: Int, maxLines: Int?): TextView {
        return TextView(this).apply {
            gravity = Gravity.CENTER
            text = value
            textSize = size
            setTextColor(color)
            setTypeface(typeface, style)
            if (maxLines != null) {
                this.maxLines = maxLines
                ellipsize = TextUtils.TruncateAt.END
                // Tapping a capped text shows all of it.
                setOnClickListener {
                    // The cap is lifted for good; the text does not collapse again.
                    this.maxLines = Int.MAX_VALUE
                    ellipsize = null
                }
            }
        }
    }

    /**
     * A 1 px width keeps the spacer from taking space across a horizontal row.
     */
    private fun space(height: Int): Space = Space(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(height)) }

    /**
     * Truncates rather than rounds: 13 dp at density 2.625 is 34.125, which becomes 34 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private val BACKGROUND = Color.rgb(20, 36, 32)
        private val ALERT = Color.rgb(239, 115, 100)
        private val MUTED = Color.rgb(211, 223, 218)
        private val ACKNOWLEDGE = Color.rgb(35, 142, 116)
        private val OPEN = Color.rgb(64, 84, 78)
    }
}
