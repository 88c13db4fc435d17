/*
 * Runs the break-in alert flow across four screens of one app start, from turning the alerts on,
 * through the wrong PINs at the unlock screen, to the albums screen and the alert list. The work
 * happens on background threads, so list() and the polling loops repeat Ui.idle() with short
 * sleeps until the expected rows, photo or dialog show up, giving up after a bounded number of
 * tries. alertPhotos() reads the BreakInAlert table straight from the app's database to see what
 * was recorded. The steps must run in this order, because each one depends on the state the
 * previous screen left in the preferences and the database.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evnemex.AuthActivity;
import com.evnemex.EvneMexApp;
import com.evnemex.activities.BreakInAlertsActivity;
import com.evnemex.activities.MainNavActivity;
import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dialogs.BreakInAlertsDialog;
import host.PaidBilling;
import lock.LockType;

/**
 * Break-in alerts: with billing set to paid (test code) and the camera allowed, the alerts are
 * turned on from their screen; two wrong PINs at the unlock screen record an intruder photo, which
 * the albums screen tells of after the owner unlocks and the alerts screen lists with its date and time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidBilling.class, instrumentedPackages = "billing")
public class BreakInAlertsTest {

    /**
     * Waits until the adapter has at least rows items, trying up to 100 times with a 50 ms sleep
     * (about 5 s), then measures and lays out the list at a fixed 1080 by 1920 so that getChildAt
     * returns bound row views.
     */
    private static RecyclerView list(BreakInAlertsActivity activity, int rows) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < rows; i++) {
            Ui.idle();
            Thread.sleep(50);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The photo files of the recorded alerts, read off the main thread as Room wants. */
    private static List<String> alertPhotos(Application app) throws Exception {
        // A single worker thread runs the query, and get() blocks until it finishes, so the caller
        // gets the list as it stands at that moment.
        ExecutorService io = Executors.newSingleThreadExecutor();
        try {
            return io.submit(() -> {
                List<String> files = new ArrayList<>();
                // The try-with-resources closes the cursor even when reading fails; each row
                // contributes its FileName column.
                try (Cursor c = AppDatabase.Companion.getDatabase(app).query("SELECT FileName FROM BreakInAlert", null)) {
                    while (c.moveToNext()) {
                        files.add(c.getString(0));
                    }
                }
                return files;
            }).get();
        } finally {
            // The executor is shut down on both success and failure, so no worker thread outlives
            // the call.
            io.shutdown();
        }
    }

    @Test
    public void wrongPinsAreRecordedToldOfAndListed() throws Exception {
        TestVault.create("1234", LockType.PIN);
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission is granted before the alerts screen opens, so turning the alerts on is
        // not held up by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        BreakInAlertsActivity activity = Robolectric.buildActivity(BreakInAlertsActivity.class).setup().get();
        // Row 0 of the list is the header, which offers the turn-on button while the alerts are
        // off.
        View turnOn = list(activity, 1).getChildAt(0).findViewById(R.id.turnOnBreakInAlertsBtn);
        assertEquals(View.VISIBLE, turnOn.getVisibility());
        turnOn.performClick();
        Ui.idle();
        assertTrue(TestVault.prefs().getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false));

        // Locked again: someone fails twice at the unlock screen.
        EvneMexApp.Companion.requireInstance().setEncryptionKey(null);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Ui.enterPin(auth, "1111");
        // A single wrong PIN is not enough: no alert has been recorded yet.
        assertTrue(alertPhotos(app).isEmpty());
        Ui.enterPin(auth, "2222");
        // The second wrong PIN starts the photo, which is saved in the background, so the table is
        // polled up to 100 times at 50 ms intervals.
        for (int i = 0; i < 100 && alertPhotos(app).isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<String> photos = alertPhotos(app);
        assertEquals(1, photos.size());
        // The file named in the row must exist and have content, not just be listed.
        assertTrue("the intruder photo is kept", new File(photos.get(0)).length() > 0);

        // The owner unlocks; the albums screen tells of the new alert and leads to the list.
        Ui.enterPin(auth, "1234");
        // The correct PIN makes AuthActivity start MainNavActivity, and that intent is replayed to
        // build the albums screen.
        Intent toMain = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainNavActivity.class.getName(), toMain.getComponent().getClassName());
        MainNavActivity main = Robolectric.buildActivity(MainNavActivity.class, toMain).setup().get();
        BreakInAlertsDialog told = null;
        // The dialog is added after background work finishes, so the fragment manager is checked
        // after each idle, up to 100 times.
        for (int i = 0; i < 100 && told == null; i++) {
            Ui.idle();
            told = (BreakInAlertsDialog) main.getSupportFragmentManager().findFragmentByTag("break_in_alerts");
        }
        assertNotNull("the new alert is told of", told);
        // The text must equal the app's plural string for a count of 1, since exactly one alert
        // was recorded.
        assertEquals(app.getResources().getQuantityString(R.plurals.recorded_alerts, 1, 1),
                ((TextView) told.getDialog().findViewById(R.id.recordedAlertsTxtView)).getText().toString());
        ((AlertDialog) told.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button leads to the alerts screen.
        Intent toAlerts = shadowOf(main).getNextStartedActivity();
        assertEquals(BreakInAlertsActivity.class.getName(), toAlerts.getComponent().getClassName());

        BreakInAlertsActivity alertsScreen = Robolectric.buildActivity(BreakInAlertsActivity.class, toAlerts).setup().get();
        // Two rows are expected, the header and one alert.
        RecyclerView alerts = list(alertsScreen, 2);
        assertEquals(2, alerts.getAdapter().getItemCount());
        assertEquals(View.GONE, alertsScreen.findViewById(R.id.emptyView).getVisibility());
        // Row 1 is the recorded alert, and both its date and its time text must be filled in.
        View row = alerts.getChildAt(1);
        assertNotNull(row);
        assertFalse(((TextView) row.findViewById(R.id.date_break_in_alert)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.time_break_in_alert)).getText().toString().isEmpty());
        // Once on, the header offers to turn them off.
        assertEquals(View.VISIBLE, alerts.getChildAt(0).findViewById(R.id.turnOffBreakInAlertsBtn).getVisibility());

        // Told once: the next visit to the albums says nothing.
        MainNavActivity again = Robolectric.buildActivity(MainNavActivity.class).setup().get();
        // Gives any background work about 0.4 s (20 idles, 20 ms apart) to show a dialog, so the
        // absence asserted below is not merely too early.
        for (int i = 0; i < 20; i++) {
            Ui.idle();
            Thread.sleep(20);
        }
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag("break_in_alerts"));
    }
}
