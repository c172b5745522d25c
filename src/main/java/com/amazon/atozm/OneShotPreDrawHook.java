/*
 * One-shot pre-draw hook: on the first pre-draw of the presenter's target view it unregisters
 * itself and runs the stored action, and it lets that frame draw.
 */
package com.amazon.atozm;

import android.view.ViewTreeObserver;

class OneShotPreDrawHook implements ViewTreeObserver.OnPreDrawListener {
    public final Runnable action;
    public final SystemBarInsetsPresenter presenter;

    public OneShotPreDrawHook(SystemBarInsetsPresenter presenter, Runnable action) {
        this.action = action;
        this.presenter = presenter;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        // Unregistering first keeps the action from running again on later frames.
        this.presenter.targetView.getViewTreeObserver().removeOnPreDrawListener(this);
        this.action.run();
        return true;
    }

}
