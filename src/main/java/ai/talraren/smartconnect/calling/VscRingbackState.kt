package ai.talraren.smartconnect.calling

/** Outcomes of a ringback start. */
internal object VscRingbackState {
    /**
     * These strings are returned by VscRingback.start. Changing them changes what callers see.
     */
    const val PLAYING = "playing"
    const val REFUSED = "refused"
    const val NOT_ALLOWED = "not-allowed"
}
