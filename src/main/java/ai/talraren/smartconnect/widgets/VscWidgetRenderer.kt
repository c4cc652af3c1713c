package ai.talraren.smartconnect.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import java.text.DateFormat
import java.util.Date

/**
 * Builds [RemoteViews] that respect the current widget size.
 *
 * It loads the latest snapshot blob from [VscWidgetSnapshotStore], picks the right
 * size variant based on `OPTION_APPWIDGET_MIN_WIDTH` / `OPTION_APPWIDGET_MIN_HEIGHT`,
 * and binds the right preview content + tap intents.
 */
object VscWidgetRenderer {

    /**
     * When the provider has no placed widgets, the id array is empty and nothing is updated.
     */
    fun updateKind(context: Context, kind: String) {
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, providerClass(kind))
        val ids = manager.getAppWidgetIds(component)
        update(context, manager, ids, kind)
    }

    fun update(
        context: Context,
        manager: AppWidgetManager,
        widgetIds: IntArray,
        kind: String
    ) {
        // Each id is rendered separately because the size options are read per widget id.
        for (widgetId in widgetIds) {
            val views = render(context, manager, widgetId, kind)
            manager.updateAppWidget(widgetId, views)
        }
    }

    private fun render(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        kind: String
    ): RemoteViews {
        val rawSnapshot = VscWidgetSnapshotStore.read(context, kind)
        // A blob that fails to parse is deleted so later renders stop retrying it; a blob for
        // another kind is only ignored and stays stored.
        val snapshot = rawSnapshot?.let {
            try {
                val parsed = VscWidgetSnapshotParser.parse(it)
                if (parsed.kind == kind) parsed else null
            } catch (_: Exception) {
                VscWidgetSnapshotStore.remove(context, kind)
                null
            }
        }
        val options = appWidgetManager.getAppWidgetOptions(widgetId)
        // 180 and 110 are the fallbacks when the host has not reported a size; width only decides
        // whether the connection label shows.
        val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
        val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
        // Expiry is inclusive: a snapshot whose expiresAtMillis equals the current time already
        // counts as expired.
        val expired = snapshot != null && System.currentTimeMillis() >= snapshot.expiresAtMillis
        val activeSnapshot = if (snapshot == null || expired) null else snapshot
        // Below 180dp tall the compact layout is used, e.g. 150dp gives the compact card and 200dp
        // gives the full card.
        val layoutRes = if (heightDp < 180) {
            R.layout.vsc_widget_card_compact
        } else {
            R.layout.vsc_widget_card
        }
        val views = RemoteViews(context.packageName, layoutRes)
        val badgeSuffix = if (activeSnapshot != null && activeSnapshot.badgeCount > 0) {
            "  ${activeSnapshot.badgeCount}"
        } else {
            ""
        }
        views.setTextViewText(R.id.vsc_widget_title, widgetTitle(kind) + badgeSuffix)
        views.setViewVisibility(
            R.id.vsc_widget_connection,
            if (widthDp >= 180) View.VISIBLE else View.GONE
        )

        // No active snapshot covers four cases: nothing stored, an unparseable blob, a kind
        // mismatch, or expiry. Only expiry gets the refresh wording; the other three read as
        // set-up.
        if (activeSnapshot == null) {
            val applicationLabel = VscWidgetWords.appName(
                context.applicationInfo.loadLabel(context.packageManager),
                context.getString(R.string.vsc_widget_app_name)
            )
            val headline = if (expired) {
                context.getString(R.string.vsc_widget_open_to_refresh, applicationLabel)
            } else {
                context.getString(R.string.vsc_widget_open_to_set_up, applicationLabel)
            }
            val supporting = if (expired) {
                "Saved details are no longer current"
            } else {
                "Widget details are locked"
            }
            bindStaticState(
                context,
                views,
                kind,
                widgetId,
                heightDp,
                headline,
                supporting,
                applicationLabel
            )
            return views
        }

        // From here on the snapshot is unexpired and matches this kind.
        views.setTextViewText(R.id.vsc_widget_connection, freshnessLabel(activeSnapshot))
        views.setTextViewText(R.id.vsc_widget_headline, activeSnapshot.headline)
        views.setTextViewText(R.id.vsc_widget_supporting, activeSnapshot.supportingText)
        views.setContentDescription(
            R.id.vsc_widget_root,
            "${widgetTitle(kind)}. ${activeSnapshot.headline}. ${activeSnapshot.supportingText}"
        )

        // Row count scales with widget height (dp).
        val visibleRows = when {
            // For example, 300dp gives two rows, 180dp gives none, and 500dp gives six, which is
            // the number of row views available.
            heightDp < 260 -> 0
            heightDp < 330 -> 2
            heightDp < 410 -> 4
            else -> 6
        }
        // Rows are bound before the other visibility changes; each row gets its own tap target.
        bindRows(context, views, activeSnapshot, visibleRows, widgetId)

        // Supporting text only shows when there's room.
        val showSupporting = heightDp >= 145 && activeSnapshot.supportingText.isNotEmpty()
        // Supporting text is hidden when it is empty, even at heights of 145dp or more.
        views.setViewVisibility(
            R.id.vsc_widget_supporting,
            if (showSupporting) View.VISIBLE else View.GONE
        )

        // Under 110dp the action button is hidden and gets no text or click handler; the root tap
        // below still opens the same route.
        val showAction = heightDp >= 110
        views.setViewVisibility(
            R.id.vsc_widget_action,
            if (showAction) View.VISIBLE else View.GONE
        )
        if (showAction) {
            views.setTextViewText(R.id.vsc_widget_action, activeSnapshot.primaryAction.label)
            views.setOnClickPendingIntent(
                R.id.vsc_widget_action,
                deepLink(
                    context,
                    kind,
                    activeSnapshot.primaryAction.route,
                    widgetId,
                    R.id.vsc_widget_action
                )
            )
        }
        // The root and the button open the same route, but passing different view ids gives each
        // its own request code.
        views.setOnClickPendingIntent(
            R.id.vsc_widget_root,
            deepLink(
                context,
                kind,
                activeSnapshot.primaryAction.route,
                widgetId,
                R.id.vsc_widget_root
            )
        )
        return views
    }

    /**
     * Placeholder for a missing or expired snapshot: hides all six rows, applies the same height
     * thresholds as a live snapshot, and sends both taps to the kind's default route.
     */
    private fun bindStaticState(
        context: Context,
        views: RemoteViews,
        kind: String,
        widgetId: Int,
        heightDp: Int,
        headline: String,
        supporting: String,
        applicationLabel: String
    ) {
        views.setTextViewText(R.id.vsc_widget_connection, "Locked")
        views.setTextViewText(R.id.vsc_widget_headline, headline)
        views.setTextViewText(R.id.vsc_widget_supporting, supporting)
        views.setContentDescription(
            R.id.vsc_widget_root,
            "${widgetTitle(kind)}. $headline. $supporting"
        )
        views.setViewVisibility(R.id.vsc_widget_rows, View.VISIBLE)
        // The rows container stays visible while every row inside it is hidden, so no leftover
        // text from an earlier live render remains.
        for (id in rowIds) views.setViewVisibility(id, View.GONE)
        views.setViewVisibility(
            R.id.vsc_widget_supporting,
            if (heightDp >= 145) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.vsc_widget_action,
            if (heightDp >= 110) View.VISIBLE else View.GONE
        )
        views.setTextViewText(R.id.vsc_widget_action, context.getString(R.string.vsc_widget_open_app, applicationLabel))
        // One PendingIntent, keyed to the action view id, is shared by the root and the button.
        val intent = deepLink(context, kind, defaultRoute(kind), widgetId, R.id.vsc_widget_action)
        views.setOnClickPendingIntent(R.id.vsc_widget_root, intent)
        views.setOnClickPendingIntent(R.id.vsc_widget_action, intent)
    }

    private fun bindRows(
        context: Context,
        views: RemoteViews,
        snapshot: VscWidgetSnapshot,
        visibleRows: Int,
        widgetId: Int
    ) {
        // Shows the smaller of the height limit and the item count. For example, a limit of 4 with
        // 3 items shows rows 1 to 3 and hides rows 4 to 6; items beyond the sixth are never shown.
        val renderedRows = minOf(visibleRows, snapshot.items.size)
        views.setViewVisibility(R.id.vsc_widget_rows, View.VISIBLE)
        for ((index, rowId) in rowIds.withIndex()) {
            val visible = index < renderedRows
            views.setViewVisibility(rowId, if (visible) View.VISIBLE else View.GONE)
            if (!visible) continue
            val item = snapshot.items[index]
            // An empty detail leaves just the label, so no dangling " - " appears.
            val text = if (item.detail.isEmpty()) item.label else "${item.label} - ${item.detail}"
            views.setTextViewText(rowId, text)
            views.setTextColor(rowId, emphasisColor(context, item.emphasis))
            views.setContentDescription(rowId, text)
            views.setOnClickPendingIntent(
                rowId,
                deepLink(context, snapshot.kind, item.route, widgetId, rowId)
            )
        }
    }

    /**
     * Only "offline" and "unknown" get fixed text; any other connection value shows the generation
     * time in the device locale's short time format.
     */
    private fun freshnessLabel(snapshot: VscWidgetSnapshot): String =
        when (snapshot.connection) {
            "offline" -> "Offline"
            "unknown" -> "Status unknown"
            else -> {
                val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
                "Updated ${timeFormat.format(Date(snapshot.generatedAtMillis))}"
            }
        }

    /**
     * Any emphasis value other than "positive" or "attention" falls back to the ink colour.
     */
    private fun emphasisColor(context: Context, emphasis: String): Int =
        when (emphasis) {
            "positive" -> context.getColor(R.color.vsc_widget_positive)
            "attention" -> context.getColor(R.color.vsc_widget_attention)
            else -> context.getColor(R.color.vsc_widget_ink)
        }

    private fun deepLink(
        context: Context,
        kind: String,
        route: String,
        widgetId: Int,
        viewId: Int
    ): PendingIntent? {
        // Returns null when the package has no launch intent; that null is passed straight on to
        // setOnClickPendingIntent.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        val intent = Intent(launch).apply {
            action = Intent.ACTION_VIEW
            // The route is carried twice: as the path of the data URI and as the
            // "vsc.widget.route" extra.
            data = Uri.parse("vscwidget:///$route")
            putExtra("vsc.widget.route", route)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Masking with Int.MAX_VALUE clears the sign bit, so the code is never negative. The key
        // covers kind, route, widget id and view id, so separate widgets and views get separate
        // PendingIntents. FLAG_UPDATE_CURRENT would otherwise overwrite the extras of a shared
        // one.
        val requestCode = "$kind:$route:$widgetId:$viewId".hashCode() and Int.MAX_VALUE
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Unknown kinds fall through to "TODAY", the same fallback that defaultRoute and providerClass
     * use.
     */
    private fun widgetTitle(kind: String): String =
        when (kind) {
            "calendar" -> "CALENDAR"
            "talk" -> "TALK"
            "todo" -> "MY TODOS"
            "recipes" -> "TONIGHT"
            "location" -> "LOCATION"
            else -> "TODAY"
        }

    /**
     * Used only by the placeholder state; a live snapshot supplies its own routes.
     */
    private fun defaultRoute(kind: String): String =
        when (kind) {
            "calendar" -> "apps/calendar"
            "talk" -> "apps/talk"
            "todo" -> "apps/todo"
            "recipes" -> "apps/recipes-pantry"
            "location" -> "apps/location-safety"
            else -> "apps/calendar/today"
        }

    /**
     * Adding a kind requires matching branches here, in widgetTitle and in defaultRoute. Otherwise
     * it renders as "today" and looks up the today provider's widget ids.
     */
    private fun providerClass(kind: String): Class<out VscWidgetProvider> =
        when (kind) {
            "calendar" -> VscCalendarWidgetProvider::class.java
            "talk" -> VscTalkWidgetProvider::class.java
            "todo" -> VscTodoWidgetProvider::class.java
            "recipes" -> VscRecipesWidgetProvider::class.java
            "location" -> VscLocationWidgetProvider::class.java
            else -> VscTodayWidgetProvider::class.java
        }

    /**
     * The order sets which items fill which rows: item 0 goes to row 1, and the array size caps
     * rows at six.
     */
    private val rowIds = intArrayOf(
        R.id.vsc_widget_row_1,
        R.id.vsc_widget_row_2,
        R.id.vsc_widget_row_3,
        R.id.vsc_widget_row_4,
        R.id.vsc_widget_row_5,
        R.id.vsc_widget_row_6
    )
}
