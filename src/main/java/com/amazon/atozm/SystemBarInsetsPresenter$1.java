/*
 * One-shot pre-draw hook: on the first pre-draw of the presenter's target view it unregisters
 * itself and runs the stored action, and it lets that frame draw.
 */
package com.amazon.atozm;

import android.view.ViewTreeObserver;

import unnamed.CallbackRunnable;

class SystemBarInsetsPresenter$1 implements ViewTreeObserver.OnPreDrawListener {
    public final CallbackRunnable action;
    public final SystemBarInsetsPresenter presenter;

    public SystemBarInsetsPresenter$1(SystemBarInsetsPresenter presenter, CallbackRunnable run) {
        this.action = run;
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
