/*
 * Shows a full-screen alarm over the lock screen for one alarm key, with the title, body and
 * current time, a Snooze button with a duration picker, and a Dismiss button. showAlarm reads the
 * key and snooze minutes from each incoming intent into shared fields and rebuilds the view.
 * Picking a duration only updates activeSnoozeMinutes and the button label. Tapping Snooze or
 * Dismiss broadcasts the original extras plus the current key and minutes to VscAlarmReceiver and
 * closes the task. A FINISH_UI broadcast carrying the same key also closes it.
 */
package ai.talraren.smartconnect.alarm

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date

class VscAlarmActivity : Activity() {
  /**
   * Key of the alarm now on screen; finish broadcasts are matched against it and dispatch sends it
   * back to the receiver.
   */
  private var activeKey: String? = null
  /**
   * Set only after registration so onDestroy never unregisters a receiver that was not registered.
   */
  private var receiverRegistered = false
  /**
   * Stays within 1..180: showAlarm clamps it and both the presets and the custom dialog supply
   * only values in that range.
   */
  private var activeSnoozeMinutes = 10

  private val finishReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      // A finish broadcast for a different key is ignored, so a newer alarm on screen is not
      // closed by an older one's finish.
      if (intent?.action == VscAlarmService.ACTION_FINISH_UI &&
        intent.getStringExtra(VscAlarmReceiver.EXTRA_KEY) == activeKey
      ) {
        finishAndRemoveTask()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    configureWindow()
    registerFinishReceiver()
    // May finish the activity at once if the intent has no key.
    showAlarm(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so dispatch later forwards the newest alarm's extras rather than
    // the first one's.
    setIntent(intent)
    showAlarm(intent)
  }

  override fun onDestroy() {
    if (receiverRegistered) unregisterReceiver(finishReceiver)
    super.onDestroy()
  }

  /**
   * Back press does nothing, leaving Snooze and Dismiss as the only ways out.
   */
  @Deprecated("The active alarm must be dismissed or snoozed explicitly.")
  override fun onBackPressed() = Unit

  private fun configureWindow() {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // From API 27 the activity methods replace the deprecated window flags used below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    window.statusBarColor = BACKGROUND
    window.navigationBarColor = BACKGROUND
  }

  private fun registerFinishReceiver() {
    // Not exported, so broadcasts from other apps cannot reach this receiver.
    ContextCompat.registerReceiver(
      this,
      finishReceiver,
      IntentFilter(VscAlarmService.ACTION_FINISH_UI),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
    receiverRegistered = true
  }

  private fun showAlarm(source: Intent) {
    val key = source.getStringExtra(VscAlarmReceiver.EXTRA_KEY)
    // Without a key there is nothing to snooze or stop, so the UI closes immediately.
    if (key.isNullOrBlank()) {
      finishAndRemoveTask()
      return
    }
    activeKey = key
    // Long texts are cut: a title keeps its first 200 characters and a body its first 240.
    val title = source.getStringExtra(VscAlarmReceiver.EXTRA_TITLE)?.take(200) ?: "Alarm"
    val body = source.getStringExtra(VscAlarmReceiver.EXTRA_BODY)?.take(240) ?: "Smart Connect alarm"
    // Out-of-range snooze durations fall back to 10 minutes
    activeSnoozeMinutes = source
      .getIntExtra(VscAlarmReceiver.EXTRA_SNOOZE_MINUTES, 10)
      .takeIf { it in 1..180 }
      ?: 10
    // Replaces the whole view each time, so a new intent resets the snooze label to the new
    // default.
    setContentView(alarmView(title, body))
  }

  private fun alarmView(title: String, body: String): LinearLayout {
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(28), dp(48), dp(28), dp(36))
      setBackgroundColor(BACKGROUND)
    }
    root.addView(text("SMART CONNECT ALARM", 14f, ACCENT, Typeface.BOLD).apply {
      letterSpacing = 0.12f
    })
    root.addView(space(22))
    // Shows the time when the view is built, not the scheduled alarm time, and it is not refreshed
    // afterwards.
    root.addView(text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date()), 58f, Color.WHITE, Typeface.BOLD))
    root.addView(space(24))
    root.addView(text(title, 32f, Color.WHITE, Typeface.BOLD))
    root.addView(space(14))
    root.addView(text(body, 18f, MUTED, Typeface.NORMAL))
    // Weight 1 with zero height takes all leftover space, pushing the buttons to the bottom.
    root.addView(Space(this), LinearLayout.LayoutParams(1, 0, 1f))

    val snoozeActions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    val snooze = actionButton(snoozeLabel(), ACCENT) { dispatch(VscAlarmReceiver.ACTION_SNOOZE) }
    // Zero width with weight 1 fills the row width left after the 72dp chevron.
    snooze.layoutParams = LinearLayout.LayoutParams(0, dp(64), 1f)
    // Built with an empty action because its click handler needs the button itself as the menu
    // anchor, so it is set below.
    val snoozeChevron = actionButton("▾", ACCENT_DARK) { }.apply {
      contentDescription = "Choose snooze duration"
      layoutParams = LinearLayout.LayoutParams(dp(72), dp(64)).apply {
        marginStart = dp(4)
      }
    }
    snoozeChevron.setOnClickListener {
      // Choosing a duration only changes state and labels; nothing is sent until Snooze is tapped.
      showSnoozeMenu(snoozeChevron) { minutes ->
        activeSnoozeMinutes = minutes
        snooze.text = snoozeLabel()
        snooze.contentDescription = snoozeLabel()
      }
    }
    snoozeActions.addView(snooze)
    snoozeActions.addView(snoozeChevron)
    root.addView(snoozeActions)
    root.addView(space(14))
    root.addView(actionButton("Dismiss", DISMISS) { dispatch(VscAlarmReceiver.ACTION_STOP) })
    return root
  }

  private fun snoozeLabel(): String =
    "Snooze ${activeSnoozeMinutes.let { minutes -> if (minutes == 1) "1 minute" else "$minutes minutes" }}"

  private fun showSnoozeMenu(snoozeMenuButton: Button, onSelected: (Int) -> Unit) {
    val menu = PopupMenu(this, snoozeMenuButton)
    SNOOZE_PRESETS.forEach { minutes ->
      menu.menu.add("$minutes minutes").setOnMenuItemClickListener {
        onSelected(minutes)
        true
      }
    }
    menu.menu.add("Custom...").setOnMenuItemClickListener {
      showCustomSnoozeDialog(onSelected)
      true
    }
    menu.show()
  }

  private fun showCustomSnoozeDialog(onSelected: (Int) -> Unit) {
    val input = EditText(this).apply {
      contentDescription = "Custom snooze duration in minutes"
      hint = "1-180"
      inputType = InputType.TYPE_CLASS_NUMBER
      setPadding(dp(18), dp(10), dp(18), dp(10))
    }
    val dialog = AlertDialog.Builder(this)
      .setTitle("Custom snooze")
      .setMessage("Choose how many minutes to wait before this alarm rings again.")
      .setView(input)
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Use duration", null)
      .create()
    // The positive button is rewired so that invalid input keeps the dialog open
    dialog.setOnShowListener {
      // Replacing the listener after show stops the default handler from closing the dialog on
      // every press.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // Empty text or a number too large for Int, e.g. "99999999999", gives null and is
        // rejected.
        val minutes = input.text.toString().toIntOrNull()
        if (minutes == null ||
          minutes !in 1..180
        ) {
          input.error = "Enter a number from 1 to 180"
        } else {
          onSelected(minutes)
          // Called after onSelected, so the toast shows the newly chosen duration.
          Toast.makeText(this, snoozeLabel(), Toast.LENGTH_SHORT).show()
          dialog.dismiss()
        }
      }
    }
    dialog.show()
  }

  private fun actionButton(label: String, color: Int, action: () -> Unit): Button =
    Button(this).apply {
      text = label
      textSize = 18f
      setTextColor(Color.WHITE)
      isAllCaps = false
      contentDescription = label
      background = GradientDrawable().apply {
        cornerRadius = dp(18).toFloat()
        setColor(color)
      }
      setOnClickListener { action() }
      // The snooze row buttons override this with their own parameters.
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64))
    }

  private fun dispatch(action: String) {
    // The latest intent, because onNewIntent stores each new one with setIntent.
    val source = intent
    // Missing title, body or scope are forwarded as null, and a missing duration as -1.
    sendBroadcast(Intent(this, VscAlarmReceiver::class.java).apply {
      setAction(action)
      putExtra(VscAlarmReceiver.EXTRA_BODY, source.getStringExtra(VscAlarmReceiver.EXTRA_BODY))
      putExtra(
        VscAlarmReceiver.EXTRA_DURATION_SECONDS,
        source.getIntExtra(VscAlarmReceiver.EXTRA_DURATION_SECONDS, -1)
      )
      putExtra(VscAlarmReceiver.EXTRA_KEY, activeKey)
      putExtra(VscAlarmReceiver.EXTRA_SCOPE, source.getStringExtra(VscAlarmReceiver.EXTRA_SCOPE))
      putExtra(VscAlarmReceiver.EXTRA_SNOOZE_MINUTES, activeSnoozeMinutes)
      putExtra(VscAlarmReceiver.EXTRA_TITLE, source.getStringExtra(VscAlarmReceiver.EXTRA_TITLE))
    })
    // Closes right after sending, without waiting for the receiver.
    finishAndRemoveTask()
  }

  private fun text(value: String, size: Float, color: Int, style: Int): TextView =
    TextView(this).apply {
      gravity = Gravity.CENTER
      text = value
      textSize = size
      setTextColor(color)
      setTypeface(typeface, style)
    }

  private fun space(height: Int): Space =
    Space(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(height)) }

  /**
   * Truncates toward zero, e.g. 28dp at density 2.75 is 77 pixels.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  companion object {
    // Each preset becomes one menu item, listed in this order before "Custom...".
    private val SNOOZE_PRESETS = intArrayOf(5, 10, 15, 30, 60)
    private val BACKGROUND = Color.rgb(20, 36, 32)
    private val ACCENT = Color.rgb(35, 142, 116)
    private val ACCENT_DARK = Color.rgb(24, 104, 85)
    private val DISMISS = Color.rgb(194, 75, 64)
    private val MUTED = Color.rgb(211, 223, 218)
  }
}
