/*
 * Runs the share-in path across three activities in one test. A send-multiple intent carrying two
 * PNG Uris starts the receiver, which must start the auth activity; entering the PIN must start
 * the album-picker activity. Creating the album "Shared" there starts the import. The test polls
 * the database and the picker's child fragments until both photos are stored and the result dialog
 * is shown. Each activity is built from the intent the previous one started, checked by class name
 * in next().
 */
package gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.evnemex.AuthActivity;
import com.evnemex.EvneMexApp;
import com.evnemex.activities.AddMediaToAlbumActivity;
import com.evnemex.activities.ShareMediaReceiverActivity;
import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import dialogs.CreateAlbumDialog;
import dialogs.ImportResultDialog;
import model.PhotoItem;
import start.StartFlowTest;

/**
 * Share into the app: another app shares two PNGs -> ShareMediaReceiverActivity -> AuthActivity ->
 * AddMediaToAlbumActivity, where a new album is made -> import -> ImportResultDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    private static void idle() {
        // Runs every main-looper task due within two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Idles first so a start the activity posted has happened before the intent is read.
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * First added fragment of that type, or null.
     */
    private static Fragment shown(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void twoSharedPngsLandEncryptedInANewAlbum() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The PIN vault must exist before AuthActivity, so entering "1234" unlocks it.
        StartFlowTest.createPinVault("1234");
        // The shared images live in this folder and are served under the "gallery.test" authority.
        GalleryImportExportTest.TestMediaProvider.dir = new File(context.getCacheDir(), "shared");
        GalleryImportExportTest.TestMediaProvider.dir.mkdirs();
        Robolectric.setupContentProvider(GalleryImportExportTest.TestMediaProvider.class, "gallery.test");
        byte[] red = GalleryImportExportTest.png(0xFFFF0000);
        byte[] green = GalleryImportExportTest.png(0xFF00FF00);
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                GalleryImportExportTest.pick("a.png", red), GalleryImportExportTest.pick("b.png", green)));
        // A WorkManager of this app start (its database in memory), as in GalleryImportExportTest.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context,
                EvneMexApp.Companion.requireInstance().getWorkManagerConfiguration(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), true));

        // Shaped like another app's multi-image share: type image/png and a list of stream Uris.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Activity receiver = Robolectric.buildActivity(ShareMediaReceiverActivity.class, share).setup().get();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next(receiver, AuthActivity.class)).setup().get();
        StartFlowTest.enterPin(auth, "1234");
        AddMediaToAlbumActivity add = Robolectric.buildActivity(AddMediaToAlbumActivity.class,
                next(auth, AddMediaToAlbumActivity.class)).setup().get();
        idle();
        Fragment picker = add.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // The new-album row opens the name dialog as a child of the picker fragment.
        picker.requireView().findViewById(R.id.mNewAlbumLayout).performClick();
        idle();
        AlertDialog create = (AlertDialog) ((DialogFragment) shown(picker.getChildFragmentManager(),
                CreateAlbumDialog.class)).requireDialog();
        ((EditText) create.findViewById(R.id.album_name_edit_text)).setText("Shared");
        // Confirming the album starts the import of both shared images.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDatabase db = AppDatabase.Companion.getDatabase(context);
        List<PhotoItem> photos = new ArrayList<>();
        // Up to 300 rounds; stops once two photos are stored and the result dialog is shown,
        // whichever comes last.
        for (int i = 0; i < 300 && (photos.size() < 2 || shown(picker.getChildFragmentManager(), ImportResultDialog.class) == null); i++) {
            idle();
            Thread.sleep(25);
            // Room refuses main-thread queries by default, so each poll runs on its own executor
            // and waits for the result.
            photos = Executors.newSingleThreadExecutor().submit(() -> {
                for (int id : db.getAlbumDao().getIdsToUpload()) {   // the albums not in the cloud
                    if ("Shared".equals(db.getAlbumDao().findById(id).getName())) {
                        return db.getPhotoDao().getPhotosByAlbum(id);
                    }
                }
                // Empty until the "Shared" album exists, which keeps the loop polling.
                return new ArrayList<PhotoItem>();
            }).get();
        }
        assertNotNull("the import result is shown", shown(picker.getChildFragmentManager(), ImportResultDialog.class));
        assertEquals(2, photos.size());
        for (PhotoItem photo : photos) {
            // Each row's file must exist in the vault folder, or readAllBytes throws.
            byte[] stored = Files.readAllBytes(GalleryImportExportTest.vaultFile("pics", photo.getFileName()).toPath());
            // Stored bytes equal to either source would mean the image was saved without
            // encryption.
            assertFalse(Arrays.equals(stored, red));
            assertFalse(Arrays.equals(stored, green));
        }
    }
}
