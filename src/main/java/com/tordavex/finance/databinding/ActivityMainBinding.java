/*
 * Binds the main screen's inflated layout to typed, final fields so callers reach its eleven
 * required views without their own id lookups. `inflate` builds the view tree from the layout
 * resource and hands the root to `bind`. `bind` looks up each view by id, in a fixed order, and
 * calls the private constructor only when every lookup succeeds. If any view is absent it throws
 * instead, naming the first missing id, so a partly filled binding never exists.
 */
package com.tordavex.finance.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tordavex.finance.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top view of the layout, which `bind` casts to `FrameLayout`. `getRoot` returns it, typically
   * for the activity to pass to `setContentView`.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout loadErrorOverlay;

  @NonNull
  public final MaterialButton loadErrorRetryButton;

  @NonNull
  public final TextView loadErrorRetryCountdown;

  @NonNull
  public final ProgressBar loadErrorRetrySpinner;

  @NonNull
  public final LinearLayout loadErrorRetryStatus;

  @NonNull
  public final LinearLayout offlineOverlay;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final LinearLayout secureOverlay;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final MaterialButton unlockButton;

  @NonNull
  public final WebView webView;

  /**
   * Private, so the only way to get an instance is through `inflate` or `bind`, after every view
   * has been found.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout loadErrorOverlay, @NonNull MaterialButton loadErrorRetryButton,
      @NonNull TextView loadErrorRetryCountdown, @NonNull ProgressBar loadErrorRetrySpinner,
      @NonNull LinearLayout loadErrorRetryStatus, @NonNull LinearLayout offlineOverlay,
      @NonNull MaterialButton retryButton, @NonNull LinearLayout secureOverlay,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull MaterialButton unlockButton,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.loadErrorOverlay = loadErrorOverlay;
    this.loadErrorRetryButton = loadErrorRetryButton;
    this.loadErrorRetryCountdown = loadErrorRetryCountdown;
    this.loadErrorRetrySpinner = loadErrorRetrySpinner;
    this.loadErrorRetryStatus = loadErrorRetryStatus;
    this.offlineOverlay = offlineOverlay;
    this.retryButton = retryButton;
    this.secureOverlay = secureOverlay;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.unlockButton = unlockButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching returns a detached root, which the caller must place in a
    // window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. A non-null parent still lets the inflater build suitable
    // layout params for the root, and attaching is then done explicitly below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Calling with `attachToParent` true requires a non-null `parent`, since `addView` is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any `break` from this labelled block skips the successful return and falls through to the
    // error path. `id` then still holds the lookup that failed, so the error names only the first
    // missing view in this order.
    missingId: {
      id = R.id.loadErrorOverlay;
      LinearLayout loadErrorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadErrorOverlay == null) {
        break missingId;
      }

      id = R.id.loadErrorRetryButton;
      MaterialButton loadErrorRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (loadErrorRetryButton == null) {
        break missingId;
      }

      id = R.id.loadErrorRetryCountdown;
      TextView loadErrorRetryCountdown = ViewBindings.findChildViewById(rootView, id);
      if (loadErrorRetryCountdown == null) {
        break missingId;
      }

      id = R.id.loadErrorRetrySpinner;
      ProgressBar loadErrorRetrySpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadErrorRetrySpinner == null) {
        break missingId;
      }

      id = R.id.loadErrorRetryStatus;
      LinearLayout loadErrorRetryStatus = ViewBindings.findChildViewById(rootView, id);
      if (loadErrorRetryStatus == null) {
        break missingId;
      }

      id = R.id.offlineOverlay;
      LinearLayout offlineOverlay = ViewBindings.findChildViewById(rootView, id);
      if (offlineOverlay == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.secureOverlay;
      LinearLayout secureOverlay = ViewBindings.findChildViewById(rootView, id);
      if (secureOverlay == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.unlockButton;
      MaterialButton unlockButton = ViewBindings.findChildViewById(rootView, id);
      if (unlockButton == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must itself be a `FrameLayout`, or this cast throws `ClassCastException` even
      // though every child was found.
      return new ActivityMainBinding((FrameLayout) rootView, loadErrorOverlay,
          loadErrorRetryButton, loadErrorRetryCountdown, loadErrorRetrySpinner,
          loadErrorRetryStatus, offlineOverlay, retryButton, secureOverlay, swipeRefreshLayout,
          unlockButton, webView);
    }
    // `getResourceName` yields the full `package:type/entry` form, such as `...:id/webView`, so
    // the message identifies the exact id that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
