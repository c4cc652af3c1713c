package ai.talraren.smartconnect.calling

/**
 * Deciding what to do with an invitation while a call is already in progress.
 */
internal object VscCallWaitingPlan {
    const val MAXIMUM_CALLS = 2

    const val PRESS_DECLINE = "decline"
    const val PRESS_END_AND_ANSWER = "end-and-answer"

    const val PRESS_SWITCH = "switch"

    /**
     * The only press values the waiting notification produces.
     */
    val WAITING_PRESSES =
        setOf(PRESS_SWITCH, PRESS_END_AND_ANSWER, PRESS_DECLINE)

    /** A second call may be added only while the first is registered and the second is not. */
    fun canAddSecond(firstRegistered: Boolean, secondRegistered: Boolean): Boolean =
        firstRegistered && !secondRegistered

    /** Whether an arriving invitation waits behind the live call or rings immediately. */
    fun showsAsWaiting(
        onAnotherCall: Boolean,
        expired: Boolean,
        endedRecently: Boolean,
        waitingAlready: Boolean,
    ): Boolean =
        onAnotherCall && !expired && !endedRecently && !waitingAlready

    /** Whether a press opens the app: `switch` and `end-and-answer` do, `decline` does not. */
    fun opensTheApp(press: String): Boolean =
        press == PRESS_SWITCH || press == PRESS_END_AND_ANSWER
}
