/*
 * Stand-in for React Native's ReactActivity, an AppCompatActivity. It shows a ReactRootView, makes
 * itself the React context's current activity while resumed, renders a plain view as the JavaScript
 * content (then logs CONTENT_APPEARED) and asks for permissions on a module's behalf.
 */
package com.facebook.react;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public abstract class ReactActivity extends AppCompatActivity implements PermissionAwareActivity {
    private PermissionListener permissionListener;
    protected ReactRootView rootView;

    public ReactApplicationContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = new ReactRootView(this);
        setContentView(rootView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().setCurrentActivity(this);
        // No JavaScript runs: an empty View stands for the content, and the stub logs
        // CONTENT_APPEARED itself instead of React Native after rendering.
        if (rootView.getChildCount() == 0) {
            rootView.addView(new View(this));
            rootView.post(() -> ReactMarker.logMarker(ReactMarkerConstants.CONTENT_APPEARED));
        }
    }

    @Override
    protected void onDestroy() {
        if (getReactContext().getCurrentActivity() == this) {
            getReactContext().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener != null && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }
}
