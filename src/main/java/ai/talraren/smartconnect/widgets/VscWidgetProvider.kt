package ai.talraren.smartconnect.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Base of the six home-screen widgets: the system's update and resize broadcasts redraw the kind's
 * placed widgets through [VscWidgetRenderer].
 */
abstract class VscWidgetProvider(private val kind: String) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        VscWidgetRenderer.update(context, appWidgetManager, appWidgetIds, kind)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        VscWidgetRenderer.update(context, appWidgetManager, intArrayOf(appWidgetId), kind)
    }
}
