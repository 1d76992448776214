/*
 * Stand-in for the Alerter library's Alert, which no registry serves: a bar with an icon and a
 * text that removes itself when dismissed.
 */
package com.tapadoo.alerter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alert extends LinearLayout {
    private final ImageView icon;
    private final TextView text;
    private boolean dismissible;
    private float downX;

    public Alert(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setPadding(padding, 0, 0, 0);
        addView(icon);
        addView(text);
        setOnClickListener(v -> {
            if (dismissible) onDismiss(this);
        });
    }

    void setText(CharSequence message) {
        text.setText(message);
    }

    void setIcon(int iconId) {
        icon.setImageResource(iconId);
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    /** A horizontal swipe over a third of the width dismisses the alert. */
    @SuppressLint("ClickableViewAccessibility")
    void enableSwipeToDismiss() {
        setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downX = event.getRawX();
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getRawX() - downX) > getWidth() / 3f) {
                onDismiss(this);
                return true;
            }
            return false;
        });
    }

    /** Removes the alert from the screen. */
    public void onDismiss(View view) {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
