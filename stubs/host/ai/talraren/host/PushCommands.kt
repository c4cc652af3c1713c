/*
 * The start's host lines for pushes: `push <JSON object of data> [high|normal]` (FCM delivers a data
 * message to the app's service), `token <text>` (FCM issues the app a new token) and
 * `listen <Module> <event>` (JavaScript starts listening to a module's event). FCM finds the app's
 * service by its MESSAGING_EVENT filter and calls it on a background thread while the app's main
 * thread runs on. It also plays the home screen: a stand-in launcher, the default home app, whose
 * receiver takes the badge broadcast ShortcutBadger sends and prints the count.
 */
package ai.talraren.host

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The badge broadcast of ShortcutBadger's default badger, as a launcher that shows badges takes it. */
private const val BADGE_ACTION = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"

fun Device.installPushCommands() {
  val launcher = "ai.talraren.host.launcher"
  val packages = shadowOf(app.packageManager)
  val home = ComponentName(launcher, "$launcher.Home")
  packages.addActivityIfNotPresent(home)
  packages.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
    addCategory(Intent.CATEGORY_HOME)
    addCategory(Intent.CATEGORY_DEFAULT)
  })
  val badges = ComponentName(launcher, "$launcher.Badges")
  packages.addReceiverIfNotPresent(badges)
  packages.addIntentFilterForReceiver(badges, IntentFilter(BADGE_ACTION))
  app.registerReceiver(object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = print("badge ${intent.getIntExtra("badge_count", -1)}")
  }, IntentFilter(BADGE_ACTION), Context.RECEIVER_EXPORTED)

  /** Creates the app's FCM service as Android does and runs [work] on FCM's thread; the app's main thread runs meanwhile. */
  fun deliver(work: (FirebaseMessagingService) -> Unit) {
    val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
      .singleOrNull()?.serviceInfo ?: error("The app has no FCM service.")
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(found.name) as Class<out Service>).create()
    var failure: Throwable? = null
    val fcm = Thread { runCatching { work(service.get() as FirebaseMessagingService) }.onFailure { failure = it } }
    fcm.start()
    // Only the main thread's work runs meanwhile; the rest of Android's follows once FCM is done.
    while (fcm.isAlive) {
      shadowOf(Looper.getMainLooper()).idle()
      fcm.join(5)
    }
    service.destroy()
    failure?.let { throw it }
  }

  command("push") { rest ->
    val words = rest.trim()
    val priority = words.substringAfterLast(' ').takeIf { it == "high" || it == "normal" }
    val json = JSONObject(if (priority == null) words else words.substringBeforeLast(' '))
    val data = json.keys().asSequence().associateWith {
      json.get(it) as? String ?: error("FCM data values are strings; $it is not.")
    }
    val level = if (priority == "high") RemoteMessage.PRIORITY_HIGH else RemoteMessage.PRIORITY_NORMAL
    print("pushed ${data["vsc_event"] ?: "data"} ${priority ?: "normal"}")
    deliver { it.onMessageReceived(RemoteMessage(data, level)) }
  }

  command("token") { rest ->
    val token = rest.trim()
    FirebaseMessaging.getInstance().renew(token)
    print("token issued")
    deliver { it.onNewToken(token) }
  }

  command("listen") { rest ->
    val (module, event) = rest.trim().split(Regex("\\s+")).takeIf { it.size == 2 } ?: error("listen takes a module and an event.")
    print("listening $module.$event")
    host.appContext.startObserving(module, event)
  }
}
