/*
 * A custom view that draws its text in white around a circle and can spin itself. The text comes
 * from the first attribute of the customCircleText styleable or from showText. onDraw builds a
 * circular path from the layout width and lays the text along it. startAnimation rotates the whole
 * view about its center, one full counter-clockwise turn every ten seconds, repeating forever.
 */
package com.cyreto.android3

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

class CircleText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Assigning this directly does not trigger a redraw; showText does.
     */
    var text = ""
    /**
     * Recorded in onSizeChanged, but onDraw sizes the circle from layoutParams.width instead.
     */
    private var vWidth = 0f
    private var vHeight = 0f
    /**
     * Reused across draws and reset before each one.
     */
    private val circle = Path()

    init {
        context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.customCircleText,
                0, 0).apply {
                    try{
                        text = getString(0) ?: ""
                    }finally {
                        // Recycled in finally so the typed array is released even if reading the
                        // attribute throws.
                        recycle()
                    }
        }
    }

    fun showText(newText: String){
        text = newText
        invalidate()
        requestLayout()
    }

    fun startAnimation() {
        // Going from 0 to -360 degrees turns the view counter-clockwise; the 0.5 relative pivots
        // put the axis at the view's center.
        val rotate = RotateAnimation(0f, -360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.setDuration(10000)
        rotate.setRepeatCount(Animation.INFINITE)
        rotate.interpolator = LinearInterpolator()
        // The Animation argument selects View.startAnimation(Animation), not this no-argument
        // method.
        startAnimation(rotate)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        vWidth = w.toFloat()
        vHeight = h.toFloat()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Example: a width of 200 px centers the circle at (100,100) with radius 200/2.4 ≈ 83.3,
        // about 16.7 px inside the edge.
        val size = layoutParams.width.toFloat()
        circle.reset()
        circle.addCircle(size/2,size/2,size/2.4f, Path.Direction.CW)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = Color.WHITE
        paint.textSize = 30f
        canvas?.drawTextOnPath(text,circle,0f,0f,paint)
    }



}
