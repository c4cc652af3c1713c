/*
 * Trims an optional label and returns the fallback when the label is null or only whitespace.
 */
package ai.talraren.smartconnect.widgets

internal object VscWidgetWords {
  fun appName(label: CharSequence?, fallback: String): String {
    return label?.toString()?.trim().takeUnless { it.isNullOrEmpty() } ?: fallback
  }
}
