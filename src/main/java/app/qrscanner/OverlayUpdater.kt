package app.qrscanner

import pl.elnobex.base.qr.qrscanner.GraphicOverlay

/**
 * Moves the scan line of the overlay: each run advances the line and redraws the overlay about 30
 * times a second, for as long as the overlay is attached to a window.
 */
class OverlayUpdater(val overlay: GraphicOverlay) : Runnable {
    /**
     * Position of the scan line, from 0 (top of the scan square) to 1 (bottom).
     */
    var position = 0f
    private var step = 0.02f

    override fun run() {
        position += step
        // The line bounces between the top and the bottom of the square.
        if (position >= 1f || position <= 0f) {
            step = -step
            position = position.coerceIn(0f, 1f)
        }
        if (overlay.isAttachedToWindow) {
            overlay.invalidate()
            overlay.postDelayed(this, 33L)
        }
    }
}
