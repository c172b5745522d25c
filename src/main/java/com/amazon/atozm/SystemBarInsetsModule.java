/*
 * Gives JavaScript control over whether the top status-bar inset is applied as native padding or
 * left for React Native to handle. Each bridge method checks that the current activity is a
 * MainActivity and posts work to its UI thread. The public static helpers do that work for a given
 * activity. They change the activity's SystemBarInsetsPresenter only while StatusBarInsetGate
 * allows it, and prepare reports success through its callback.
 */
package com.amazon.atozm;

import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.Map;

import com.facebook.react.module.annotations.ReactModule;

/**
 * 让 RN 层接管状态栏 inset 的原生模块.
 *
 * <p>未启用托管或当前 activity 不可用时，prepare 直接回调 {@code false}.
 */
@ReactModule(name = SystemBarInsetsModule.NAME)
public final class SystemBarInsetsModule extends ReactContextBaseJavaModule {

  public static final String NAME = "SystemBarInsetsModule";

  public SystemBarInsetsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /** 向 RN 暴露状态栏 inset 是否由 RN 托管. */
  @Override
  public Map<String, Object> getConstants() {
    // Reports the gate value as it is at the moment of the call.
    return Collections.singletonMap("isStatusBarInsetManaged", StatusBarInsetGate.statusBarInsetManaged);
  }

  /**
   * 在 UI 线程上准备让 RN 接管顶部 inset；成功时在下一帧绘制前回调 {@code true}.
   *
   * <p>无法接管时回调 {@code false}.
   */
  @ReactMethod
  public void prepareReactOwnsStatusBarInset(Callback callback) {
    Activity activity = getCurrentActivity();
    // Without a MainActivity there is no presenter to change, so JS is told at once that the
    // takeover failed.
    if (!(activity instanceof MainActivity)) {
      callback.invoke(false);
      return;
    }
    MainActivity mainActivity = (MainActivity) activity;
    // View changes must happen on the UI thread, so the work is posted there instead of running on
    // the bridge thread.
    mainActivity.runOnUiThread(() -> prepareActivityInset(mainActivity, callback));
  }

  /** 将顶部 inset 交给 RN 层处理. */
  @ReactMethod
  public void completeReactOwnsStatusBarInset() {
    updateCurrentActivity(true);
  }

  /** 设置顶部 inset 是否由 RN 层处理. */
  @ReactMethod
  public void setReactOwnsStatusBarInset(boolean reactOwnsStatusBar) {
    updateCurrentActivity(reactOwnsStatusBar);
  }

  private void updateCurrentActivity(boolean statusBarInsetManaged) {
    Activity activity = getCurrentActivity();
    // Ignored when no MainActivity is current, and nothing is reported back.
    if (!(activity instanceof MainActivity)) {
      return;
    }
    MainActivity mainActivity = (MainActivity) activity;
    mainActivity.runOnUiThread(() -> updateActivityInset(mainActivity, statusBarInsetManaged));
  }

  /** 模块失效时把顶部 inset 交还原生处理.*/
  @Override
  public void invalidate() {
    updateCurrentActivity(false);
    super.invalidate();
  }

  private static void prepareInsetOnUiThread(MainActivity activity, Callback callback) {
    Runnable onInsetReady = () -> notifyInsetReady(callback);
    SystemBarInsetsPresenter presenter = activity.systemBarInsetsPresenter;
    // 仅当 inset 由 RN 托管且目标视图已挂载时才隐藏顶部 inset
    if (StatusBarInsetGate.statusBarInsetManaged) {
      View target = presenter.targetView;
      if (target != null) {
        // A detached view may never reach a pre-draw pass, so its listener might not fire and the
        // callback might never run. False is reported instead.
        if (target.isAttachedToWindow()) {
          // The steps run in order: clear the top padding, then wait for the next pre-draw so JS
          // hears true only when a frame without that padding is about to draw, then request fresh
          // insets to trigger that pass.
          presenter.topInsetHidden = true;
          presenter.applyPadding();
          presenter.targetView.getViewTreeObserver()
              .addOnPreDrawListener(new OneShotPreDrawHook(presenter, onInsetReady));
          ViewCompat.requestApplyInsets(presenter.targetView);
          return;
        }
      }
    }
    // Reached when the gate is off, the target view is null, or the target view is not attached.
    callback.invoke(false);
  }

  private static void notifyInsetReadyOnUi(Callback callback) {
    callback.invoke(true);
  }

  private static void updateInsetOnUiThread(MainActivity activity, boolean statusBarInsetManaged) {
    SystemBarInsetsPresenter presenter = activity.systemBarInsetsPresenter;
    // While the gate is off, every request is ignored, including the reset sent from invalidate.
    if (!StatusBarInsetGate.statusBarInsetManaged) {
      return;
    }
    // The flag is stored even without a target view, so later applyPadding calls use it.
    presenter.topInsetHidden = statusBarInsetManaged;
    if (presenter.targetView != null) {
      presenter.applyPadding();
      ViewCompat.requestApplyInsets(presenter.targetView);
    }
  }

  /** 在 UI 线程上执行 {@link #prepareReactOwnsStatusBarInset} 的准备步骤. */
  public static void prepareActivityInset(MainActivity activity, Callback callback) {
    prepareInsetOnUiThread(activity, callback);
  }

  /** 在 UI 线程上更新顶部 inset 是否由 RN 层处理. */
  public static void updateActivityInset(MainActivity activity, boolean statusBarInsetManaged) {
    updateInsetOnUiThread(activity, statusBarInsetManaged);
  }

  /** 准备完成后回调 {@code true}. */
  public static void notifyInsetReady(Callback callback) {
    notifyInsetReadyOnUi(callback);
  }
}
