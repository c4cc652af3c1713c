package ai.talraren.smartconnect.alarm

/**
 * Size budget for the woken emergency screen.
 *
 * Pure Kotlin: the geometry is kept as plain decisions, readable without a
 * renderer.
 */
object VscEmergencyLayout {
    /** Screen side padding, dp. */
    const val SIDE_PADDING_DP = 24

    /** Top padding on a screen that is not wider than tall, dp. */
    const val TOP_PADDING_DP = 40

    /** Top padding on a screen wider than tall, dp. */
    const val TOP_PADDING_LANDSCAPE_DP = 16

    /** Floor for the height given to the words, dp. */
    const val MIN_WORDS_HEIGHT_DP = 72

    /** Padding below the pinned buttons, dp. */
    const val BOTTOM_PADDING_DP = 16

    /** Body text size, sp. */
    const val BODY_SP = 19f

    /**
     * Title, button and heading text sizes, sp.
     */
    const val TITLE_SP = 30f
    const val BUTTON_SP = 20f
    const val HEADING_SP = 14f

    /** Line height as a multiple of the text size. */
    private const val BUTTON_TEXT_LINE_HEIGHT_MULTIPLIER = 1.2f

    /** Most lines the title may take. */
    const val TITLE_MAX_LINES = 3

    /** Most lines the body may take. */
    const val BODY_MAX_LINES = 6

    /** Smallest button height, the touch target, dp. */
    const val BUTTON_MIN_HEIGHT_DP = 56

    /**
     * One button's height, in dp: its text lines at [BUTTON_SP] scaled by the
     * font scale, plus vertical padding on both sides, rounded to the nearest
     * dp and never below [BUTTON_MIN_HEIGHT_DP].
     */
    fun buttonHeightDp(
        fontScale: Float,
        lines: Int = 1,
    ): Int {
        // Example: at font scale 1 one line gives 20 × 1.2 + 24 = 24 + 24 = 48, plus 0.5 before
        // truncating still gives 48, so the 56 floor wins. At scale 2 it gives 48 + 24 = 72.
        // lines > 1 for a label that wraps instead of clipping.
        val text =
            (
                fontScale * BUTTON_SP * BUTTON_TEXT_LINE_HEIGHT_MULTIPLIER *
                    lines + 2 * BUTTON_PADDING_VERTICAL_DP + 0.5f
            ).toInt()
        // The 0.5 added before toInt rounds to the nearest dp, since the sum is never negative for
        // a non-negative scale.
        return BUTTON_MIN_HEIGHT_DP.coerceAtLeast(text)
    }

    /** Gap between buttons, dp. */
    const val BUTTON_GAP_DP = 12

    /** Vertical padding inside a button, dp. */
    const val BUTTON_PADDING_VERTICAL_DP = 12

    /** Horizontal padding inside a button, dp. */
    const val BUTTON_PADDING_HORIZONTAL_DP = 16

    /** Whether the two buttons sit beside each other or stack.
     * Decided off the screen's shape: side by side only when it is wider
     * than tall. */
    fun buttonsSideBySide(
        widthDp: Int,
        heightDp: Int,
    ): Boolean = widthDp > heightDp

    /** The top padding that belongs to this shape. */
    fun topPaddingDp(sideBySide: Boolean): Int =
        if (sideBySide) {
            TOP_PADDING_LANDSCAPE_DP
        } else {
            TOP_PADDING_DP
        }

    /** The pinned region's height: a gap above, the button row (two stacked
     * buttons when not side by side), an optional extra row and the bottom
     * padding. Buttons are taken at their one-line height. */
    fun pinnedHeightDp(
        fontScale: Float,
        sideBySide: Boolean,
        moreRow: Boolean,
    ): Int {
        // Only the one-line height is used, even where a label could wrap.
        val button = buttonHeightDp(fontScale)
        val row =
            if (sideBySide) {
                button
            } else {
                // Two stacked buttons have one gap between them.
                button * 2 + BUTTON_GAP_DP
            }
        val more = if (moreRow) button + BUTTON_GAP_DP else 0
        // Example: font scale 1, stacked, no extra row gives 12 + (56 × 2 + 12) + 0 + 16 = 152.
        return BUTTON_GAP_DP + row + more + BOTTOM_PADDING_DP
    }

    /** The height left for the words once the top padding and the pinned
     * region are taken. Negative when the pinned region does not fit. */
    fun wordsHeightDp(
        heightDp: Int,
        widthDp: Int,
        fontScale: Float,
        moreRow: Boolean,
    ): Int {
        // A square screen stacks, since side by side needs width strictly greater than height.
        val sideBySide = buttonsSideBySide(widthDp, heightDp)
        val topPadding = topPaddingDp(sideBySide)
        // Example: 360 × 640 at scale 1 with no extra row leaves 640 - 40 - 152 = 448. The result
        // is not raised to MIN_WORDS_HEIGHT_DP here.
        return heightDp - topPadding - pinnedHeightDp(fontScale, sideBySide, moreRow)
    }
}
