// Replacement for the LinearTimer library's LinearTimerView (io.github.krtkush.lineartimer): a horizontal bar in the
// initial colour that a LinearTimer fills, left to right, in the progress colour. No custom XML attributes.
package io.github.krtkush.lineartimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LinearTimerView extends View {
    private final Paint initialPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private float progress;

    public LinearTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.DKGRAY);
    }

    public void setInitialColor(int color) {
        initialPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** Test-only: the progress colour now shown. */
    public int getProgressColor() { return progressPaint.getColor(); }

    void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), initialPaint);
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), progressPaint);
    }
}
