package ai.talraren.smartconnect.callpush

import android.content.Context
import me.leolin.shortcutbadger.ShortcutBadgeException
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * The Android actuator for the app-icon badge: a best-effort,
 * launcher-dependent call to ShortcutBadger. A library exception is caught
 * here and reported as false.
 */
internal object VscAppIconBadge {
    /** Counts are clamped to 0..MAX_COUNT. */
    const val MAX_COUNT = 999

    /** @return true when the badge call was made without a thrown failure.
     * Launcher support itself is undetectable here. */
    fun set(context: Context, count: Int): Boolean = try {
        // Counts are clamped, so -5 becomes 0, which removes the badge, and 1500 shows as 999.
        val value = count.coerceIn(0, MAX_COUNT)
        val appContext = context.applicationContext
        if (value == 0) {
            ShortcutBadger.removeCountOrThrow(appContext)
        } else {
            ShortcutBadger.applyCountOrThrow(appContext, value)
        }
        true
    } catch (_: ShortcutBadgeException) {
        false
    } catch (_: RuntimeException) {
        false
    }
}
