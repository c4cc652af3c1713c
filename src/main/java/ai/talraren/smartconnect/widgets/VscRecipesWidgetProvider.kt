/*
 * Ties the "recipes" kind string to the shared VscWidgetProvider base class.
 */
package ai.talraren.smartconnect.widgets

class VscRecipesWidgetProvider : VscWidgetProvider("recipes")
