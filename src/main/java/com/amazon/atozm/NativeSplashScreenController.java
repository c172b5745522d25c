/*
 * Holds a native splash view until the React root content view has a laid-out first child.
 * Registered as a pre-draw listener on the splash parent, it checks on every frame, then removes
 * the splash, unregisters itself, clears its fields and runs the ready callback once.
 */
package com.amazon.atozm;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.facebook.react.ReactRootView;

/**
 * 原生启动页控制器.
 *
 * <p>等到 React 根视图的首个子视图完成布局后，才移除 {@code splashView} 并调用 {@link #onReady}.
 */
final class NativeSplashScreenController implements ViewTreeObserver.OnPreDrawListener {

  public View splashView;
  public ViewGroup splashParent;
  public ReactRootView rootGroup;
  public Runnable onReady;

  public NativeSplashScreenController() {}

  /**
   * 递归查找 {@code view} 及其子视图中的第一个 {@link ReactRootView}.
   */
  public static ReactRootView findRoot(View view) {
    // Depth-first search: the view itself is checked before its children, and children are visited
    // in index order. Returns null if there is no match.
    if (view instanceof ReactRootView) {
      return (ReactRootView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        ReactRootView root = findRoot(group.getChildAt(i));
        if (root != null) {
          return root;
        }
      }
    }
    return null;
  }

  public final void dismiss() {
    ViewGroup parent = splashParent;
    if (parent == null) {
      return;
    }
    ViewTreeObserver vto = parent.getViewTreeObserver();
    // Removing a listener through an observer that is no longer alive throws, so only a live one
    // is used.
    if (vto.isAlive()) {
      vto.removeOnPreDrawListener(this);
    }
    View view = splashView;
    // The view is removed only if it is still a direct child of the recorded parent.
    if (view != null && view.getParent() == parent) {
      parent.removeView(view);
    }
    splashView = null;
    rootGroup = null;
    splashParent = null;
  }

  @Override
  public final boolean onPreDraw() {
    // React 根视图的首个子视图已完成布局时，移除启动页并执行一次回调
    ReactRootView root = rootGroup;
    if (root != null && (root.getChildCount() > 0 && root.getChildAt(0).isLaidOut())) {
      dismiss();
      Runnable ready = onReady;
      if (ready != null) {
        onReady = null;
        ready.run();
      }
    }
    // Returning true lets the current frame draw, whether or not the splash was dismissed.
    return true;
  }
}
