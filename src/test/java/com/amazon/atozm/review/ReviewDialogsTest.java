/*
 * Drives the app-review dialogs inside a running activity. The first dialog asks whether the user
 * enjoys the app, and its three buttons lead to the store review, a contact dialog or a dismissal.
 * Each choice is checked by the metric it writes to the cache file and by which fragment or dialog
 * follows. After every show or click the main looper is idled, so queued fragment transactions and
 * click handlers have run before anything is asserted.
 */
package com.amazon.atozm.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.MainActivity;
import com.amazon.atozm.review.dialogs.ContactERCDialog;
import com.amazon.atozm.review.dialogs.InitialReviewDialog;
import com.amazon.atozm.review.dialogs.PlayStoreReviewDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewDialogsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The manager is started before the activity so that metrics recorded by the dialogs reach
        // the cache file that records reads.
        AppModules.startMetricsManager();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Shows a new initial dialog, lets it appear, and checks its title and all three button labels
     * before handing it back for a test to click.
     */
    private AlertDialog showInitialDialog() {
        new InitialReviewDialog().show(activity.getSupportFragmentManager(), "review");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you enjoying the app?", shadowOf(dialog).getTitle().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        return dialog;
    }

    private int records(String metric) throws Exception {
        // Counts occurrences of the quoted metric name. Splitting with limit -1 keeps trailing
        // empty pieces, so n matches give n + 1 pieces; for example, one match yields 2 pieces and
        // a count of 1.
        return AppModules.metricsFile("metrics-cache.jsonl").split("\"" + metric + "\"", -1).length - 1;
    }

    @Test
    public void yesOpensThePlayStoreReview() throws Exception {
        List<Fragment> started = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>();
        // Records each fragment as it starts, together with its dialog, so the test can see what
        // followed the Yes click even after that fragment has gone.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                started.add(fragment);
                dialogs.add(((DialogFragment) fragment).getDialog());
            }
        }, false);
        showInitialDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, records("APP_REVIEW_USER_ENJOYING_THE_APP"));
        // The last fragment to start must be the store review fragment, and it had no dialog of
        // its own.
        assertTrue(started.get(started.size() - 1) instanceof PlayStoreReviewDialog);
        assertNull(dialogs.get(dialogs.size() - 1)); // only the store's review shows
        // The store's review flow ran and ended, which closes the dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("playStoreDialog"));
    }

    @Test
    public void noOpensTheContactDialog() throws Exception {
        showInitialDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, records("APP_REVIEW_USER_NOT_ENJOYING_THE_APP"));
        // No leads to the contact fragment under its tag, and its dialog is the latest one shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("contactERCDialog") instanceof ContactERCDialog);
        AlertDialog contact = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sorry to hear that", shadowOf(contact).getTitle().toString());
        // Its positive button closes the contact dialog.
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!contact.isShowing());
    }

    @Test
    public void dismissingAndCancellingRecordTheDismissal() throws Exception {
        // Not now and calling cancel each record the same dismissal metric, so the count goes from
        // 1 to 2.
        showInitialDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, records("APP_REVIEW_USER_INITIAL_DISMISS"));
        showInitialDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, records("APP_REVIEW_USER_INITIAL_DISMISS"));
    }
}
