/*
 * Ties "today" to the base; the renderer also maps unknown kinds here.
 */
package ai.talraren.smartconnect.widgets

class VscTodayWidgetProvider : VscWidgetProvider("today")
