// Stand-in for com.shuhart.stepview.StepView: that library is not served here. Draws one numbered
// circle per step joined by a line: steps before the current one (or all, once done) filled, the
// current one filled in another colour, later ones outlined. The step count comes from the app's
// attribute sv_stepsNumber (looked up by name, default 4). Moves are drawn at once, not animated.
package com.shuhart.stepview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class StepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val stepCount: Int
    private var currentStep = 0
    private var done = false
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        var count = DEFAULT_STEP_COUNT
        val attrId = context.resources.getIdentifier("sv_stepsNumber", "attr", context.packageName)
        if (attrs != null && attrId != 0) {
            val values = context.obtainStyledAttributes(attrs, intArrayOf(attrId))
            count = values.getInt(0, DEFAULT_STEP_COUNT)
            values.recycle()
        }
        stepCount = count
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 14 * density
    }

    /** Makes [step] (0-based) the current step; a step outside 0 until stepCount is ignored. */
    fun go(step: Int, animate: Boolean) {
        if (step in 0 until stepCount) {
            currentStep = step
            invalidate()
        }
    }

    /** Marks every step as completed, or clears that mark. */
    fun done(isDone: Boolean) {
        done = isDone
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = resolveSize((48 * density).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (stepCount <= 0) return
        val left = paddingLeft.toFloat()
        val segment = (width - paddingLeft - paddingRight).toFloat() / stepCount
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val radius = minOf(segment / 2, (height - paddingTop - paddingBottom) / 2f) * 0.7f

        paint.color = COLOR_LATER
        paint.strokeWidth = 2 * density
        canvas.drawLine(left + segment / 2, centerY, left + segment * (stepCount - 0.5f), centerY, paint)

        for (i in 0 until stepCount) {
            val centerX = left + segment * (i + 0.5f)
            val completed = done || i < currentStep
            paint.color = when {
                completed -> COLOR_DONE
                i == currentStep -> COLOR_CURRENT
                else -> COLOR_LATER
            }
            canvas.drawCircle(centerX, centerY, radius, paint)
            if (!completed && i != currentStep) {
                paint.color = Color.WHITE
                canvas.drawCircle(centerX, centerY, radius - 2 * density, paint)
            }
            paint.color = if (completed || i == currentStep) Color.WHITE else COLOR_LATER_TEXT
            canvas.drawText((i + 1).toString(), centerX, centerY - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    companion object {
        private const val DEFAULT_STEP_COUNT = 4
        private val COLOR_DONE = Color.rgb(0x2E, 0x7D, 0x32)
        private val COLOR_CURRENT = Color.rgb(0x15, 0x65, 0xC0)
        private val COLOR_LATER = Color.rgb(0xBD, 0xBD, 0xBD)
        private val COLOR_LATER_TEXT = Color.rgb(0x61, 0x61, 0x61)
    }
}
