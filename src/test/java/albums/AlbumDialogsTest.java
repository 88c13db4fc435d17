/*
 * Robolectric tests that show CreateAlbumDialog and MonetizationDialog as children of a host
 * fragment and check what each one reports to it. setUp starts an activity with the app theme and
 * adds the host. show puts a dialog on the host's child fragment manager, runs the main looper and
 * returns the showing AlertDialog. Each test then clicks a button, runs the looper again and reads
 * the lists that the host's callbacks filled.
 */
package albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evnemex.photoguard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.vault.ActivityResultCallback;
import dialogs.CreateAlbumDialog;
import dialogs.MonetizationDialog;

/**
 * The album dialogs that report to their parent fragment (create, monetization), through a host
 * fragment like AlbumsFragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlbumDialogsTest {

    /** An activity with the app's theme. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the dialogs are built with the app's theme, which
            // AppCompat dialogs need.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /** Stands where AlbumsFragment stands: the parent of the dialogs, recording what they report. */
    public static class HostFragment extends Fragment
            implements ActivityResultCallback, MonetizationDialog.MonetizationListener {
        /**
         * One {requestCode, resultCode} pair per onActivityResult2 call, matched by index with
         * data.
         */
        final List<int[]> codes = new ArrayList<>();
        final List<Intent> data = new ArrayList<>();
        /**
         * Each bundle that onMonetizationResult received, in order.
         */
        final List<Bundle> monetizationResults = new ArrayList<>();

        @Override
        public void onActivityResult2(int requestCode, int resultCode, Intent intent) {
            codes.add(new int[]{requestCode, resultCode});
            data.add(intent);
        }

        @Override
        public void onMonetizationResult(Bundle bundle) {
            monetizationResults.add(bundle);
        }
    }

    private HostActivity activity;
    private HostFragment host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        host = new HostFragment();
        // commitNow attaches the host before any test shows a dialog on its child manager.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    private static void idle() {
        // Runs main-looper tasks due within 1.5 s, so posted work such as showing, click handling
        // and dismissal finishes before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private AlertDialog show(DialogFragment dialog) {
        // The child manager makes the host the dialog's parent fragment, which is the receiver
        // these tests check.
        dialog.show(host.getChildFragmentManager(), null);
        idle();
        // getDialog is cast to AlertDialog, so a dialog of another class fails here.
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertNotNull(shown);
        assertTrue(shown.isShowing());
        return shown;
    }

    @Test
    public void createAlbumReportsTheTypedName() {
        AlertDialog dialog = show(CreateAlbumDialog.Companion.newInstance());
        EditText name = dialog.findViewById(R.id.album_name_edit_text);
        name.setText("Trips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, host.codes.size());
        // 1017 is the request code the create dialog reports. The name travels as the albumName
        // extra of the intent.
        assertEquals(1017, host.codes.get(0)[0]);
        assertEquals(Activity.RESULT_OK, host.codes.get(0)[1]);
        assertEquals("Trips", host.data.get(0).getStringExtra("albumName"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void createAlbumWithABlankNameReportsItBlank() {
        // AlbumsFragment turns the blank name into the "untitled" name when it gets 1017.
        AlertDialog dialog = show(CreateAlbumDialog.Companion.newInstance());
        // Nothing is typed, so the field stays empty and the empty name is reported as it is.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1017, host.codes.get(0)[0]);
        assertEquals("", host.data.get(0).getStringExtra("albumName"));
    }

    @Test
    public void cancellingCreateAlbumReportsNothing() {
        AlertDialog dialog = show(CreateAlbumDialog.Companion.newInstance());
        // The negative button closes the dialog without any callback to the host.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(host.codes.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void watchAdHandsTheArgumentsBack() {
        MonetizationDialog monetization = new MonetizationDialog();
        Bundle args = new Bundle();
        args.putString("albumName", "Trips");
        // The description is read from the app's strings, so it is the real resource text.
        args.putString("watchAdDesc", activity.getString(R.string.watch_ad_create_album));
        monetization.setArguments(args);
        AlertDialog dialog = show(monetization);

        // watchAdBtn is found by id in the dialog's own content, not through getButton.
        dialog.findViewById(R.id.watchAdBtn).performClick();
        idle();

        assertEquals(1, host.monetizationResults.size());
        // The bundle passed back carries the albumName argument the dialog was created with.
        assertEquals("Trips", host.monetizationResults.get(0).getString("albumName"));
        assertFalse(dialog.isShowing());
    }
}
