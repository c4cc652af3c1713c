/*
 * Reports whether the package has a google_app_id string resource whose value matches the expected
 * Android app ID shape. A missing resource, an unreadable value or a mismatch returns false.
 */
package ai.talraren.smartconnect.callpush

import android.content.Context

internal object VscFirebaseConfiguration {
    fun isPresent(context: Context): Boolean {
        val identifier = context.resources.getIdentifier(
            "google_app_id",
            "string",
            context.packageName,
        )
        if (identifier == 0) return false
        val value = runCatching { context.getString(identifier) }.getOrNull() ?: return false
        return Regex("""^1:[0-9]{4,20}:android:[a-f0-9]{16,64}$""").matches(value)
    }
}
