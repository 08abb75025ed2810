package app.qrscanner

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import pl.elnobex.base.qr.qrscanner.GraphicOverlay

/**
 * Draws the centered square the scanner decodes (CameraSource crops the frame to it), with a scan
 * line that the updater moves. The first draw starts the updater.
 */
class OverlayRefresh(overlay: GraphicOverlay, private val updater: OverlayUpdater) : GraphicOverlay.Graphic(overlay) {
    private var started = false
    private val framePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val linePaint = Paint().apply {
        color = Color.RED
        strokeWidth = 3f
    }

    override fun draw(canvas: Canvas) {
        val size = minOf(overlay.width, overlay.height) * 0.8f
        val left = (overlay.width - size) / 2f
        val top = (overlay.height - size) / 2f
        canvas.drawRect(left, top, left + size, top + size, framePaint)
        val y = top + size * updater.position
        canvas.drawLine(left, y, left + size, y, linePaint)
        if (!started) {
            started = true
            overlay.post(updater)
        }
    }
}
