/*
 * Draws a circular progress indicator: onDraw paints a full track, then either the progress arc
 * or, while spinning, a fixed 60-degree arc that moves on each frame, and centres the text over
 * both. The setters only store state and call invalidate, so the next draw shows the change.
 * Spinning keeps itself going because onDraw posts another invalidate until stopSpinning clears
 * the flag.
 */
package com.sollario.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress view: a track, an arc over the progress in degrees (0..360) and a text in
 * the middle. While spinning, a short arc turns round the track instead.
 */
public class ProgressWheel extends View {
    private static final int SPIN_ARC = 60;  // degrees
    private static final int SPIN_STEP = 8;  // degrees per frame

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    /**
     * Package-private so tests can read it. It is the sweep in degrees, measured clockwise from
     * the top.
     */
    int mProgress = 0;
    String mText = "";
    private boolean mSpinning = false;
    private int mSpinAngle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(8 * density);
        mTrackPaint.setColor(Color.DKGRAY);
        mArcPaint.set(mTrackPaint);
        mArcPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(24 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean isSpinning() {
        return mSpinning;
    }

    public void startSpinning() {
        mSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        mSpinning = false;
        invalidate();
    }

    /** @param degrees 0..360 */
    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // stroke inside the padded area instead of clipping it.
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mTrackPaint);
        if (mSpinning) {
            // Subtracting 90 moves angle zero from three o'clock to twelve. The angle wraps at
            // 360, so after 45 frames of 8 degrees the arc is back where it started.
            canvas.drawArc(mBounds, mSpinAngle - 90, SPIN_ARC, false, mArcPaint);
            mSpinAngle = (mSpinAngle + SPIN_STEP) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(mBounds, -90, mProgress, false, mArcPaint);
        }
        // Ascent is negative and descent is positive, so subtracting their average from the centre
        // puts the middle of the glyphs on the centre line.
        float baseline = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), baseline, mTextPaint);
    }
}
