/*
 * Button label plus the route that tapping the widget's primary action opens.
 */
package ai.talraren.smartconnect.widgets

data class VscWidgetAction(val label: String, val route: String)
