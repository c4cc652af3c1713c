/*
 * Ties the "location" kind string to the shared VscWidgetProvider base class.
 */
package ai.talraren.smartconnect.widgets

class VscLocationWidgetProvider : VscWidgetProvider("location")
