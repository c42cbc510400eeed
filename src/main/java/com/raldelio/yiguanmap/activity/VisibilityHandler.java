package com.raldelio.yiguanmap.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Shows (what == 1) or hides (what == 0) a view from any thread, e.g. the scan screen's loading view.
 */
public class VisibilityHandler extends Handler {
    private final Activity activity;
    public View view;

    public VisibilityHandler(Activity activity) {
        // Bound to the main looper, so setVisibility always runs on the UI thread whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages are dropped if view has not been set yet or the activity is finishing. what
        // values other than 0 and 1 are ignored.
        if (view == null || activity.isFinishing()) {
            return;
        }
        if (msg.what == 1) {
            view.setVisibility(View.VISIBLE);
        } else if (msg.what == 0) {
            view.setVisibility(View.GONE);
        }
    }
}
