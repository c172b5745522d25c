/*
 * Robolectric tests of MainActivity's parts, each building the activity and then driving one
 * collaborator directly. They cover how the top status bar inset passes to React and back, the
 * cases where that handoff answers false, when the splash view leaves, how the cold-start intent
 * and the authentication emitter follow the React context, and how color scheme strings map to
 * night modes. The static flag StatusBarInsetGate.statusBarInsetManaged is set back to true inside
 * the test that turns it off.
 */
package com.amazon.atozm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;

import com.amazon.atozm.auth.AuthenticationStateManager;
import com.amazon.atozm.fcm.PushNotificationModule;
import com.amazon.atozm.theme.ThemeModeModule;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityPiecesTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list of
     * prepare answers.
     */
    private final List<Object> answers = new ArrayList<>();

    private void prepare(SystemBarInsetsModule module) {
        module.prepareReactOwnsStatusBarInset(args -> answers.add(args[0]));
    }

    @Test
    public void reactTakesTheTopInsetAfterTheNextPreDraw() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemBarInsetsModule module = AppModules.module("SystemBarInsetsModule");
        assertEquals(true, module.getConstants().get("isStatusBarInsetManaged"));
        SystemBarInsetsPresenter presenter = activity.systemBarInsetsPresenter;
        // The insets are set by hand to 63 top and 48 bottom, so each padding asserted below shows
        // which side still applies its inset.
        presenter.insets = Insets.of(0, 63, 0, 48);

        prepare(module);
        // prepare answers nothing at once, yet the top padding is already 0 while the bottom keeps
        // 48; the answer true arrives only when the target view's next pre-draw is dispatched.
        assertEquals(List.of(), answers);
        assertEquals(0, presenter.targetView.getPaddingTop());
        assertEquals(48, presenter.targetView.getPaddingBottom());
        presenter.targetView.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(List.of(true), answers);

        // From here the top padding follows each call: false restores 63, complete drops it to 0
        // again, and invalidate restores 63.
        module.setReactOwnsStatusBarInset(false);
        assertEquals(63, presenter.targetView.getPaddingTop());
        module.completeReactOwnsStatusBarInset();
        assertEquals(0, presenter.targetView.getPaddingTop());
        module.invalidate();
        assertEquals(63, presenter.targetView.getPaddingTop());
    }

    @Test
    public void prepareAnswersFalseWhenReactCannotTakeTheInset() {
        SystemBarInsetsModule module = AppModules.module("SystemBarInsetsModule");
        // Four cases each answer false: prepare before any activity exists, with the gate flag
        // off, with a target view never attached, and with no target view.
        prepare(module); // no activity
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StatusBarInsetGate.statusBarInsetManaged = false;
        prepare(module);
        // The flag is static, so it is set back at once; each later case then tests a single
        // cause.
        StatusBarInsetGate.statusBarInsetManaged = true;
        activity.systemBarInsetsPresenter.targetView = new View(activity); // detached
        prepare(module);
        activity.systemBarInsetsPresenter.targetView = null;
        prepare(module);
        assertEquals(List.of(false, false, false, false), answers);
    }

    @Test
    public void theSplashGoesOnceReactContentIsLaidOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Right after create the content holds two children; once started, resumed, made visible
        // and the main looper idled, only the React root remains.
        assertEquals(2, content.getChildCount()); // the React root and the splash over it
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof ReactRootView);

        NativeSplashScreenController splash = new NativeSplashScreenController();
        ReactRootView root = new ReactRootView(controller.get());
        splash.splashParent = content;
        splash.splashView = new View(controller.get());
        content.addView(splash.splashView);
        splash.rootGroup = root;
        // A one-element array lets the lambda count calls, since a Java lambda cannot assign a
        // local variable.
        int[] ready = {0};
        splash.onReady = () -> ready[0]++;
        splash.onPreDraw();
        root.addView(new View(controller.get()));
        splash.onPreDraw(); // the child is not laid out yet
        assertEquals(0, ready[0]);
        root.layout(0, 0, 10, 10);
        root.getChildAt(0).layout(0, 0, 10, 10);
        // Once both views are laid out, two pre-draws still give a single onReady, the splash
        // reference is cleared and the splash view is gone from content.
        splash.onPreDraw();
        splash.onPreDraw();
        assertEquals(1, ready[0]);
        assertNull(splash.splashView);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void theActivityBindsItsColdStartIntentAndItsAuthenticationEmitter() {
        // The cold-start intent carries a view URI that getInitialUrl must resolve unchanged.
        Intent coldStart = new Intent(Intent.ACTION_VIEW, Uri.parse("atozm://inbox/1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, coldStart).setup().get();
        ReactApplicationContext context = activity.getReactContext();
        TestPromise initial = new TestPromise();
        context.getNativeModule(PushNotificationModule.class).getInitialUrl(initial);
        assertEquals("atozm://inbox/1", initial.value);

        AuthenticationStateManager auth = activity.authenticationStateManager;
        context.emittedEvents.clear();
        auth.deviceEventEmitter.get().emit("AuthenticationStateChange", "signedIn");
        assertEquals("AuthenticationStateChange", context.emittedEvents.get(0)[0]);

        ReactApplicationContext next = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Binding a new React context moves the emitter: the next event lands only in next, and
        // the old context keeps just its one earlier event.
        new ReactContextBinder(auth, coldStart).bindReactContext(next, coldStart); // a new React context
        auth.deviceEventEmitter.get().emit("AuthenticationStateChange", "signedOut");
        assertEquals(1, context.emittedEvents.size());
        assertEquals(1, next.emittedEvents.size());
    }

    @Test
    public void colorSchemesTurnTheRunningActivityNightAndBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ThemeModeModule module = AppModules.module("ThemeModeModule");
        module.setColorScheme("dark");
        // The main looper is idled before reading the configuration; the night mode is asserted
        // only after the queued work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        module.setColorScheme("light");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        List<Integer> modes = new ArrayList<>();
        // This module gets a runner that runs each task at once and a setter that records the mode
        // instead of applying it; Java lambdas for Kotlin function types must return
        // Unit.INSTANCE.
        ThemeModeModule recording = new ThemeModeModule(AppModules.context(), r -> {
            r.run();
            return kotlin.Unit.INSTANCE;
        }, mode -> {
            modes.add(mode);
            return kotlin.Unit.INSTANCE;
        });
        for (String style : new String[] {"light", "Dark", null}) {
            recording.setColorScheme(style);
        }
        // "light" maps to MODE_NIGHT_NO, while "Dark" with a capital and null both give
        // MODE_NIGHT_FOLLOW_SYSTEM.
        assertEquals(List.of(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM), modes);
    }
}
