/*
 * Connects native state to each new React context. The first context that yields the push
 * notification module passes it the cold-start intent and the current intent. Every call refreshes
 * the JS device-event emitter held by the authentication state manager.
 */
package com.amazon.atozm;

import android.content.Intent;

import com.amazon.atozm.auth.AuthenticationStateManager;
import com.amazon.atozm.fcm.PushNotificationModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 在 {@link ReactContext} 就绪时绑定 {@link PushNotificationModule}，并把 JS 事件发射器交给
 * {@link AuthenticationStateManager}.
 */
final class ReactContextBinder {

  public final AuthenticationStateManager authStateManager;
  public final Intent initialIntent;
  public PushNotificationModule pushModule;

  public ReactContextBinder(AuthenticationStateManager authStateManager, Intent initialIntent) {
    this.authStateManager = authStateManager;
    this.initialIntent = initialIntent;
  }

  /**
   * 首次调用时获取推送模块，设置冷启动 intent 并处理 {@code intent}；每次调用都会更新事件发射器.
   */
  public final synchronized void bindReactContext(ReactContext reactContext, Intent intent) {
    // If the module lookup returns null, pushModule stays null, so a later call retries and
    // handles its own intent.
    if (pushModule == null) {
      pushModule = reactContext.getNativeModule(PushNotificationModule.class);
      if (pushModule != null && initialIntent != null) {
        pushModule.setInitialUrlFromColdStartIntent(initialIntent);
      }
      if (pushModule != null) {
        pushModule.handle(intent);
      }
    }
    // The emitter is replaced on every call so that it always comes from the latest context.
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    authStateManager.deviceEventEmitter.set(emitter);
  }
}
