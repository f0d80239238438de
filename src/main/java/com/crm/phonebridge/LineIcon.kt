/*
 * Draws one of a fixed set of outline icons, chosen by kind and stroked in the given color. Shapes
 * are written on a 24×24 grid, and onDraw scales the canvas to the view, so a 48×48 view doubles
 * every coordinate. Any unknown kind draws three horizontal bars. line turns coordinate pairs into
 * one polyline path and strokes it with the shared paint.
 */
package com.crm.phonebridge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class LineIcon(context: Context, private val kind: String, private val color: Int) : View(context) {
    /**
     * The stroke width is in grid units and scales with the canvas: 1.8 becomes 3.6 px in a 48 px
     * view. A non-square view stretches the stroke unevenly.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Paired with restore so the scale does not carry over into later drawing on this canvas.
        canvas.save()
        canvas.scale(width / 24f, height / 24f)
        paint.color = color
        // Matching is exact and case-sensitive, so "Home" gets the default bars.
        when (kind) {
            "home" -> { line(canvas, 3f, 10f, 12f, 3f, 21f, 10f); line(canvas, 5f, 9f, 5f, 21f, 10f, 21f, 10f, 14f, 14f, 14f, 14f, 21f, 19f, 21f, 19f, 9f) }
            "message" -> { canvas.drawRoundRect(3f, 4f, 21f, 18f, 2f, 2f, paint); line(canvas, 7f, 18f, 5f, 22f, 12f, 18f); line(canvas, 7f, 9f, 17f, 9f); line(canvas, 7f, 13f, 14f, 13f) }
            "person" -> { canvas.drawCircle(12f, 7f, 4f, paint); canvas.drawArc(4f, 13f, 20f, 28f, 180f, 180f, false, paint) }
            "phone" -> line(canvas, 7f, 3f, 3f, 4f, 3f, 9f, 6f, 15f, 12f, 20f, 17f, 21f, 21f, 18f, 20f, 14f, 16f, 13f, 14f, 16f, 9f, 11f, 11f, 8f, 9f, 3f, 7f, 3f)
            "record" -> { canvas.drawRoundRect(5f, 2f, 19f, 22f, 2f, 2f, paint); line(canvas, 9f, 7f, 15f, 7f); line(canvas, 9f, 11f, 15f, 11f); line(canvas, 9f, 15f, 13f, 15f) }
            "wifi" -> { canvas.drawArc(1f, 4f, 23f, 25f, 225f, 90f, false, paint); canvas.drawArc(5f, 9f, 19f, 22f, 225f, 90f, false, paint); canvas.drawCircle(12f, 18f, 1f, paint) }
            "bell" -> { canvas.drawArc(6f, 3f, 18f, 17f, 180f, 180f, false, paint); line(canvas, 6f, 10f, 5f, 18f, 19f, 18f, 18f, 10f); canvas.drawArc(9f, 18f, 15f, 23f, 0f, 180f, false, paint) }
            "sync" -> { canvas.drawArc(4f, 4f, 20f, 20f, 200f, 140f, false, paint); canvas.drawArc(4f, 4f, 20f, 20f, 20f, 140f, false, paint); line(canvas, 20f, 4f, 20f, 9f, 15f, 9f); line(canvas, 4f, 20f, 4f, 15f, 9f, 15f) }
            "sim" -> line(canvas, 5f, 3f, 15f, 3f, 20f, 8f, 20f, 22f, 5f, 22f, 5f, 3f)
            "battery" -> { canvas.drawRoundRect(2f, 6f, 20f, 18f, 2f, 2f, paint); line(canvas, 23f, 10f, 23f, 14f); line(canvas, 7f, 9f, 7f, 15f); line(canvas, 11f, 9f, 11f, 15f) }
            "laptop" -> { canvas.drawRoundRect(4f, 3f, 20f, 17f, 1f, 1f, paint); line(canvas, 2f, 21f, 22f, 21f) }
            "search" -> { canvas.drawCircle(10f, 10f, 7f, paint); line(canvas, 15f, 15f, 21f, 21f) }
            "chevron" -> line(canvas, 9f, 5f, 16f, 12f, 9f, 19f)
            "window" -> { canvas.drawRoundRect(3f, 3f, 21f, 21f, 2f, 2f, paint); line(canvas, 3f, 8f, 21f, 8f) }
            "shield" -> { line(canvas, 12f, 2f, 21f, 6f, 19f, 16f, 12f, 22f, 5f, 16f, 3f, 6f, 12f, 2f); line(canvas, 8f, 11f, 11f, 14f, 16f, 8f) }
            "cloud" -> { canvas.drawOval(3f, 8f, 13f, 19f, paint); canvas.drawOval(9f, 4f, 21f, 19f, paint) }
            "bluetooth" -> { line(canvas, 12f, 2f, 12f, 22f, 19f, 16f, 6f, 6f); line(canvas, 6f, 18f, 19f, 8f, 12f, 2f) }
            else -> { line(canvas, 4f, 6f, 20f, 6f); line(canvas, 4f, 12f, 20f, 12f); line(canvas, 4f, 18f, 20f, 18f) }
        }
        canvas.restore()
    }

    /**
     * Values are read as x,y pairs: the first pair is a moveTo and each later pair a lineTo. The
     * chevron's 9,5,16,12,9,19 traces 9,5 to 16,12 to 9,19. A path closes only when the last pair
     * repeats the first, as "sim" and "shield" do. The count must be even and at least two, or the
     * indexing runs past the array.
     */
    private fun line(canvas: Canvas, vararg values: Float) {
        val path = Path()
        path.moveTo(values[0], values[1])
        for (index in 2 until values.size step 2) path.lineTo(values[index], values[index + 1])
        canvas.drawPath(path, paint)
    }
}
