package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.evnemex.activities.BreakInAlertsActivity;
import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import lock.LockType;
import host.PaidBilling;
import model.BreakInAlert;

/**
 * Break-in alerts: with billing set to paid (test code) and the camera allowed, the alerts are
 * turned on from their screen; a recorded alert is listed with its date and time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaidBilling.class, instrumentedPackages = "billing")
public class BreakInAlertsTest {

    private static RecyclerView list(BreakInAlertsActivity activity) {
        Ui.idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void turnOnThenRecordedAlertIsListed() throws Exception {
        TestVault.create("1234", LockType.PIN);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        BreakInAlertsActivity activity = Robolectric.buildActivity(BreakInAlertsActivity.class).setup().get();
        RecyclerView list = list(activity);
        View turnOn = list.getChildAt(0).findViewById(R.id.turnOnBreakInAlertsBtn);
        assertEquals(View.VISIBLE, turnOn.getVisibility());
        turnOn.performClick();
        Ui.idle();
        assertTrue(TestVault.prefs().getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false));

        // An intruder photo recorded after wrong attempts.
        File pic = new File(app.getFilesDir(), "intruder.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BreakInAlert alert = new BreakInAlert(0, new Date(), pic.getAbsolutePath(), 2, LockType.PIN, false);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> AppDatabase.Companion.getDatabase(app).getBreakInAlertDao().insertQueueItem(alert, continuation));

        BreakInAlertsActivity again = Robolectric.buildActivity(BreakInAlertsActivity.class).setup().get();
        RecyclerView alerts = list(again);
        assertEquals(2, alerts.getAdapter().getItemCount());
        assertEquals(View.GONE, again.findViewById(R.id.emptyView).getVisibility());
        View row = alerts.getChildAt(1);
        assertNotNull(row);
        assertFalse(((TextView) row.findViewById(R.id.date_break_in_alert)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.time_break_in_alert)).getText().toString().isEmpty());
        // Once on, the header offers to turn them off.
        assertEquals(View.VISIBLE, alerts.getChildAt(0).findViewById(R.id.turnOffBreakInAlertsBtn).getVisibility());
    }
}
