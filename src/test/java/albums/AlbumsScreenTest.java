/*
 * Drives the albums screen of MainNavActivity under Robolectric the way a user would: tests tap
 * the add button, dialogs, context-menu entries and toolbar items, then read the outcome back from
 * the RecyclerView's AlbumsAdapter. setUp builds the activity and takes the AlbumsFragment held in
 * R.id.frame_layout. Every helper works through that fragment: its view, and its child fragment
 * manager, where the dialogs and sheets are looked up. Album writes and list refreshes complete
 * off the main thread, so each step that changes data ends in waitFor, which pumps the main looper
 * and polls until the adapter shows the change. Tests configured with the PaidBilling shadow act
 * as a paid user, and there createAlbum expects no monetization dialog.
 */
package albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evnemex.activities.MainNavActivity;
import com.evnemex.photoguard.R;

import org.junit.Before;
import host.PaidBilling;
import start.StartFlowTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.firebase.StandInStore;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import app.ui.adapters.AlbumsAdapter;
import dialogs.AlbumLockDialog;
import dialogs.AlbumPasswordDialog;
import dialogs.AlbumsSortSheet;
import dialogs.CreateAlbumDialog;
import dialogs.MonetizationDialog;
import dialogs.PremiumFeatureDialog;
import dialogs.RecoveryKeyDialog;
import dialogs.RecoveryVaultDialogFragment;
import dialogs.RemoveAlbumLockDialog;
import dialogs.RenameAlbumDialog;
import model.Album;
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

/** The albums screen in MainNavActivity, used as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsScreenTest {


    /**
     * Rebuilt by setUp before each test, so no test sees another's activity.
     */
    private MainNavActivity activity;
    /**
     * Every helper reads views and child dialogs through this fragment, not through the activity.
     */
    private AlbumsFragment fragment;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume; idling afterwards lets the
        // fragment transaction commit before the lookup.
        activity = Robolectric.buildActivity(MainNavActivity.class).setup().get();
        idle();
        // The cast fails the test if the frame holds any other fragment when the screen opens.
        fragment = (AlbumsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        assertNotNull(fragment);
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void createRenameSortAndDeleteAlbums() {
        // Both albums are made on the unpaid path, so createAlbum must meet the monetization
        // dialog and tap its watch-ad button before each album appears.
        createAlbum("Trips", true);
        createAlbum("Family", true);
        assertTrue(names().contains("Trips"));
        assertTrue(names().contains("Family"));

        // contextAction long-presses the row to pick the album, then hands the menu id straight to
        // onContextItemSelected.
        contextAction("Family", R.id.ctx_rename_album);
        AlertDialog rename = dialogOf(RenameAlbumDialog.class);
        ((EditText) rename.findViewById(R.id.album_name_edit_text)).setText("Home");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename lands asynchronously, so the test polls until the new name is present and the
        // old one is gone.
        waitFor(() -> names().contains("Home") && !names().contains("Family"));

        contextAction("Home", R.id.ctx_delete_album);
        // The delete confirmation is a plain AlertDialog rather than a DialogFragment child, so it
        // is taken from ShadowAlertDialog instead of dialogOf.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !names().contains("Home"));
        assertTrue(names().contains("Trips"));

        // The last album gone, the list empties and the empty state shows.
        for (String name : names()) {
            // names() returns a fresh list, so the loop walks a snapshot and deleting albums
            // inside it does not disturb the iteration.
            contextAction(name, R.id.ctx_delete_album);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !names().contains(name));
        }
        // Once the empty layout is visible, names() returns an empty list without consulting the
        // adapter, so the visibilities are checked directly.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.mNoAlbumsLayout).getVisibility());
        assertEquals(View.GONE, recycler().getVisibility());
    }

    @Test
    public void theSortSheetSortsByNameBothWays() {
        createAlbum("Home", true);    // the default sort (newest first) shows Trips first
        createAlbum("Trips", true);
        sortInSheet(0, 0);   // Name, Ascending
        List<String> ascending = names();
        // Only the relative order of the two names is compared, not the whole list.
        assertTrue(ascending.indexOf("Home") < ascending.indexOf("Trips"));
        sortInSheet(0, 1);   // Name, Descending
        List<String> descending = names();
        assertTrue(descending.indexOf("Trips") < descending.indexOf("Home"));
    }

    @Test
    public void aBlankNameMakesAnUntitledAlbum() {
        // For a blank name, createAlbum waits for the untitled_album string instead of the empty
        // string.
        createAlbum("", true);
        assertTrue(names().contains(activity.getString(R.string.untitled_album)));
    }

    @Test
    public void unpaidUsersSeeThePremiumDialogInsteadOfTheLock() {
        createAlbum("Trips", true);
        // Without the PaidBilling shadow the lock entry opens PremiumFeatureDialog; child()
        // returns null for the lock dialog because it was never added.
        contextAction("Trips", R.id.ctx_set_album_lock);
        assertNotNull(child(PremiumFeatureDialog.class));
        assertNull(child(AlbumLockDialog.class));
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = {"billing"})
    public void paidUsersLockAnAlbumAndOpenItOnlyWithItsPassword() {
        // openLockedTrips creates "Trips" as a paid user, locks it with "pw1" and taps it,
        // returning the password prompt.
        AlertDialog ask = openLockedTrips();
        EditText password = ask.findViewById(R.id.album_password_edit_text);
        password.setText("nope");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A rejected password leaves the prompt showing and the frame still holding
        // AlbumsFragment.
        assertTrue("a wrong password keeps the album closed", ask.isShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof AlbumsFragment);

        password.setText("pw1");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        // The correct password dismisses the prompt and puts GalleryFragment in the frame.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof GalleryFragment);
        // Popping the back stack brings the albums list back so "Trips" can be long-pressed again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();

        // Removing the lock asks for the password too.
        contextAction("Trips", R.id.ctx_remove_album_lock);
        AlertDialog remove = dialogOf(RemoveAlbumLockDialog.class);
        ((EditText) remove.findViewById(R.id.album_password_edit_text)).setText("pw1");
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal counts as done once the adapter's Album for "Trips" has no hashed password.
        waitFor(() -> album("Trips").getHashedPassword() == null);
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = {"billing"})
    public void aForgottenAlbumPasswordIsResetWithTheEmailedKey() throws Exception {
        // A random address gives this run its own mail file, which the test later reads by that
        // name.
        String email = "owner-" + UUID.randomUUID() + "@example.com";
        // A signed-in account is needed for the forgot button to be offered at all; see the last
        // test.
        StartFlowTest.signIn(email);
        openLockedTrips().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // forgot
        idle();
        // Confirming the recovery dialog leads to RecoveryKeyDialog, which shows up
        // asynchronously.
        dialogOf(RecoveryVaultDialogFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> child(RecoveryKeyDialog.class) != null);
        // The mail is read as text from a file named after the address plus ".txt" in the "mail"
        // directory under StandInStore.root.
        String mail = new String(Files.readAllBytes(new File(StandInStore.root("mail"), email + ".txt").toPath()));
        // group(1) is the run of digits right after the "album recovery key: " label; it is typed
        // into the key dialog.
        Matcher key = Pattern.compile("album recovery key: (\\d+)").matcher(mail);
        assertTrue("no album recovery key was e-mailed", key.find());
        AlertDialog enter = dialogOf(RecoveryKeyDialog.class);
        ((EditText) enter.findViewById(R.id.recovery_key_edit_text)).setText(key.group(1));
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> album("Trips").getHashedPassword() == null);
        // With the lock cleared, a single tap must open the gallery with no password prompt.
        itemView("Trips").performClick();
        idle();
        assertTrue("the album opens without a password",
                activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof GalleryFragment);
    }

    @Test
    public void settingsStaysInTheAlbumsToolbarAfterAnAlbumIsClosed() {
        createAlbum("Trips", true);
        itemView("Trips").performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof GalleryFragment);
        // Back goes through the dispatcher, as a system back press would, closing the gallery and
        // returning to the albums list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        Menu menu = ((Toolbar) fragment.requireView().findViewById(R.id.mToolbar)).getMenu();
        MenuItem settings = null;
        // The item is found by comparing its title with the settings string via contentEquals,
        // since getTitle returns a CharSequence; if several match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.settings).contentEquals(menu.getItem(i).getTitle())) {
                settings = menu.getItem(i);
            }
        }
        assertNotNull("Settings left the albums toolbar", settings);
        // Invoking the item must start SettingsActivity, which is checked by class name on the
        // next started intent.
        menu.performIdentifierAction(settings.getItemId(), 0);
        assertEquals("com.evnemex.activities.SettingsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The album-lock recovery e-mails the signed-in account: without one, "forgot" is not offered. */
    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = {"billing"})
    public void withoutAnAccountNoForgotIsOffered() {
        // No account is signed in here, so the neutral button must not be shown.
        assertFalse(openLockedTrips().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // idleFor advances the main looper's clock by 2 s and runs every task that falls due in
        // that span, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** AsyncTasks and Room's invalidation run on background threads: idle the main looper until done. */
    private static void waitFor(BooleanSupplier condition) {
        // 200 rounds of idle plus a 25 ms sleep allow at least 5 s of real time, while the looper
        // clock moves 2 s per round, up to 400 s in total.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads time to finish before the looper is
                // pumped again.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** FAB, name, create; an unpaid user then gets the ad offer, and the album is made after it. */
    private void createAlbum(String name, boolean expectMonetization) {
        fragment.requireView().findViewById(R.id.add_album_fab).performClick();
        idle();
        AlertDialog create = dialogOf(CreateAlbumDialog.class);
        ((EditText) create.findViewById(R.id.album_name_edit_text)).setText(name);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MonetizationDialog offer = child(MonetizationDialog.class);
        // true means the offer must appear and be accepted through its watch-ad button; false
        // means it must not appear at all.
        if (expectMonetization) {
            assertNotNull("unpaid users get the monetization dialog first", offer);
            offer.requireDialog().findViewById(R.id.watchAdBtn).performClick();
        } else {
            assertNull(offer);
        }
        // A blank name is expected to appear as the untitled_album string.
        String shown = name.isEmpty() ? activity.getString(R.string.untitled_album) : name;
        waitFor(() -> names().contains(shown));
    }

    /** A paid user makes "Trips" and locks it with "pw1". */
    private void lockTrips() {
        createAlbum("Trips", false);   // premium: no monetization dialog
        contextAction("Trips", R.id.ctx_set_album_lock);
        AlertDialog lock = dialogOf(AlbumLockDialog.class);
        ((EditText) lock.findViewById(R.id.album_password_edit_text)).setText("pw1");
        ((EditText) lock.findViewById(R.id.album_confirm_password_edit_text)).setText("pw1");
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A non-null hashed password on the adapter's Album shows that the lock was stored.
        waitFor(() -> album("Trips").getHashedPassword() != null);
    }

    /** Locks "Trips" (lockTrips), then taps it: the album asks for its password. */
    private AlertDialog openLockedTrips() {
        lockTrips();
        itemView("Trips").performClick();
        idle();
        return dialogOf(AlbumPasswordDialog.class);
    }

    /** Toolbar sort entry, then a click on the field and order segments, then Apply. */
    private void sortInSheet(int field, int order) {
        Toolbar toolbar = fragment.requireView().findViewById(R.id.mToolbar);
        // Invoking the sort menu item is what adds AlbumsSortSheet as a child of the fragment.
        toolbar.getMenu().performIdentifierAction(R.id.sort_menu_item, 0);
        idle();
        AlbumsSortSheet sheet = child(AlbumsSortSheet.class);
        assertNotNull("the sort sheet is not shown", sheet);
        View view = sheet.requireView();
        SegmentedControl<?> fields = view.findViewById(R.id.fieldSortSegmentedControl);
        SegmentedControl<?> orders = view.findViewById(R.id.orderSortSegmentControl);
        // field and order are child indexes of the two segmented controls, that is, segment
        // positions.
        fields.getChildAt(field).performClick();
        orders.getChildAt(order).performClick();
        view.findViewById(R.id.applySortButton).performClick();
        // The test waits only for the sheet to leave the child fragments; callers read names()
        // after this.
        waitFor(() -> child(AlbumsSortSheet.class) == null);
    }

    private RecyclerView recycler() {
        return fragment.requireView().findViewById(R.id.mRecyclerView);
    }

    /**
     * Returns the names in adapter order, or an empty list whenever the empty-state layout is
     * visible, whatever the adapter still holds.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        View empty = fragment.requireView().findViewById(R.id.mNoAlbumsLayout);
        if (empty.getVisibility() == View.VISIBLE) {
            return names;
        }
        AlbumsAdapter adapter = (AlbumsAdapter) recycler().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each adapter item wraps an Album, which supplies the name.
            names.add(adapter.getAlbum(i).getAlbum().getName());
        }
        return names;
    }

    /**
     * Returns the first Album with this exact name and fails the test when there is none.
     */
    private Album album(String name) {
        AlbumsAdapter adapter = (AlbumsAdapter) recycler().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getAlbum(i).getAlbum().getName())) {
                return adapter.getAlbum(i).getAlbum();
            }
        }
        throw new AssertionError("no album " + name);
    }

    private View itemView(String name) {
        RecyclerView recycler = recycler();
        // The recycler is measured and laid out at 1080×1920 so that view holders exist for the
        // visible positions; an unknown name gives index -1 and fails the null check.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        int position = names().indexOf(name);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("album " + name + " is not on screen", holder);
        return holder.itemView;
    }

    /** Long press (which picks the album for the context menu), then the menu entry. */
    private void contextAction(String name, int itemId) {
        itemView(name).performLongClick();
        idle();
        // RoboMenuItem carries only the id, which is all onContextItemSelected is given here.
        fragment.onContextItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    /**
     * Returns the first added child fragment of the type, or null; the isAdded check skips
     * fragments that are still listed but no longer added.
     */
    private <T extends Fragment> T child(Class<T> type) {
        for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Fails unless the DialogFragment is a child of the fragment and its AlertDialog is showing.
     */
    private AlertDialog dialogOf(Class<? extends DialogFragment> type) {
        DialogFragment dialog = child(type);
        assertNotNull(type.getSimpleName() + " is not shown", dialog);
        AlertDialog shown = (AlertDialog) dialog.requireDialog();
        assertTrue(shown.isShowing());
        return shown;
    }
}
