/*
 * Shows a constant label inside the field before the user's input. The init block reads the prefix
 * from the XML attributes, measures it with the view's own paint and widens the left padding by
 * that width. onDraw paints the prefix at the original padding edge, on the text baseline, after
 * the normal drawing.
 */
package com.obrinia.customViews

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.obrinia.R

/**
 * EditText that draws a fixed prefix (app:fixedPrefix) before the typed text. The prefix is not
 * part of text; the left padding is widened so the typed text starts after it.
 */
class PrefixEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    private val fixedPrefix: String
    /**
     * Captured from the XML padding before init widens it, so onDraw still draws at the original
     * edge.
     */
    private val prefixStart: Int = paddingLeft

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PrefixEditText)
        fixedPrefix = typedArray.getString(R.styleable.PrefixEditText_fixedPrefix) ?: ""
        typedArray.recycle()
        setPadding(prefixStart + paint.measureText(fixedPrefix).toInt(), paddingTop, paddingRight, paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn in the view's visible coordinates, whatever the text scroll.
        canvas.drawText(fixedPrefix, (prefixStart + scrollX).toFloat(), (baseline + scrollY).toFloat(), paint)
    }
}
