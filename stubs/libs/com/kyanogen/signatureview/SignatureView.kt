// Stand-in for com.kyanogen.signatureview.SignatureView: that library is not served here. The
// finger's path is drawn into a white bitmap the size of the view, which the view shows; the
// bitmap counts as empty until a stroke has been drawn since creation or the last clearCanvas().
package com.kyanogen.signatureview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null

    /** True when nothing has been drawn since creation or the last clearCanvas(). */
    var isBitmapEmpty = true
        private set

    /** The drawn signature on a white background, the size of the view. */
    val signatureBitmap: Bitmap
        get() = bitmap ?: makeBitmap(width, height)

    init {
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3 * resources.displayMetrics.density
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
    }

    fun clearCanvas() {
        path.reset()
        bitmap?.eraseColor(Color.WHITE)
        isBitmapEmpty = true
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val old = bitmap
        makeBitmap(w, h)
        if (old != null) {
            bitmapCanvas?.drawBitmap(old, 0f, 0f, null)
        }
    }

    private fun makeBitmap(w: Int, h: Int): Bitmap {
        val made = Bitmap.createBitmap(maxOf(w, 1), maxOf(h, 1), Bitmap.Config.ARGB_8888)
        made.eraseColor(Color.WHITE)
        bitmap = made
        bitmapCanvas = Canvas(made)
        return made
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                path.reset()
                path.moveTo(x, y)
                // A tap draws a dot, so it counts as drawing too.
                path.lineTo(x + 0.1f, y + 0.1f)
                strokeToBitmap()
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.historySize) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                path.lineTo(x, y)
                strokeToBitmap()
            }
            MotionEvent.ACTION_UP -> {
                path.lineTo(x, y)
                strokeToBitmap()
                path.reset()
                performClick()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    private fun strokeToBitmap() {
        if (bitmapCanvas == null) makeBitmap(width, height)
        bitmapCanvas?.drawPath(path, paint)
        isBitmapEmpty = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }
}
