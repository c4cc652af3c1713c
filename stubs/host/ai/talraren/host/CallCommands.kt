/*
 * The start's host lines for calls: `telecom answer|reject|hold|unhold|hangup [callId]` (the system
 * asks the app, as its UI or a headset would), `endpoint earpiece|speaker|bluetooth|headset` (the
 * system switches the audio route), `action approve|refuse` (JavaScript completes the last requested
 * system action), `constants MODULE`, `notifications`, `tap ID [action]` and `permission grant|revoke NAME`.
 */
package ai.talraren.host

import android.Manifest
import android.app.NotificationManager
import android.telecom.DisconnectCause
import org.robolectric.Shadows.shadowOf
import java.util.function.Consumer

fun Device.installCallCommands() {
  // A new device has no calls and its own two routes.
  TelecomStandIn.resetCalls()
  // Android grants an app's normal permissions when it is installed.
  shadowOf(app).grantPermissions(
    Manifest.permission.MANAGE_OWN_CALLS, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WAKE_LOCK,
    Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
    Manifest.permission.FOREGROUND_SERVICE_CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
    Manifest.permission.USE_FULL_SCREEN_INTENT,
  )

  command("telecom") { rest ->
    val words = rest.trim().split(Regex("\\s+"))
    val request = words[0]
    require(request in setOf("answer", "reject", "hold", "unhold", "hangup")) { "telecom takes answer, reject, hold, unhold or hangup." }
    val id = words.getOrNull(1)
    val call = TelecomStandIn.calls.lastOrNull { !it.ended && (id == null || it.name == id) }
      ?: error("No Telecom call ${id ?: ""} is live.".replace("  ", " "))
    val done = Consumer<Boolean> { accepted ->
      if (accepted && (request == "reject" || request == "hangup")) call.ended = true
      print("telecom $request ${call.name}: ${if (accepted) "done" else "refused"}")
    }
    call.executor.execute {
      when (request) {
        "answer" -> call.control.onAnswer(call.attributes.callType, done)
        "reject" -> call.control.onDisconnect(DisconnectCause(DisconnectCause.REJECTED), done)
        "hangup" -> call.control.onDisconnect(DisconnectCause(DisconnectCause.LOCAL), done)
        "hold" -> call.control.onSetInactive(done)
        else -> call.control.onSetActive(done)
      }
    }
  }

  command("endpoint") { rest ->
    TelecomStandIn.switchTo(rest.trim())
    print("endpoint ${rest.trim()}")
  }

  // JavaScript's answer to the last "...-requested" event: completeAction with its action id.
  command("action") { rest ->
    val approved = when (rest.trim()) {
      "approve" -> true
      "refuse" -> false
      else -> error("action takes approve or refuse.")
    }
    val actionId = out.asReversed().firstNotNullOfOrNull { Regex("\"actionId\":\"([0-9a-f-]{36})\"").find(it) }
      ?.groupValues?.get(1) ?: error("No system action was requested.")
    run("call VscCallLifecycle.completeAction [\"$actionId\",$approved,null]")
  }

  command("constants") { rest ->
    print("constants ${rest.trim()} ${Device.json(host.appContext.constants(rest.trim()))}")
  }

  command("notifications") {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    val shown = manager.activeNotifications.sortedBy { it.id }
    if (shown.isEmpty()) print("notifications none")
    for (posted in shown) {
      val notification = posted.notification
      val title = notification.extras.getCharSequence("android.title")
      val actions = notification.actions.orEmpty().joinToString(" | ") { it.title }
      print("notification ${posted.id} $title${if (actions.isEmpty()) "" else " [$actions]"}")
    }
  }

  // A tap on a posted notification, or on one of its actions by title.
  command("tap") { rest ->
    val id = rest.trim().substringBefore(' ').toInt()
    val actionTitle = rest.trim().substringAfter(' ', "")
    val manager = app.getSystemService(NotificationManager::class.java)!!
    val notification = manager.activeNotifications.firstOrNull { it.id == id }?.notification
      ?: error("No notification $id is shown.")
    val target = if (actionTitle.isEmpty()) notification.contentIntent
    else notification.actions.orEmpty().firstOrNull { it.title.toString().equals(actionTitle, ignoreCase = true) }?.actionIntent
    (target ?: error("Notification $id has no ${actionTitle.ifEmpty { "content" }} action.")).send()
    print("tapped $id ${actionTitle.ifEmpty { "content" }}")
  }

  command("permission") { rest ->
    val (change, name) = rest.trim().split(Regex("\\s+"), 2)
    val permission = if ('.' in name) name else "android.permission.$name"
    when (change) {
      "grant" -> shadowOf(app).grantPermissions(permission)
      "revoke" -> shadowOf(app).denyPermissions(permission)
      else -> error("permission takes grant or revoke.")
    }
    print("permission $change $permission")
  }
}
