/*
 * The launcher activity: the React Native screen of the app. It pads its content by the system
 * bars (the status bar's top inset is handed to React Native when the header safe-area weblab is
 * on), shows a splash until React content is laid out, binds the React context, and asks the Play
 * Store for an in-app update at start and on resume.
 */
package com.amazon.atozm;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.amazon.atozm.auth.AuthenticationStateManager;
import com.amazon.atozm.update.InAppUpdateOnSuccessListener;
import com.amazon.atozm.update.ResumeInAppUpdateOnSuccessListener;
import com.amazon.atozm.weblab.ESSMFeature;
import com.amazon.atozm.weblab.WeblabWrapper;
import com.facebook.react.ReactActivity;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

public class MainActivity extends ReactActivity {
    public final SystemBarInsetsPresenter systemBarInsetsPresenter = new SystemBarInsetsPresenter();
    /** Holds the React context's emitter, through which authentication events reach JavaScript. */
    public final AuthenticationStateManager authenticationStateManager = new AuthenticationStateManager();
    private AppUpdateManager appUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarInsetGate.statusBarInsetManaged = WeblabWrapper.getInstance(this)
                .isEnabled(ESSMFeature.ATOZ_MOBILE_HEADER_SAFE_AREA_ANDROID_FIX_1324711);
        ViewGroup content = findViewById(android.R.id.content);
        systemBarInsetsPresenter.targetView = content;
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            systemBarInsetsPresenter.insets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            systemBarInsetsPresenter.applyPadding();
            return WindowInsetsCompat.CONSUMED;
        });
        showSplash(content);
        new ReactContextBinder(authenticationStateManager, getIntent()).bindReactContext(getReactContext(), getIntent());
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new InAppUpdateOnSuccessListener(this, appUpdateManager));
    }

    private void showSplash(ViewGroup content) {
        View splash = new View(this);
        splash.setBackgroundColor(getColor(R.color.splash_background));
        content.addView(splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        NativeSplashScreenController splashController = new NativeSplashScreenController();
        splashController.splashView = splash;
        splashController.splashParent = content;
        splashController.rootGroup = NativeSplashScreenController.findRoot(content);
        splashController.onReady = this::reportFullyDrawn;
        content.getViewTreeObserver().addOnPreDrawListener(splashController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new ResumeInAppUpdateOnSuccessListener(this, appUpdateManager));
    }
}
