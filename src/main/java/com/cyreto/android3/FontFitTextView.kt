/*
 * A TextView that shrinks its font until the text fits on one line across its width. initialise
 * copies the view's paint into testPaint and sets the size bounds. Both text changes and width
 * changes call refitText. refitText steps the size down from the maximum by 1 px and applies the
 * first size that fits, or the minimum.
 */
package com.cyreto.android3

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

class FontFitTextView : TextView {
    constructor(context: Context) : super(context) {
        initialise()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialise()
    }

    /**
     * A separate paint, so measuring at trial sizes leaves the view's own paint unchanged.
     */
    private var testPaint: Paint? = null
    private var minTextSize = 0f
    private var maxTextSize = 0f
    private fun initialise() {
        testPaint = Paint()
        testPaint!!.set(this.paint)

        //max size defaults to the intially specified text size unless it is too small
        maxTextSize = this.textSize

        // For example, an initial size of 10 px is raised to a 20 px maximum.
        if (maxTextSize < 11) {
            maxTextSize = 20f
        }

        minTextSize = 10f
    }

    private fun refitText(text: String, textWidth: Int) {
        // Width is 0 before layout, so nothing is fitted then; onSizeChanged refits once the width
        // is known.
        if (textWidth > 0) {
            val availableWidth =
                    textWidth - this.paddingLeft - this.paddingRight
            var trySize = maxTextSize
            testPaint!!.textSize = trySize
            // Example: a maximum of 20, with text 150 px wide against 120 px available, tries 19,
            // 18 and so on until the text fits. It stops at 10 even if the text is still too wide.
            while (trySize > minTextSize && testPaint!!.measureText(text) > availableWidth) {
                trySize -= 1f
                if (trySize <= minTextSize) {
                    trySize = minTextSize
                    break
                }
                testPaint!!.textSize = trySize
            }
            // Set in pixels because the bounds come from textSize, which is in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize)
        }
    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
        refitText(text.toString(), this.width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Only a change in width triggers a refit; height changes are ignored.
        if (w != oldw) {
            refitText(this.text.toString(), w)
        }
    }


}
