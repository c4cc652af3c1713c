/*
 * Exposes a module named VscWidgets that stores widget snapshot strings per kind and refreshes the
 * matching Android app widgets. Each store change goes to VscWidgetSnapshotStore before
 * VscWidgetRenderer.updateKind runs, so the renderer sees the new state. Every async call needs
 * the React context and throws IllegalArgumentException without it.
 */
package ai.talraren.smartconnect.widgets

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VscWidgetsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VscWidgets")

    Function("platformCapability") {
      mapOf(
        "available" to true,
        "encryptedSnapshot" to true,
        "platform" to "android",
        "systemIntegration" to "appwidget",
      )
    }

    AsyncFunction("publishSnapshot") { snapshot: String ->
      val reactContext = appContext.reactContext
        ?: throw IllegalArgumentException("Android application context is unavailable.")
      val context = reactContext.applicationContext
      // Parsing runs before the write, so a snapshot whose parse throws is never stored; the raw
      // string, not the parsed result, is what gets saved.
      val parsed = VscWidgetSnapshotParser.parse(snapshot)
      VscWidgetSnapshotStore.write(context, parsed.kind, snapshot)
      VscWidgetRenderer.updateKind(context, parsed.kind)
    }

    AsyncFunction("clearSnapshot") { kind: String ->
      if (kind !in VscWidgetSnapshotParser.kinds) {
        throw IllegalArgumentException("Unsupported widget kind.")
      }
      val reactContext = appContext.reactContext
        ?: throw IllegalArgumentException("Android application context is unavailable.")
      val context = reactContext.applicationContext
      VscWidgetSnapshotStore.remove(context, kind)
      VscWidgetRenderer.updateKind(context, kind)
    }

    AsyncFunction("clearSnapshots") {
      val reactContext = appContext.reactContext
        ?: throw IllegalArgumentException("Android application context is unavailable.")
      val context = reactContext.applicationContext
      VscWidgetSnapshotStore.clear(context)
      // Every kind in the parser's list is re-rendered after the store is cleared.
      for (kind in VscWidgetSnapshotParser.kinds) {
        VscWidgetRenderer.updateKind(context, kind)
      }
    }
  }
}
