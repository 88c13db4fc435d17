/*
 * Drives the album screen end to end under Robolectric. setUp imports two PNGs into the vault
 * album through the real save worker and registers a fake media store. It then clears
 * FileProvider's static root cache, launches the main activity and taps the "Trips" row until the
 * grid adapter holds two items. Each test acts through views, toolbar menus, dialogs and popup
 * menus, then checks bitmaps, files, intents or database rows. Adapters, Glide and Room work off
 * the main thread, so waitFor idles the looper and sleeps until a condition holds. grid() and
 * recycler() read the gallery's current view, so gallery must be set before they are used.
 */
package gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evnemex.activities.MainNavActivity;
import com.evnemex.photoguard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import albums.AlbumsFragment;
import albums.GalleryFragment;
import app.gallery.imports.AlbumMediaItemsViewModel;
import app.gallery.video.GalleryPagerDialogFragment;
import app.gallery.video.PhotoPageFragment;
import app.gallery.video.VideoSlideFragment;
import app.secure.FileDecryptor;
import app.ui.adapters.AlbumsAdapter;
import app.ui.adapters.GalleryAdapter;
import com.evnemex.workers.SavePhotoFromGalleryWorker;
import dialogs.MediaItemInfoDialog;
import dialogs.MonetizationDialog;
import dialogs.CreateAlbumDialog;
import dialogs.MoveToAlbumSheet;
import model.MediaItem;
import model.PhotoItem;
import model.VideoItem;
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

/**
 * The album screen (GalleryFragment, opened from the albums list of MainNavActivity) with two PNGs
 * imported into "Trips" by the real save worker: grid, sort, viewer, item info, export, share (one, and
 * two picked by long press and tap), move, delete, slideshow, the ad offer before a large import, each as
 * the user does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryScreenTest {

    /** Stands in for the system media store: each inserted row is a file of one folder. */
    public static class TestMediaStore extends ContentProvider {
        /**
         * Each inserted file's position in this list plus one is the id appended to the returned
         * Uri. The list is static so the provider instance Robolectric creates and the test see
         * the same rows. setUp clears it because statics outlive a single test.
         */
        static final List<File> rows = new ArrayList<>();
        /**
         * Folder that inserted files are placed in; setUp points it at the current test's cache
         * folder before any insert can happen.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }

        /**
         * Only records the path; no file is made here. Opening the returned Uri for writing
         * creates it, because parseMode("w") includes the create flag. The first insert returns id
         * 1 and the second id 2.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to its list slot, so id 1 reads rows.get(0); an id never handed out
            // throws from the list rather than FileNotFoundException.
            File file = rows.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The remaining operations do nothing: update claims one changed row so callers that check
         * the count go on, while getType and query give null and delete reports none.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /**
     * Opaque ARGB values in the same packed form Bitmap.getPixel returns, so pixels read from
     * thumbnails can be compared with ==.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;

    /**
     * Fixture borrowed from the import/export test: its setUp, context, database, album id and
     * worker-thread runner serve every test here.
     */
    private final GalleryImportExportTest vault = new GalleryImportExportTest();
    /**
     * The exact PNG bytes imported in setUp; exports and shares are compared against them byte for
     * byte.
     */
    private final byte[] red = GalleryImportExportTest.png(RED);
    private final byte[] green = GalleryImportExportTest.png(GREEN);
    private MainNavActivity activity;
    private GalleryFragment gallery;

    @Before
    public void setUp() throws Exception {
        vault.setUp();   // vault key, the picker's provider, album "Trips"
        Uri a = GalleryImportExportTest.pick("a.png", red);
        Uri b = GalleryImportExportTest.pick("b.png", green);
        // Both imports finish before any screen exists, so the grid's first load already finds two
        // photos in the album.
        vault.onWorkerThread(() -> {
            for (Uri uri : Arrays.asList(a, b)) {
                new SavePhotoFromGalleryWorker(vault.context, vault.params(uri)).doWork();
            }
            return null;
        });
        // Static rows from an earlier test would make ids and row counts wrong here.
        TestMediaStore.rows.clear();
        TestMediaStore.dir = new File(vault.context.getCacheDir(), "media_store");
        TestMediaStore.dir.mkdirs();
        // Registered under the media store authority, so the export path writes into
        // TestMediaStore instead of a real media store.
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        // FileProvider keeps the roots it read in a static map, and each test has a new data folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();

        // setup() takes the activity through create, start and resume; idle() then lets its first
        // fragment attach.
        activity = Robolectric.buildActivity(MainNavActivity.class).setup().get();
        idle();
        AlbumsFragment albums = (AlbumsFragment) frame();
        RecyclerView list = albums.requireView().findViewById(R.id.mRecyclerView);
        AlbumsAdapter adapter = (AlbumsAdapter) list.getAdapter();
        // Albums load asynchronously and their order is not fixed, so the row is found by name,
        // and found again for the click.
        waitFor(() -> positionOf(adapter, "Trips") >= 0);
        cell(list, positionOf(adapter, "Trips")).performClick();
        idle();
        gallery = (GalleryFragment) frame();
        // The gallery loads its items from the database in the background; only after two appear
        // can tests address cells 0 and 1.
        waitFor(() -> grid().getItemCount() == 2);
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void theGridShowsTheDecryptedThumbnails() {
        // Before any sort the cell order is not fixed, so only the set of colours is checked.
        List<Integer> colors = Arrays.asList(color(thumbnail(0)), color(thumbnail(1)));
        assertTrue(colors.toString(), colors.containsAll(Arrays.asList(RED, GREEN)));
    }

    @Test
    public void sortByNameFlipsTheOrder() {
        sortByName(0);   // ascending
        List<Integer> ascending = Arrays.asList(color(thumbnail(0)), color(thumbnail(1)));
        sortByName(1);   // descending
        List<Integer> descending = Arrays.asList(color(thumbnail(0)), color(thumbnail(1)));
        // With two items, flipping the order must swap them: ascending [RED, GREEN] and descending
        // [GREEN, RED], reversed, are equal.
        Collections.reverse(descending);
        assertEquals(ascending, descending);
    }

    @Test
    public void theViewerShowsThePhotoAndPlaysTheVideo() throws Exception {
        // Not a real MP4; the bytes only have to survive encryption and decryption unchanged.
        byte[] mp4 = "ftypmp42 a video made for the run".getBytes();
        vault.onWorkerThread(() -> {
            new FileDecryptor("clip.mp4").encrypt(new java.io.ByteArrayInputStream(mp4), null, false);
            // Inserting the row directly lets Room's invalidation refresh the grid, which then
            // grows to three items.
            vault.db.getVideoDao().insertVideo(new VideoItem(0, new Date(), vault.albumId, "clip.mp4", "video/mp4",
                    new Date(), null, null, null, null, 1000));
            return null;
        });
        waitFor(() -> grid().getItemCount() == 3);

        int photoAt = grid().getItemViewType(0) == 0 ? 0 : 1;   // the grid's view type 0 is a photo
        // The video is expected at one end of the list. If it is first, photoAt is 1 and videoAt
        // is 0; otherwise photoAt is 0 and videoAt is 2.
        int videoAt = grid().getItemViewType(0) == 1 ? 0 : 2;
        GalleryPagerDialogFragment viewer = openViewer(photoAt);
        // A photo page's root view is the ImageView itself.
        ImageView photo = (ImageView) page(viewer, PhotoPageFragment.class).requireView();
        assertTrue(color(photo) == RED || color(photo) == GREEN);

        ViewPager pager = viewer.requireView().findViewById(R.id.mViewPager);
        // false switches pages immediately instead of animating.
        pager.setCurrentItem(videoAt, false);
        File played = new File(activity.getFilesDir(), "tmp_vid.mp4");
        // The decrypted copy is complete once its length equals the plaintext's, and only then is
        // comparing its bytes meaningful.
        waitFor(() -> page(viewer, VideoSlideFragment.class) != null && played.length() == mp4.length);
        assertArrayEquals(mp4, Files.readAllBytes(played.toPath()));

        // The player is on screen (so a device gives it a surface and prepares it); Play plays.
        View slide = page(viewer, VideoSlideFragment.class).requireView();
        VideoView player = slide.findViewById(R.id.video_player);
        // The shadow records the Uri once the slide hands the file to the player; before that
        // there is nothing to prepare.
        waitFor(() -> shadowOf(player).getVideoURIString() != null);
        assertTrue("the player is not on screen", player.isShown());
        // The shadow never prepares by itself, so the prepared callback is fired by hand before
        // Play is pressed.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        idle();
        slide.findViewById(R.id.play_vid_btn).performClick();
        assertTrue(player.isPlaying());

        pager.setCurrentItem(photoAt, false);   // leaving the video removes its decrypted copy
        idle();
        assertFalse("the decrypted video stayed on disk", played.exists());
    }

    @Test
    public void deletingAMiddlePageInTheViewerRecountsItsTitle() throws Exception {
        // A third, blue photo makes a middle page exist.
        Uri c = GalleryImportExportTest.pick("c.png", GalleryImportExportTest.png(0xFF0000FF));
        vault.onWorkerThread(() -> new SavePhotoFromGalleryWorker(vault.context, vault.params(c)).doWork());
        waitFor(() -> grid().getItemCount() == 3);
        // Opening at position 1 of 3 gives the title "2 / 3", one-based position over count.
        GalleryPagerDialogFragment viewer = openViewer(1);
        Toolbar title = viewer.requireView().findViewById(R.id.mToolbar);
        assertEquals("2 / 3", title.getTitle().toString());
        viewer.requireView().findViewById(R.id.deleteImgView).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the viewer stays at index 1, which is now the last of two items, so
        // the title becomes "2 / 2".
        waitFor(() -> grid().getItemCount() == 2);
        assertEquals("2 / 2", title.getTitle().toString());
    }

    @Test
    public void exportOnePhotoGivesBackTheSameBytes() throws Exception {
        // Long press selects cell 0, which shows the edit toolbar the export entry lives on.
        select(0);
        editMenu(R.id.export);
        AlertDialog where = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        where.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // public folder, the only choice
        waitFor(() -> grid().getItemCount() == 1);   // exported items leave the vault
        // One insert into the fake media store means one file was written.
        assertEquals(1, TestMediaStore.rows.size());
        byte[] out = Files.readAllBytes(TestMediaStore.rows.get(0).toPath());
        // Which photo sits in cell 0 is not fixed, so either source's bytes are accepted.
        assertTrue(Arrays.equals(out, red) || Arrays.equals(out, green));
    }

    @Test
    public void shareOneSendsADecryptedCopy() throws Exception {
        select(0);
        editMenu(R.id.share);
        // The share starts asynchronously; poll until an activity start is recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream Uri is read back through the content resolver, which resolves FileProvider
        // roots; hence the cache clearing in setUp.
        byte[] shared = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Arrays.equals(shared, red) || Arrays.equals(shared, green));
    }

    @Test
    public void longPressThenTapSelectsTwo_andSharesThemAsImages() throws Exception {
        select(0);
        cell(recycler(), 1).performClick();   // in selection mode a tap adds the item
        idle();
        assertEquals(2, grid().getSelectedCount());
        editMenu(R.id.share);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        // Stream order is not fixed; the check below needs one red and one green whichever comes
        // first.
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        byte[] first = read(streams.get(0));
        assertTrue(Arrays.equals(first, red) ? Arrays.equals(read(streams.get(1)), green)
                : Arrays.equals(first, green) && Arrays.equals(read(streams.get(1)), red));
    }

    /** More than 50 items not yet in the cloud: an unpaid user is offered the ad before the import goes on. */
    @Test
    public void anUnpaidImportAboveFiftyItemsOffersTheAdFirst() throws Exception {
        vault.onWorkerThread(() -> {   // 49 more items (in "My album") beside the two of "Trips"
            // The recursive query yields i from 1 to 49 and inserts rows old1 to old49 with no
            // files behind them. With the two "Trips" photos that makes 51 items, one above the
            // threshold.
            vault.db.getOpenHelper().getWritableDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL "
                    + "SELECT i + 1 FROM n WHERE i < 49) INSERT INTO Photos (CreationDate, AlbumId, FileName) "
                    + "SELECT 0, (SELECT ID FROM Albums WHERE Album = ?), 'old' || i FROM n", new Object[] {"My album"});
            return null;
        });
        // The picked photo is only offered to the picker here; nothing imports it yet.
        Uri picked = GalleryImportExportTest.pick("c.png", GalleryImportExportTest.png(0xFF0000FF));
        ((Toolbar) gallery.requireView().findViewById(R.id.mNormalToolbar)).getMenu()
                .performIdentifierAction(R.id.gallery_menu_item, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the picker's result as if the user chose that image.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> child(gallery, MonetizationDialog.class) != null);
        idle();
        assertEquals(2, grid().getItemCount());   // the import waits for the answer
        // Taking the ad lets the import continue even though no ad loads.
        child(gallery, MonetizationDialog.class).requireDialog().findViewById(R.id.watchAdBtn).performClick();
        waitFor(() -> grid().getItemCount() == 3);   // no ad loaded: the import goes on
    }

    @Test
    public void moveOneToMyAlbum() {
        select(0);
        editMenu(R.id.move);
        // Edit toolbar's move opens this sheet as a child of the gallery.
        MoveToAlbumSheet sheet = child(gallery, MoveToAlbumSheet.class);
        RecyclerView albums = sheet.requireView().findViewById(R.id.mRecyclerView);
        // The sheet loads its albums asynchronously.
        waitFor(() -> albums.getAdapter().getItemCount() > 0);
        View myAlbum = null;
        // Every row is checked because the album order is not fixed; if two rows match, the last
        // one wins.
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            View row = cell(albums, i);
            if ("My album".contentEquals(((TextView) row.findViewById(R.id.album_name_txt)).getText())) {
                myAlbum = row;
            }
        }
        assertNotNull("My album is not offered", myAlbum);
        myAlbum.performClick();
        waitFor(() -> grid().getItemCount() == 1);
        // Checked in the database, not the screen: the moved photo now belongs to "My album".
        assertEquals(1, photos(albumId("My album")).size());
    }

    /** A new album with no name is untitled; the move ends the selection. */
    @Test
    public void moveOneIntoANewUntitledAlbumEndsTheSelection() {
        select(0);
        editMenu(R.id.move);
        MoveToAlbumSheet sheet = child(gallery, MoveToAlbumSheet.class);
        sheet.requireView().findViewById(R.id.mNewAlbumLayout).performClick();
        idle();
        AlertDialog name = (AlertDialog) child(sheet, CreateAlbumDialog.class).requireDialog();
        ((EditText) name.findViewById(R.id.album_name_edit_text)).setText("");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid().getItemCount() == 1);
        assertFalse("the selection ends", grid().isSelectionMode());
        assertEquals(0, grid().getSelectedCount());
        assertEquals(View.GONE, gallery.requireView().findViewById(R.id.mEditToolbar).getVisibility());
        assertEquals(1, photos(albumId("Untitled album")).size());
    }

    @Test
    public void deleteOneRemovesItsRowAndFile() {
        // Captured before the delete so the removed photo's file name is still known afterwards.
        List<PhotoItem> before = photos(vault.albumId);
        select(0);
        editMenu(R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid().getItemCount() == 1);
        List<PhotoItem> after = photos(vault.albumId);
        assertEquals(1, after.size());
        // Each photo other than the survivor must have lost its encrypted file along with its row.
        for (PhotoItem gone : before) {
            if (gone.getId() != after.get(0).getId()) {
                assertFalse(GalleryImportExportTest.vaultFile("pics", gone.getFileName()).exists());
            }
        }
    }

    @Test
    public void theSlideshowAdvancesAtTheChosenInterval() {
        GalleryPagerDialogFragment viewer = openViewer(0);
        ((Toolbar) viewer.requireView().findViewById(R.id.mToolbar)).getMenu().performIdentifierAction(R.id.slideshow, 0);
        idle();
        // interval: custom, 5 seconds
        child(viewer, dialogs.SlideshowSettingsDialog.class).requireView()
                .findViewById(R.id.slideshowIntervalLayout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Popup items cannot be tapped through the shadow, so the click listener is invoked with
        // the custom item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.custom_interval));
        idle();
        AlertDialog interval = (AlertDialog) child(viewer, dialogs.SlideshowIntervalDialogFragment.class).requireDialog();
        ((EditText) interval.findViewById(R.id.slideshowIntervalSecondsEditText)).setText("5");
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog settings = (AlertDialog) child(viewer, dialogs.SlideshowSettingsDialog.class).requireDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Play, in order

        ViewPager pager = viewer.requireView().findViewById(R.id.mViewPager);
        // At 4900 ms the 5000 ms interval has not passed, so page 0 still shows. 200 ms more
        // reaches 5100 ms, past the first switch, so page 1 shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void itemInfoShowsPathSizeAndDates() throws Exception {
        Date added = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7).getTime();
        Date taken = new GregorianCalendar(2023, Calendar.DECEMBER, 24, 9, 30).getTime();
        vault.onWorkerThread(() -> {
            // 3 << 19 is 1,572,864 zero bytes, 1.5 times 1,048,576, which the info dialog is
            // expected to show as "1.50 MB".
            new FileDecryptor("clip.mp4").encrypt(new java.io.ByteArrayInputStream(new byte[3 << 19]), null, false);
            vault.db.getVideoDao().insertVideo(new VideoItem(0, added, vault.albumId, "clip.mp4", "video/mp4",
                    taken, "DCIM/Camera/clip.mp4", null, null, null, 1000));
            return null;
        });
        waitFor(() -> grid().getItemCount() == 3);
        // As in the viewer test, the video is either first (0) or last (2).
        GalleryPagerDialogFragment viewer = openViewer(grid().getItemViewType(0) == 1 ? 0 : 2);
        View video = info(viewer);
        assertEquals(GalleryImportExportTest.vaultFile("vids", "clip.mp4").getPath(), text(video, R.id.path_txt));
        assertEquals("DCIM/Camera/clip.mp4", text(video, R.id.original_path_txt));
        assertEquals("1.50 MB", text(video, R.id.size_txt));
        // Times are expected in 24-hour form with zero-padded day and hour.
        assertEquals("March 05, 2024 14:07", text(video, R.id.date_added_txt));
        assertEquals("December 24, 2023 09:30", text(video, R.id.date_created_txt));
        child(viewer, MediaItemInfoDialog.class).dismiss();

        ((ViewPager) viewer.requireView().findViewById(R.id.mViewPager)).setCurrentItem(1, false);   // a photo
        idle();
        View photo = info(viewer);
        // The photo's vault file name is generated, so only the folder prefix is checked.
        assertTrue(text(photo, R.id.path_txt).startsWith(GalleryImportExportTest.vaultFile("pics", "").getPath()));
        // Resolution appears later than the other fields, so it is polled; the helper-made PNGs
        // are expected to read as 8 by 8.
        waitFor(() -> "8 x 8".equals(text(photo, R.id.resolution_txt)));
    }

    /** Labels of another language for the slideshow orders, while on. */
    @Implements(Resources.class)
    public static class OtherLanguage extends ShadowResources {
        /**
         * Static and read on each getText, so a test can switch it mid-flow; it must be turned off
         * again or later lookups keep the replaced labels.
         */
        static boolean on;
        @RealObject private Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            if (on && id == R.string.random) return "Aléatoire";
            if (on && id == R.string.sequence) return "Séquence";
            // The Direct reflector call runs the framework's own getText, bypassing this shadow;
            // calling real.getText would come back here.
            return Reflector.reflector(ResourcesReflector.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @org.robolectric.util.reflector.Direct CharSequence getText(int id);
        }
    }

    /** Shuffled, picked in another language and played after a switch back, from the last page. */
    @Test
    @Config(shadows = OtherLanguage.class)
    public void aShuffledSlideshowShowsEveryPage() {
        OtherLanguage.on = true;
        GalleryPagerDialogFragment viewer = openViewer(1);   // in order it would end at once here
        ((Toolbar) viewer.requireView().findViewById(R.id.mToolbar)).getMenu().performIdentifierAction(R.id.slideshow, 0);
        idle();
        dialogs.SlideshowSettingsDialog settings = child(viewer, dialogs.SlideshowSettingsDialog.class);
        settings.requireView().findViewById(R.id.slideshowOrderLayout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The order is picked while the labels are in the other language, then the dialog is
        // confirmed after the switch back.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.random_order));
        OtherLanguage.on = false;
        ((AlertDialog) settings.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ViewPager pager = viewer.requireView().findViewById(R.id.mViewPager);
        HashSet<Integer> shown = new HashSet<>();
        for (int tick = 0; tick < 2; tick++) {   // the default interval, 3 s
            // Starting from page 1 of 2, the first reading at 3100 ms lies past one 3000 ms
            // switch, and the second at 6100 ms past two. Both pages must appear among the two
            // readings.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick == 0 ? 3100 : 3000));
            shown.add(pager.getCurrentItem());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), shown);
    }

    // ---------------------------------------------------------------- helpers

    private byte[] read(Uri uri) throws Exception {
        // Goes through the content resolver so both FileProvider Uris and fake media store Uris
        // can be read.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The viewer's info entry: the shown dialog's view. */
    private static View info(GalleryPagerDialogFragment viewer) {
        ((Toolbar) viewer.requireView().findViewById(R.id.mToolbar)).getMenu().performIdentifierAction(R.id.info, 0);
        idle();
        // The dialog's decor view holds every field the info dialog fills.
        return child(viewer, MediaItemInfoDialog.class).requireDialog().getWindow().getDecorView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by two seconds and runs every task due by then, delayed
        // posts included; slideshow timers move with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** AsyncTasks, Glide and Room's invalidation run on background threads: idle until done. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds: 400 × 2 s of looper time and at least 400 × 25 ms of real time
        // before giving up.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // idle() runs only main-thread tasks; the sleep gives background threads real time
                // to post their results.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Turns the interrupt into a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    private Fragment frame() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static int positionOf(AlbumsAdapter adapter, String name) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Returns the first match; -1 means the albums have not loaded yet, which setUp's
            // waitFor retries.
            if (name.equals(adapter.getAlbum(i).getAlbum().getName())) return i;
        }
        return -1;
    }

    private static View cell(RecyclerView list, int position) {
        // Robolectric does not lay out a RecyclerView by itself; measuring and laying it out at
        // 1080 × 1920 binds the visible holders. A position beyond that area has no holder and
        // fails the assertion.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("nothing on screen at " + position, holder);
        return holder.itemView;
    }

    private RecyclerView recycler() {
        return gallery.requireView().findViewById(R.id.mRecyclerView);
    }

    private GalleryAdapter grid() {
        return (GalleryAdapter) recycler().getAdapter();
    }

    private ImageView thumbnail(int position) {
        return cell(recycler(), position).findViewById(R.id.image);
    }

    /** The colour in the middle of what the image view shows, once Glide has put a bitmap there. */
    private static int color(ImageView view) {
        // Glide sets the bitmap asynchronously, so the drawable is polled until it is a
        // BitmapDrawable.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The centre pixel stays clear of any edge the decoded image may have.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Long press starts the selection with that item. */
    private void select(int position) {
        cell(recycler(), position).performLongClick();
        idle();
        // Each selection test starts from exactly one selected item.
        assertEquals(1, grid().getSelectedCount());
    }

    private void editMenu(int itemId) {
        ((Toolbar) gallery.requireView().findViewById(R.id.mEditToolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Toolbar sort entry, the Name segment and the order segment, then Apply. */
    private void sortByName(int order) {
        ((Toolbar) gallery.requireView().findViewById(R.id.mNormalToolbar)).getMenu()
                .performIdentifierAction(R.id.sort_menu_item, 0);
        idle();
        View sheet = child(gallery, dialogs.BottomSheetSortItemsDialogFragment.class).requireView();
        ((SegmentedControl<?>) sheet.findViewById(R.id.fieldSortSegmentedControl)).getChildAt(0).performClick();
        ((SegmentedControl<?>) sheet.findViewById(R.id.orderSortSegmentControl)).getChildAt(order).performClick();
        // The list is captured before Apply so the wait below can tell when a newly sorted list
        // has been posted.
        LiveData<List<MediaItem>> shown = new ViewModelProvider(gallery).get(AlbumMediaItemsViewModel.class).getAlbumMediaItems();
        List<MediaItem> before = shown.getValue();
        sheet.findViewById(R.id.applySortButton).performClick();
        // Compares references, so any new list counts, even one whose order did not change.
        waitFor(() -> shown.getValue() != before);   // the list sorted the new way
    }

    /** A tap on a grid cell opens the full-screen viewer there. */
    private GalleryPagerDialogFragment openViewer(int position) {
        cell(recycler(), position).performClick();
        idle();
        GalleryPagerDialogFragment viewer = child(gallery, GalleryPagerDialogFragment.class);
        assertNotNull("the viewer did not open", viewer);
        return viewer;
    }

    /** The page of that type the viewer shows now. */
    private static <T extends Fragment> T page(GalleryPagerDialogFragment viewer, Class<T> type) {
        ViewPager pager = viewer.requireView().findViewById(R.id.mViewPager);
        // A ViewPager keeps neighbouring pages alive. Only a fragment whose visible hint is set
        // and whose view sits directly in the pager is the current page; null when none qualifies.
        for (Fragment f : viewer.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getUserVisibleHint() && f.getView() != null
                    && f.getView().getParent() == pager) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        FragmentManager fm = parent.getChildFragmentManager();
        for (Fragment f : fm.getFragments()) {
            // First added child of that type, or null, which callers poll through waitFor.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    private int albumId(String name) {
        // Database reads run through the fixture's worker thread; -1 when no album has that name.
        return vault.onWorkerThread(() -> {
            try (Cursor c = vault.db.query("SELECT ID FROM Albums WHERE Album = ?", new Object[] {name})) {
                return c.moveToFirst() ? c.getInt(0) : -1;
            }
        });
    }

    private List<PhotoItem> photos(int albumId) {
        // Copied into a new ArrayList so the caller gets its own list.
        return new ArrayList<>(vault.onWorkerThread(() -> vault.db.getPhotoDao().getPhotosByAlbum(albumId)));
    }
}
