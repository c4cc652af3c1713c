/*
 * Immutable result of VscWidgetSnapshotParser.parse, carrying validated widget fields with
 * timestamps converted to epoch milliseconds.
 */
package ai.talraren.smartconnect.widgets

internal data class VscWidgetSnapshot(
    val badgeCount: Int,
    val connection: String,
    val contentState: String,
    val expiresAtMillis: Long,
    val generatedAtMillis: Long,
    val headline: String,
    val items: List<VscWidgetItem>,
    val kind: String,
    val primaryAction: VscWidgetAction,
    val supportingText: String,
)
