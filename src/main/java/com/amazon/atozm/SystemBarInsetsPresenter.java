/*
 * Applies stored system-bar insets as padding on a target view and drops the top value while the
 * top inset is hidden. Callers update the fields and then call applyPadding.
 */
package com.amazon.atozm;

import android.view.View;

import androidx.core.graphics.Insets;

/**
 * 把系统栏 inset 作为内边距应用到目标视图.
 *
 * <p>{@code topInsetHidden} 为 true 时不设置顶部内边距.
 */
final class SystemBarInsetsPresenter {
  public View targetView;
  /** 为 true 时顶部 inset 由 RN 层处理. */
  public boolean topInsetHidden;
  public Insets insets = Insets.NONE;

  public SystemBarInsetsPresenter() {}

  public final void applyPadding() {
    if (targetView == null) {
      return;
    }
    // For example, insets of 0, 63, 0, 48 with topInsetHidden set give padding 0, 0, 0, 48.
    targetView.setPadding(
        insets.left, topInsetHidden ? 0 : insets.top, insets.right, insets.bottom);
  }
}
