/*
 * Holds the internal set of two recognized alarm configuration key names.
 */
package ai.talraren.smartconnect.alarm

internal val CONFIG_KEYS = setOf("ringSeconds", "rememberSeconds")
