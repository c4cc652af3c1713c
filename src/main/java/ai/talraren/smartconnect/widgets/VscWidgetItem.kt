/*
 * One widget row: label, optional detail, emphasis keyword choosing colour, tap route.
 */
package ai.talraren.smartconnect.widgets

data class VscWidgetItem(val detail: String, val emphasis: String, val label: String, val route: String)
