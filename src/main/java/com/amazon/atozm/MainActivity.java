/*
 * The launcher activity: the React Native screen of the app.
 */
package com.amazon.atozm;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
