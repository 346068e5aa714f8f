/*
 * A Button that counts down on its own label. startTimer shows a formatted countdown string every
 * second; when time runs out, it restores the original text and calls the listener. cancelTimer
 * stops the countdown and restores the text without calling the listener. The text resources come
 * from XML attributes, so the constructor without attributes leaves both resource ids at 0.
 */
package com.sollario.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class CountDownTimerButton extends Button {
    private int mOriginalTextRes = 0;
    private int mCountDownTextRes = 0;
    private int mDefaultCountDownSecs = 0;
    private CountDownTimer mTimer = null;

    public CountDownTimerButton(Context context) {
        super(context);
    }


    public CountDownTimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs);
    }

    public CountDownTimerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(context, attrs);
    }

    private void initAttr(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CountDownTimerButton, 0, 0);
        try {
            mOriginalTextRes = ta.getResourceId(R.styleable.CountDownTimerButton_originalText, 0);
            mCountDownTextRes = ta.getResourceId(R.styleable.CountDownTimerButton_countDownText, 0);
            mDefaultCountDownSecs = ta.getInt(R.styleable.CountDownTimerButton_defaultCountDownSecs, 20);
        }
        finally {
            ta.recycle();
        }
    }

    public interface OnTimeUpListener {
        void onTimeUp(View v);
    }

    /**
     * Returns false and changes nothing if a countdown is already running. A non-null mTimer marks
     * the running state and is cleared in onFinish and cancelTimer.
     */
    public boolean startTimer(OnTimeUpListener listener, long countDownSecs) {
        boolean ret = false;
        if (mTimer == null) {
            // For example, 20 seconds gives a 20200 ms timer that ticks every 1000 ms.
            long millis = countDownSecs * 1000 + 200; // 0.2s extra

            mTimer = new CountDownTimer(millis, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Rounds the remaining time to the nearest second: 19200 ms and 18900 ms both
                    // show 19.
                    CountDownTimerButton.this.setText(getResources().getString(mCountDownTextRes, (millisUntilFinished + 500) / 1000));
                }

                public void onFinish() {
                    mTimer = null;
                    CountDownTimerButton.this.setText(mOriginalTextRes);
                    if (listener != null) {
                        listener.onTimeUp(CountDownTimerButton.this);
                    }
                }
            };

            // Shows the full count right away, so the label has already changed when startTimer
            // returns.
            this.setText(getResources().getString(mCountDownTextRes, countDownSecs));
            mTimer.start();

            ret = true;
        }

        return ret;
    }

    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            setText(mOriginalTextRes);
        }
    }

}
