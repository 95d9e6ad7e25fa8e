/*
 * Stand-in for com.todddavies.components.progressbar.ProgressWheel (Todd Davies' Progress-Wheel
 * widget), which no registry serves: only the members the app calls. It takes none of the library's
 * XML attributes: its colours (the library's defaults) and line width (3dp) are fixed.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring (the rim) with an arc over it: the arc is the progress (0..360 degrees, from the top,
 * clockwise), or a short bar turning round while spinning.
 */
public class ProgressWheel extends View {

    private static final int BAR_LENGTH = 60;
    private static final int SPIN_SPEED = 2;
    private static final int DELAY_MILLIS = 16;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();

    private int mProgress = 0;
    private boolean mSpinning = false;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 3 * context.getResources().getDisplayMetrics().density;
        mBarPaint.setColor(0xAA000000);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(width);
        mRimPaint.setColor(0xAADDDDDD);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(width);
    }

    /**
     * Shows a still arc of the given degrees (0..360) and stops any spinning.
     */
    public void setProgress(int progress) {
        mSpinning = false;
        mProgress = progress;
        postInvalidate();
    }

    /**
     * Turns a short bar round the ring until setProgress() or stopSpinning().
     */
    public void spin() {
        mSpinning = true;
        postInvalidate();
    }

    /**
     * Stops spinning and empties the ring.
     */
    public void stopSpinning() {
        mSpinning = false;
        mProgress = 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The largest circle that fits inside the padding, centred.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = (Math.min(width, height) - mBarPaint.getStrokeWidth()) / 2;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        mCircleBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        if (mSpinning) {
            canvas.drawArc(mCircleBounds, mProgress - 90, BAR_LENGTH, false, mBarPaint);
            // Moves the bar on and draws again shortly.
            mProgress = (mProgress + SPIN_SPEED) % 360;
            postInvalidateDelayed(DELAY_MILLIS);
        } else {
            canvas.drawArc(mCircleBounds, -90, mProgress, false, mBarPaint);
        }
    }
}
