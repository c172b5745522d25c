/*
 * Stand-in for the Play Store's update service under Robolectric: AppUpdateManagerFactory.create
 * gives the Play Core library's own FakeAppUpdateManager, one per application (so one per test),
 * which answers "no update" unless a test sets one. Registered in robolectric.properties.
 */
package playstore;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    public static FakeAppUpdateManager fakeAppUpdateManager;
    private static Context application;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        if (fakeAppUpdateManager == null || application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            fakeAppUpdateManager = new FakeAppUpdateManager(application);
        }
        return fakeAppUpdateManager;
    }
}
