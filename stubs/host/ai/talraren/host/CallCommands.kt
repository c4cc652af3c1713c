/*
 * The start's host lines for calls: `telecom answer|reject|hold|unhold|hangup [callId]` (the system
 * asks the app, as its UI or a headset would), `endpoint earpiece|speaker|bluetooth|headset` (the
 * system switches the audio route), `action approve|refuse` (JavaScript completes the last requested
 * system action) and `constants MODULE`.
 */
package ai.talraren.host

import android.telecom.DisconnectCause
import org.robolectric.Shadows.shadowOf
import java.util.function.Consumer

fun Device.installCallCommands() {
  // A new device has no calls and its own two routes.
  TelecomStandIn.resetCalls()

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
}
