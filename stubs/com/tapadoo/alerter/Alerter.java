/*
 * Stand-in for the Alerter library (com.tapadoo.alerter), which no registry serves: only the
 * members that the app calls. It shows an Alert with the text, icon and colour on top of the
 * activity's content, and takes it away after a while, when tapped or swiped, or when dismissed.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.view.ViewGroup;

public final class Alerter {
    private static final long DURATION_MILLIS = 3000;

    private final Activity activity;
    private final Alert alert;
    private boolean infiniteDuration;

    private Alerter(Activity activity) {
        this.activity = activity;
        this.alert = new Alert(activity);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(CharSequence text) {
        alert.setText(text);
        return this;
    }

    public Alerter setIcon(int iconId) {
        alert.setIcon(iconId);
        return this;
    }

    public Alerter setBackgroundColorRes(int colorResId) {
        alert.setBackgroundColor(activity.getResources().getColor(colorResId, activity.getTheme()));
        return this;
    }

    public Alerter enableInfiniteDuration(boolean infiniteDuration) {
        this.infiniteDuration = infiniteDuration;
        return this;
    }

    public Alerter setDismissable(boolean dismissible) {
        alert.setDismissible(dismissible);
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        alert.enableSwipeToDismiss();
        return this;
    }

    /**
     * Shows the alert on top of the activity's window, in place of the one shown there before;
     * null when the activity is going.
     */
    public Alert show() {
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof Alert) decor.removeViewAt(i);
        }
        decor.addView(alert, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!infiniteDuration) {
            alert.postDelayed(() -> alert.onDismiss(alert), DURATION_MILLIS);
        }
        return alert;
    }
}
