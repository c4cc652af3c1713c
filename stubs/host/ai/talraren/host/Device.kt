/*
 * The start's host: plays Android and the JavaScript side for the app under Robolectric. It starts
 * the app as Android does (MainApplication, then MainActivity resumed, whose React host creates the
 * registered modules), runs host lines one at a time and prints a line for each result, rejection,
 * event and notice. After each line it lets the app's asked-for work run as Android would: started
 * services and activities start, broadcasts reach their receivers, due main-looper work runs.
 */
package ai.talraren.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File

class Device(private val echo: Boolean = false) {
  val app: Application = RuntimeEnvironment.getApplication()
  val out = mutableListOf<String>()
  val activities = mutableListOf<ActivityController<out Activity>>()
  val services = LinkedHashMap<String, ServiceController<out Service>>()
  lateinit var host: ExpoReactHost
  private val commands = LinkedHashMap<String, (String) -> Unit>()
  private val pending = mutableListOf<Pair<String, CompletableDeferred<Any?>>>()
  private var serviceStarts = 0
  /** Parts of Android that host lines add: each runs as the app settles and says whether it did something. */
  val settlers = mutableListOf<() -> Boolean>()

  val foreground: Activity? get() = activities.lastOrNull()?.get()

  init {
    command("call") { rest -> call(rest) }
    command("wait") { rest -> advance(rest.trim().toLong() * 1000) }
    installAppCommands()
    installCallCommands()
    installAlarmCommands()
    installPushCommands()
  }

  fun command(name: String, handler: (String) -> Unit) {
    commands[name] = handler
  }

  fun print(line: String) = synchronized(out) {
    out += line
    if (echo) println(line)
  }

  /** Starts the app as Android does when the user opens it from the launcher. */
  fun start(): Device {
    AndroidKeyStoreStandIn.install()
    startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    host = (app as ReactApplication).reactHost as ExpoReactHost
    host.appContext.eventListener = { module, event, body -> print("event $module.$event ${json(body)}") }
    settle()
    print("started ${foreground?.javaClass?.simpleName}")
    return this
  }

  fun runFile(path: String) = File(path).readLines().forEach(::run)

  /** Runs [lines] and returns what they printed. */
  fun lines(vararg lines: String): List<String> {
    val from = out.size
    lines.forEach(::run)
    return out.subList(from, out.size).toList()
  }

  fun run(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("#")) return
    val name = text.substringBefore(' ')
    val handler = commands[name] ?: return print("unknown host line: $text")
    // A second passes between one line and the next, as it would for a person typing them.
    advance(1_000)
    try {
      handler(text.substringAfter(' ', ""))
    } catch (e: Exception) {
      print("error $name: ${e.message ?: e.javaClass.simpleName}")
    }
    settle()
    reportSettledCalls()
  }

  private fun call(rest: String) {
    val target = rest.substringBefore(' ')
    val module = target.substringBefore('.')
    val arguments = rest.substringAfter(' ', "").trim().ifEmpty { "[]" }
    val values = plain(JSONTokener(arguments).nextValue()) as List<*>
    pending += target to host.appContext.call(module, target.substringAfter('.'), values)
    settle()
    awaitCalls()
  }

  /** Lets simulated time pass, up to a minute, while a call is still unsettled. */
  private fun awaitCalls() {
    val looper = shadowOf(Looper.getMainLooper())
    val until = SystemClock.uptimeMillis() + 60_000
    var realWait = 0
    while (pending.any { !it.second.isCompleted } && realWait < 5_000) {
      val next = looper.nextScheduledTaskTime.toMillis()
      if (next > until) break
      if (next == 0L) {
        Thread.sleep(10)
        realWait += 10
      } else {
        looper.runToNextTask()
      }
      settle()
    }
    reportSettledCalls()
  }

  private fun reportSettledCalls() {
    val settled = pending.filter { it.second.isCompleted }
    pending -= settled.toSet()
    for ((target, deferred) in settled) {
      val failure = deferred.getCompletionExceptionOrNull()
      if (failure == null) {
        print("result $target ${json(deferred.getCompleted())}")
      } else {
        print("rejected $target ${failure.message ?: failure.javaClass.simpleName}")
      }
    }
  }

  fun advance(millis: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    val until = SystemClock.uptimeMillis() + millis
    while (true) {
      val next = looper.nextScheduledTaskTime.toMillis()
      if (next == 0L || next > until) break
      looper.runToNextTask()
      settle()
    }
    looper.idleFor(java.time.Duration.ofMillis(until - SystemClock.uptimeMillis()))
    settle()
  }

  /** Runs what the app asked Android for until nothing more is asked. */
  fun settle() {
    val shadowApp = shadowOf(app)
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      var changed = false
      while (true) {
        startActivity(shadowApp.nextStartedActivity ?: break)
        changed = true
      }
      while (true) {
        startService(shadowApp.nextStartedService ?: break)
        changed = true
      }
      while (true) {
        val stopped = shadowApp.nextStoppedService ?: break
        services.remove(stopped.component?.className)?.destroy()
        changed = true
      }
      services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
        services.remove(it.key)
        it.value.destroy()
        changed = true
      }
      activities.filter { it.get().isFinishing }.forEach {
        activities.remove(it)
        it.pause().stop().destroy()
        changed = true
      }
      settlers.forEach { if (it()) changed = true }
      if (!changed) return
    }
  }

  private fun startActivity(intent: Intent) {
    val component = intent.component ?: intent.resolveActivity(app.packageManager)
    if (component == null || component.packageName != app.packageName) {
      print("opened outside the app: ${intent.action} ${intent.data ?: ""}".trimEnd())
      return
    }
    val existing = activities.firstOrNull { it.get().javaClass.name == component.className }
    if (existing != null) {
      activities.remove(existing)
      foreground?.let { activities.last().pause() }
      activities += existing
      existing.newIntent(intent).resume()
      return
    }
    foreground?.let { activities.last().pause() }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(component.className) as Class<out Activity>
    activities += Robolectric.buildActivity(type, intent).setup()
  }

  private fun startService(intent: Intent) {
    val name = intent.component!!.className
    val controller = services[name]
    serviceStarts += 1
    if (controller != null) {
      controller.withIntent(intent).startCommand(0, serviceStarts)
    } else {
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(name) as Class<out Service>
      services[name] = Robolectric.buildService(type, intent).create().startCommand(0, serviceStarts)
    }
  }

  companion object {
    /** JSON text for a module's result or an event's body. */
    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is String -> JSONObject.quote(value)
      is Boolean -> value.toString()
      is Number -> JSONObject.numberToString(value)
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
      is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
      is Array<*> -> json(value.toList())
      else -> JSONObject.quote(value.toString())
    }

    /** Plain Kotlin values (Map, List, String, Number, Boolean, null) for parsed JSON. */
    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> List(value.length()) { plain(value.get(it)) }
      else -> value
    }
  }
}
