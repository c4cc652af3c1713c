/*
 * Ties the "talk" kind string to the shared VscWidgetProvider base class.
 */
package ai.talraren.smartconnect.widgets

class VscTalkWidgetProvider : VscWidgetProvider("talk")
