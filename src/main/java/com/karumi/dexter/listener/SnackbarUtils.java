/*
 * Shows a Material Snackbar built by hand from a starting view. It walks up the parent chain to
 * pick a host ViewGroup, then inflates a content layout chosen from theme attributes. It fills in
 * the message, duration, callback and optional action, works out an accessibility-adjusted
 * timeout, and hands the bar to the shared SnackbarManager under its lock. Later steps read fields
 * set by earlier ones, so the order matters.
 */
package com.karumi.dexter.listener;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar$5;
import com.google.android.material.snackbar.BaseTransientBottomBar$BaseCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.Snackbar$$ExternalSyntheticLambda1;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.snackbar.SnackbarManager;
import com.google.android.material.snackbar.SnackbarManager$SnackbarRecord;
import com.karumi.dexter.R;

public class SnackbarUtils {

  /**
   * Callback may be null. The action button is only touched when both actionText and
   * actionListener are non-null.
   */
  public static void show(View view, String text, int duration, String actionText,
      View.OnClickListener actionListener, BaseTransientBottomBar$BaseCallback callback) {
    ViewGroup viewGroup = null;
    View current = view;
    // A do-while runs the body once even for a null view; nothing matches then, and the exception
    // below is thrown. The walk stops at the first CoordinatorLayout or the content FrameLayout.
    // Example: for a view inside FrameLayout A inside FrameLayout B, with neither of those, it
    // ends with B.
    do {
      if (current instanceof CoordinatorLayout) {
        viewGroup = (ViewGroup) current;
        break;
      }
      if (current instanceof FrameLayout) {
        if (current.getId() == android.R.id.content) {
          viewGroup = (ViewGroup) current;
          break;
        }
        // Fall back to the outermost frame seen so far
        viewGroup = (ViewGroup) current;
      }
      if (current != null) {
        ViewParent parent = current.getParent();
        current = parent instanceof View ? (View) parent : null;
      }
    } while (current != null);
    if (viewGroup == null) {
      throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
    } else {
      Context context = viewGroup.getContext();
      LayoutInflater inflater = LayoutInflater.from(context);
      // Entries 0 and 1 come back as -1 when the theme leaves them unset; if either is -1 the
      // design layout is inflated, otherwise the mtrl one. Recycle follows both reads because the
      // array can't be read after it.
      TypedArray attributes = context.obtainStyledAttributes(Snackbar.SNACKBAR_CONTENT_STYLE_ATTRS);
      int layoutResId = attributes.getResourceId(0, -1);
      int maxWidthResId = attributes.getResourceId(1, -1);
      attributes.recycle();
      SnackbarContentLayout snackbarContentLayout = (SnackbarContentLayout) inflater.inflate(
          (layoutResId == -1 || maxWidthResId == -1) ? R.layout.design_layout_snackbar_include
              : R.layout.mtrl_layout_snackbar_include, viewGroup, false);
      Snackbar snackbar = new Snackbar(context, viewGroup, snackbarContentLayout, snackbarContentLayout);
      ((SnackbarContentLayout) snackbar.getView().getChildAt(0)).getMessageView().setText(text);
      snackbar.setDuration(duration);
      if (callback != null) {
        snackbar.addCallback(callback);
      }
      if (actionText != null && actionListener != null) {
        Button actionView = ((SnackbarContentLayout) snackbar.getView().getChildAt(0)).getActionView();
        // An empty, non-null action text hides the button, clears its listener and resets
        // hasAction, which also changes the timeout below.
        if (!TextUtils.isEmpty(actionText)) {
          snackbar.hasAction = true;
          actionView.setVisibility(View.VISIBLE);
          actionView.setText(actionText);
          actionView.setOnClickListener(new Snackbar$$ExternalSyntheticLambda1(snackbar, 0, actionListener));
        } else {
          actionView.setVisibility(View.GONE);
          actionView.setOnClickListener((View.OnClickListener) null);
          snackbar.hasAction = false;
        }
      }
      SnackbarManager manager = SnackbarManager.getInstance();
      int requestedDuration = snackbar.duration;
      // -2 is the indefinite duration; otherwise adjust the timeout for accessibility
      int timeout = -2;
      if (requestedDuration != -2) {
        AccessibilityManager accessibilityManager = snackbar.accessibilityManager;
        // On API 29+ the system recommends the timeout: 3 joins the icon and text content flags,
        // and 4, the controls flag, is added only when an action is shown. Before 29, a 3000 ms
        // bar with an action while touch exploration is on gets -2 and stays up.
        if (Build.VERSION.SDK_INT >= 29) {
          timeout = accessibilityManager.getRecommendedTimeoutMillis(requestedDuration,
              (snackbar.hasAction ? 4 : 0) | 3);
        } else {
          timeout = snackbar.hasAction && accessibilityManager.isTouchExplorationEnabled() ? -2 : requestedDuration;
        }
      }
      BaseTransientBottomBar$5 managerCallback = snackbar.managerCallback;
      // Current and next records are read and written only under manager.lock. If this bar is
      // already current, only its duration changes, and its pending messages are removed before
      // the timeout is scheduled again.
      synchronized (manager.lock) {
        if (manager.isCurrentSnackbarLocked(managerCallback)) {
          SnackbarManager$SnackbarRecord currentSnackbar = manager.currentSnackbar;
          currentSnackbar.duration = timeout;
          manager.handler.removeCallbacksAndMessages(currentSnackbar);
          manager.scheduleTimeoutLocked(manager.currentSnackbar);
        } else {
          SnackbarManager$SnackbarRecord nextSnackbar = manager.nextSnackbar;
          // A queued record with the same callback is reused with the new timeout rather than
          // replaced.
          if (nextSnackbar != null && managerCallback != null && nextSnackbar.callback.get() == managerCallback) {
            manager.nextSnackbar.duration = timeout;
          } else {
            manager.nextSnackbar = new SnackbarManager$SnackbarRecord(timeout, managerCallback);
          }
          SnackbarManager$SnackbarRecord currentSnackbar = manager.currentSnackbar;
          // The next record is shown at once only when nothing is current or cancelling the
          // current record returns false.
          if (currentSnackbar == null || !manager.cancelSnackbarLocked(currentSnackbar, 4)) {
            manager.currentSnackbar = null;
            manager.showNextSnackbarLocked();
          }
        }
      }
    }
  }
}
