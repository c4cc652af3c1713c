/*
 * Holds the fixed English text for the emergency notifications, their actions and their channels,
 * plus two builders whose wording depends on a count. VscEmergencyRingStore uses the fallback
 * title and body when a stored ring lacks its own.
 */
package ai.talraren.smartconnect.alarm

/**
 * The words on the emergency notifications and their channels.
 */
internal object VscEmergencyWords {

    const val HEADING = "SMART CONNECT EMERGENCY"

    const val ACKNOWLEDGE = "I see it"

    const val OPEN = "Open"

    const val OPEN_DESCRIPTION =
        "Open Smart Connect at this alert. Stops the alarm for now."

    const val ACKNOWLEDGE_DESCRIPTION =
        "I see it. Stops the alarm and tells them you saw it."

    /**
     * PUBLIC_TITLE and PUBLIC_BODY give the short wording that names no one and no place.
     */
    const val PUBLIC_TITLE = "Smart Connect"

    const val PUBLIC_BODY = "A call for help. Unlock to see it."

    const val CHANNEL_NAME = "Emergencies"

    const val CHANNEL_DESCRIPTION =
        "Calls for help from your people. They ring like an alarm until you say you see them."

    /**
     * The Do Not Disturb channels get their own names and descriptions, separate from the normal
     * ones.
     */
    const val DND_CHANNEL_NAME = "Emergencies during Do Not Disturb"

    const val DND_CHANNEL_DESCRIPTION =
        "Calls for help from your people, shown and rung even while Do Not Disturb is on."

    /**
     * Only 1 takes the singular: 1 gives "1 more call for help · Open", and 3, or 0, gives "3 more
     * calls for help · Open".
     */
    fun moreOpen(count: Int): String =
        if (count == 1) "1 more call for help · Open" else "$count more calls for help · Open"

    /**
     * Uses the same singular rule as moreOpen, then appends one fixed sentence.
     */
    fun moreOpenDescription(count: Int): String =
        (if (count == 1) "1 more call for help" else "$count more calls for help") +
            ". Opens Smart Connect, where every one is listed. Stops the alarm for now."

    const val SERVICE_CHANNEL_NAME = "Emergencies ringing now"

    const val SERVICE_CHANNEL_DESCRIPTION =
        "The screen shown while a call for help rings. The ring is Smart Connect's own alarm sound, not this notice."

    const val SERVICE_DND_CHANNEL_NAME = "Emergencies ringing during Do Not Disturb"

    const val SERVICE_DND_CHANNEL_DESCRIPTION =
        "The screen shown while a call for help rings, even while Do Not Disturb is on."

    /**
     * Used when a stored ring has no title or body.
     */
    const val FALLBACK_TITLE = "Someone needs help"

    const val FALLBACK_BODY = "Open Smart Connect to see who and where."

    /**
     * Text for the test ring, which the ring store keeps out of suppression, acknowledgements and
     * opens.
     */
    const val TEST_TITLE = "Test emergency alert"

    const val TEST_BODY =
        "This is how a call for help rings on this phone. Nothing was sent to anyone."
}
