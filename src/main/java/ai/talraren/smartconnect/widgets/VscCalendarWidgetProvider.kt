/*
 * Ties the "calendar" kind string to the shared VscWidgetProvider base class.
 */
package ai.talraren.smartconnect.widgets

class VscCalendarWidgetProvider : VscWidgetProvider("calendar")
