/*
 * Turns a serialized JSON string into a VscWidgetSnapshot only after strict validation, throwing
 * IllegalArgumentException at the first rule broken. parse first bounds the input size and
 * requires a single top-level object with an exact key set and fixed contract and privacy values.
 * It then reads each field through the private require helpers, all of which funnel through
 * requireString's trimming, length and control-character rules. Cross-field rules come last:
 * expiry must follow generation within seven days, and locked snapshots carry no rows or badge.
 * The object keeps no mutable state; requireTimestamp builds a fresh formatter on each call.
 */
package ai.talraren.smartconnect.widgets

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal object VscWidgetSnapshotParser {
    /**
     * Measured on the UTF-8 encoding, so text with multibyte characters reaches the limit with
     * fewer than 16384 characters.
     */
    private const val MAX_BYTES = 16 * 1024
    private const val MAX_ITEMS = 6
    private const val MAX_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000

    /**
     * Accepts only millisecond precision with a literal Z, which is exactly 24 characters, the
     * same cap requireTimestamp passes to requireString.
     */
    private val canonicalUtc = Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3}Z$""")
    /**
     * Covers C0 control characters and DEL; any occurrence rejects a string field.
     */
    private val controlCharacters = Regex("[\\u0000-\\u001f\\u007f]")
    val kinds = setOf("today", "calendar", "todo", "talk", "location", "recipes")
    /**
     * Shared by item routes and the primary action route; any other route string is rejected.
     */
    private val routes = setOf(
        "apps", "apps/calendar", "apps/calendar/today", "apps/calendar/month",
        "apps/todo", "apps/todo/new", "apps/notes", "apps/notes/new", "apps/talk",
        "apps/talk/calls", "apps/location-safety", "apps/recipes-pantry",
        "apps/recipes-pantry/shopping",
    )

    fun parse(serialized: String): VscWidgetSnapshot {
        // Runs before any JSON parsing, so oversized input is rejected without tokenizing it.
        if (serialized.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            throw IllegalArgumentException("Widget snapshot exceeds 16384 UTF-8 bytes.")
        }
        val tokener = JSONTokener(serialized)
        val root = tokener.nextValue()
        // Nothing but whitespace may follow the single top-level object.
        if (root !is JSONObject || tokener.nextClean() != '\u0000') {
            throw IllegalArgumentException("Widget snapshot must contain exactly one JSON object.")
        }
        requireExactKeys(
            root,
            setOf(
                "badgeCount", "connection", "contentState", "contractVersion", "expiresAt",
                "generatedAt", "headline", "items", "kind", "primaryAction", "privacy",
                "supportingText",
            ),
            "widget snapshot",
        )

        // The contract string and privacy marker are checked before any other field, so a wrong
        // contract is reported ahead of field errors.
        if (requireString(root, "contractVersion", 32) != "vsc.widgets.v1") {
            throw IllegalArgumentException("Unsupported widget snapshot contract.")
        }
        if (requireString(root, "privacy", 16) != "redacted") {
            throw IllegalArgumentException("Widget snapshots must be redacted.")
        }

        val kind = requireEnum(root, "kind", kinds)
        val contentState = requireEnum(root, "contentState", setOf("empty", "locked", "ready"))
        val badgeCount = requireInteger(root, "badgeCount", 0, 999)
        val generatedAt = requireTimestamp(root, "generatedAt")
        val expiresAt = requireTimestamp(root, "expiresAt")
        // Equal timestamps are rejected too, so a lifetime of zero milliseconds fails.
        if (expiresAt <= generatedAt) throw IllegalArgumentException("Widget expiry must follow generation.")
        // The limit is 604800000 ms; a difference of exactly that is still accepted.
        if (expiresAt - generatedAt > MAX_LIFETIME_MILLIS) {
            throw IllegalArgumentException("Widget lifetime cannot exceed seven days.")
        }

        val rawItems = root.get("items")
        // A non-array value also gets the row-count message.
        if (rawItems !is JSONArray || rawItems.length() > MAX_ITEMS) {
            throw IllegalArgumentException("Widget items must contain at most 6 rows.")
        }
        val items = buildList {
            for (index in 0 until rawItems.length()) {
                val rawItem = rawItems.get(index)
                if (rawItem !is JSONObject) {
                    throw IllegalArgumentException("Widget item $index must be an object.")
                }
                requireExactKeys(rawItem, setOf("detail", "emphasis", "label", "route"), "widget item $index")
                add(VscWidgetItem(
                    detail = requireString(rawItem, "detail", 64, allowEmpty = true),
                    emphasis = requireEnum(rawItem, "emphasis", setOf("attention", "neutral", "positive")),
                    label = requireString(rawItem, "label", 64),
                    route = requireEnum(rawItem, "route", routes),
                ))
            }
        }
        // Runs after every item is validated, so a malformed item is reported before the locked
        // rule.
        if (contentState == "locked" && (items.isNotEmpty() || badgeCount != 0)) {
            throw IllegalArgumentException("Locked widget snapshots cannot retain rows or badges.")
        }

        val rawAction = root.get("primaryAction")
        if (rawAction !is JSONObject) {
            throw IllegalArgumentException("Widget primary action must be an object.")
        }
        requireExactKeys(rawAction, setOf("label", "route"), "widget primary action")

        // connection, headline and supportingText are read only here, so their errors surface
        // after item and action errors.
        return VscWidgetSnapshot(
            badgeCount = badgeCount,
            connection = requireEnum(root, "connection", setOf("offline", "online", "unknown")),
            contentState = contentState,
            expiresAtMillis = expiresAt,
            generatedAtMillis = generatedAt,
            headline = requireString(root, "headline", 64),
            items = items,
            kind = kind,
            primaryAction = VscWidgetAction(
                label = requireString(rawAction, "label", 32),
                route = requireEnum(rawAction, "route", routes),
            ),
            supportingText = requireString(root, "supportingText", 96, allowEmpty = true),
        )
    }

    private fun requireExactKeys(
        obj: JSONObject,
        expected: Set<String>,
        field: String,
    ) {
        // Comparing whole sets rejects both a missing member and an extra one.
        val keys = obj.keys().asSequence().toSet()
        if (keys != expected) {
            throw IllegalArgumentException("$field contains missing or unexpected members.")
        }
    }

    private fun requireString(
        obj: JSONObject,
        field: String,
        maximum: Int,
        allowEmpty: Boolean = false,
    ): String {
        val value = obj.get(field)
        if (value !is String) throw IllegalArgumentException("$field must be a string.")
        // Inequality with the trimmed value rejects leading or trailing whitespace, so " Hi"
        // fails; length counts UTF-16 code units.
        if (value != value.trim() || value.length > maximum || controlCharacters.containsMatchIn(value)) {
            throw IllegalArgumentException("$field contains invalid text.")
        }
        // An empty string passes the earlier checks, so emptiness is decided here by allowEmpty.
        if (!allowEmpty && value.isEmpty()) throw IllegalArgumentException("$field cannot be empty.")
        return value
    }

    private fun requireEnum(
        obj: JSONObject,
        field: String,
        allowed: Set<String>,
    ): String {
        // Enum values go through the same text rules with a cap of 96 before the set check.
        val value = requireString(obj, field, 96)
        if (value !in allowed) throw IllegalArgumentException("$field is unsupported.")
        return value
    }

    private fun requireInteger(
        obj: JSONObject,
        field: String,
        minimum: Int,
        maximum: Int,
    ): Int {
        val value = obj.get(field)
        if (value !is Number) throw IllegalArgumentException("$field must be a number.")
        // For 2.5, toLong gives 2 and 2.5 differs from 2.0, so fractions fail while 3.0 passes;
        // the range check runs on Long, so 5000000000 is rejected rather than wrapped to an Int.
        val integer = value.toLong()
        if (value.toDouble() != integer.toDouble() || integer !in minimum.toLong()..maximum.toLong()) {
            throw IllegalArgumentException("$field is outside its allowed integer range.")
        }
        return integer.toInt()
    }

    private fun requireTimestamp(obj: JSONObject, field: String): Long {
        val value = requireString(obj, field, 24)
        // The regex fixes the shape first, so the formatter only sees 24-character strings in the
        // expected layout.
        if (!canonicalUtc.matches(value)) {
            throw IllegalArgumentException("$field must be a canonical UTC timestamp.")
        }
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
        // over.
        formatter.isLenient = false
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val parsed = formatter.parse(value) ?: throw IllegalArgumentException("$field is not a real timestamp.")
        // Reformatting the parsed instant must reproduce the input exactly, or the value is
        // rejected.
        if (formatter.format(parsed) != value) throw IllegalArgumentException("$field is not canonical.")
        return parsed.time
    }
}
