/*
 * The start's host lines for the app shell and the widgets: `widgets [width height]`,
 * `screenshot FILE`, `night on|off`, `back` and `window`.
 */
package ai.talraren.host

import ai.talraren.smartconnect.widgets.R
import ai.talraren.smartconnect.widgets.VscCalendarWidgetProvider
import ai.talraren.smartconnect.widgets.VscLocationWidgetProvider
import ai.talraren.smartconnect.widgets.VscRecipesWidgetProvider
import ai.talraren.smartconnect.widgets.VscTalkWidgetProvider
import ai.talraren.smartconnect.widgets.VscTodayWidgetProvider
import ai.talraren.smartconnect.widgets.VscTodoWidgetProvider
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

private val widgetProviders = linkedMapOf(
  "today" to VscTodayWidgetProvider::class.java,
  "calendar" to VscCalendarWidgetProvider::class.java,
  "todo" to VscTodoWidgetProvider::class.java,
  "talk" to VscTalkWidgetProvider::class.java,
  "recipes" to VscRecipesWidgetProvider::class.java,
  "location" to VscLocationWidgetProvider::class.java,
)

fun Device.installAppCommands() {
  val placed = LinkedHashMap<String, Int>()

  // Places one widget of each kind (once), tells each provider of the size as the system does, and
  // prints what each shows.
  command("widgets") { rest ->
    val size = rest.split(' ').filter { it.isNotBlank() }.map { it.toInt() }
    // Given anything but exactly two numbers, both sizes fall back to 180 by 110; a word that is
    // not a number makes toInt throw.
    val (width, height) = if (size.size == 2) size[0] to size[1] else 180 to 110
    val manager = AppWidgetManager.getInstance(app)
    // Widgets are created only on the first call, so later calls resize the same ids instead of
    // placing new ones.
    if (placed.isEmpty()) {
      widgetProviders.forEach { (kind, type) -> placed[kind] = shadowOf(manager).createWidget(type, R.layout.vsc_widget_card_compact) }
    }
    for ((kind, id) in placed) {
      val options = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
      }
      manager.updateAppWidgetOptions(id, options)
      // On Android, updateAppWidgetOptions by itself makes the system send
      // ACTION_APPWIDGET_OPTIONS_CHANGED to the provider; here the host builds that broadcast and
      // calls the provider's onReceive directly, on this thread.
      shadowOf(manager).getAppWidgetProviderFor(id).onReceive(
        app,
        Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
          .setComponent(ComponentName(app, widgetProviders.getValue(kind)))
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options),
      )
    }
    for ((kind, id) in placed) print("widget $kind ${width}x$height: ${widgetTexts(shadowOf(manager).getViewFor(id))}")
  }

  command("screenshot") { rest ->
    val activity = foreground ?: error("No activity is in front.")
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // A relative name is taken from the folder the start was run in.
    val file = File(rest.trim()).let { if (it.isAbsolute) it else File(System.getProperty("vsc.cwd", "."), it.path) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    print("screenshot ${activity.javaClass.simpleName} ${view.width}x${view.height} $file")
  }

  // A night-mode switch: the application and each activity get the new configuration.
  command("night") { rest ->
    val on = when (rest.trim()) {
      "on" -> true
      "off" -> false
      else -> error("night takes on or off.")
    }
    RuntimeEnvironment.setQualifiers(if (on) "+night" else "+notnight")
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    activities.forEach { it.configurationChange(config) }
    print("night ${rest.trim()}")
  }

  command("back") {
    val activity = foreground ?: error("No activity is in front.")
    activity.onBackPressed()
    print("back ${activity.javaClass.simpleName} finishing=${activity.isFinishing}")
  }

  command("window") {
    val activity = foreground ?: error("No activity is in front.")
    val window = activity.window
    val secure = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    val light = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars
    print("window ${activity.javaClass.simpleName} secure=$secure lightNavigationBars=$light finishing=${activity.isFinishing}")
  }
}

/** The visible texts of a widget: title, connection, headline, supporting text, [action], rows. */
private fun widgetTexts(root: View): String {
  val ids = listOf(
    R.id.vsc_widget_title, R.id.vsc_widget_connection, R.id.vsc_widget_headline, R.id.vsc_widget_supporting,
    R.id.vsc_widget_action, R.id.vsc_widget_row_1, R.id.vsc_widget_row_2, R.id.vsc_widget_row_3,
    R.id.vsc_widget_row_4, R.id.vsc_widget_row_5, R.id.vsc_widget_row_6,
  )
  return ids.mapNotNull { id ->
    root.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.let {
      if (id == R.id.vsc_widget_action) "[${it.text}]" else it.text.toString()
    }
  }.joinToString(" | ")
}
