/*
 * Enumerates the screen and input disruptor effects, each with a display label and description.
 * The companion turns a label back into its entry and picks a random effect.
 */
package model

enum class DisruptorType(val label: String, val description: String) {
    BLACKOUT("Blackout", "Darkens the entire screen"),
    BLUR_SCREEN("Blur", "Makes the screen blurry"),
    FREEZE_KEYBOARD("Freeze keyboard", "Freeze the keyboard, making it unusable"),
    FREEZE_MOUSE_AND_KEYBOARD("Freeze mouse and keyboard", "Freeze both the mouse and keyboard, making them unusable"),
    HALF_HORIZONTAL_MIRROR("Half horizontal mirror", "Reflect the top half of the window, flipped upside down along a horizontal axis"),
    HALF_VERTICAL_MIRROR("Half vertical mirror", "Reflect half of the window, flipped sideways along a vertical axis"),
    HIDE_HUD("Hide HUD", "Hide the edges of the screen."),
    MIRROR("Mirroring", "Mirror the window, inverting the left and right"),
    PIXELATE("Pixelate", "Pixelate the window with pixels, degrading it"),
    /**
     * RANDOM is a selector, not an effect of its own, and random() never returns it.
     */
    RANDOM("Random","Randomize the disruptor each time"),
    ROTATE("Rotate", "Flip the window upside down"),
    SHAKE("Shake", "Shake the window repeatedly"),
    SHAKE_MOUSE("Shake mouse", "Moves the mouse randomly");
    companion object {

        /**
         * Matches the label exactly and case-sensitively, so "blur" finds nothing where "Blur"
         * finds BLUR_SCREEN; no match throws a NullPointerException through the !! operator.
         */
        fun fromLabel(label: String): DisruptorType = DisruptorType.entries.firstOrNull { it.label == label }!!


        /**
         * Draws uniformly from the twelve entries other than RANDOM, so each one has a
         * one-in-twelve chance.
         */
        fun random(): DisruptorType = DisruptorType.entries.filter { it != RANDOM }.random()

    }
}
