package ai.talraren.smartconnect.calling

internal class VscRegistrationAttempt {
    private var abandoned = false
    private var handedOver = false

    /**
     * install runs under the monitor abandon takes, so it never runs once abandoned.
     */
    @Synchronized
    fun handOver(install: () -> Unit): Boolean {
        if (abandoned) return false
        handedOver = true
        install()
        return true
    }

    // Marks the attempt abandoned and returns whether the call had
    // already been handed over.
    @Synchronized
    fun abandon(): Boolean {
        abandoned = true
        return handedOver
    }

    @Synchronized
    fun isAbandoned(): Boolean = abandoned
}
