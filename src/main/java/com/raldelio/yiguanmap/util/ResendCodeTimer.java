package com.raldelio.yiguanmap.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Counts down on the "send code" view; it can't be pressed again until the time is up.
 */
public class ResendCodeTimer extends CountDownTimer {
    private final TextView view;
    private final CharSequence text;

    public ResendCodeTimer(TextView view, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.view = view;
        // The text at construction is what onFinish restores, so create the timer before the view
        // shows countdown text.
        this.text = view.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        view.setEnabled(false);
        // Whole seconds, rounded down: 4 999 ms left shows 4.
        view.setText((millisUntilFinished / 1000) + "秒后重发");
    }

    @Override
    public void onFinish() {
        view.setText(text);
        view.setEnabled(true);
    }
}
