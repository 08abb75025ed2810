package lib.ui.tooltip

/** Side of the anchor on which the tooltip bubble is placed. */
enum class TooltipPosition { TOP, BOTTOM, LEFT, RIGHT }
