/*
 * Drives the in-app camera activity under Robolectric. It calls the CameraListener objects
 * registered on the activity's CameraView directly, with picture and video results built by
 * reflection, then checks the vault through Room and the app's file readers. Each test first
 * unlocks the vault with a fresh random key and inserts one album, whose id openCamera passes to
 * the activity in the "albumId" extra. Saving finishes off the main thread, so waitFor and settle
 * alternate idling the main looper with short sleeps, each giving up after fifteen seconds. The
 * flash and zoom test swaps in a Camera shadow and registers two cameras before the screen opens.
 */
package camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnemex.EvneMexApp;
import com.evnemex.activities.MyCameraActivity;
import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.R;
import com.facebook.crypto.CryptoConfig;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.secure.FileDecryptor;
import app.secure.ImageExporter;
import app.secure.VideoImageSource;
import crypto.VaultKey;
import gallery.GalleryImportExportTest;
import model.PhotoItem;
import model.VideoItem;

/**
 * The in-app camera, opened from an album: what the camera hands over goes into the vault as an
 * encrypted file with a row in that album. The camera is a device, so a plain stand-in delivers the
 * picture / video through CameraView's own listener; everything from onPictureTaken / onVideoTaken on
 * is the app's code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCameraActivityTest {

    /**
     * Row id of the album made in unlockedVault, narrowed to int for the intent extra and the
     * album queries; openCamera and every query read it.
     */
    private int ALBUM_ID;
    private EvneMexApp app;

    @Before
    public void unlockedVault() {
        // The vault key is set on this application object, so the activity finds the vault already
        // unlocked.
        app = EvneMexApp.Companion.requireInstance();
        // CAMERA and RECORD_AUDIO are granted through the shadow, as on a device where the user
        // has already allowed both.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A new random 32 bytes each run, the length CryptoConfig.KEY_256 takes, so no test
        // depends on a fixed key.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        app.setEncryptionKey(new VaultKey(raw, CryptoConfig.KEY_256));
        // the album the camera is opened from
        model.Album album = new model.Album(0, java.util.UUID.randomUUID().toString(), false, 0, "Camera", null, null, null,
                new java.util.Date(), null, null, model.MediaSortField.DateAdded, model.SortOrder.Descending);
        try {
            // Room refuses queries on the main thread, which is the test thread, so the insert
            // runs on a one-off executor and get() blocks for it; the boxed Long id is unboxed,
            // then narrowed to int.
            ALBUM_ID = (int) (long) Executors.newSingleThreadExecutor().submit(
                    () -> AppDatabase.Companion.getDatabase(app).getAlbumDao().insertAlbum(album)).get();
        } catch (Exception e) {
            // Any failure in the insert, including an ExecutionException from get(), fails setup
            // instead of leaving ALBUM_ID at 0.
            throw new AssertionError(e);
        }
    }

    @Test
    public void photoGoesIntoTheAlbumEncrypted() throws Exception {
        MyCameraActivity activity = openCamera();
        // A real 64x48 JPEG rather than random bytes, kept to compare with what is decrypted
        // later.
        byte[] jpeg = jpeg(64, 48);

        // Every registered listener gets the result, so the activity's own listener is reached
        // wherever it sits in the list.
        for (CameraListener listener : listeners(activity)) {
            listener.onPictureTaken(pictureResult(jpeg));
        }

        // The save runs off the main thread; waitFor polls until the album has a photo, or returns
        // an empty list after fifteen seconds so the size check fails.
        List<PhotoItem> photos = waitFor(() -> AppDatabase.Companion.getDatabase(app).getPhotoDao().getPhotosByAlbum(ALBUM_ID));
        assertEquals(1, photos.size());
        PhotoItem photo = photos.get(0);
        assertEquals(ALBUM_ID, photo.getAlbumId());
        assertEquals("image/jpeg", photo.getMimeType());

        // Built from the stored file name alone; exists and getFilePath refer to the encrypted
        // file in the vault.
        ImageExporter file = new ImageExporter(photo.getFileName());
        assertTrue(file.exists());
        byte[] stored = Files.readAllBytes(new File(file.getFilePath()).toPath());
        // The raw file must differ from the JPEG, while openStream must decrypt it back to the
        // same bytes with the key from unlockedVault.
        assertFalse("stored in the clear", Arrays.equals(jpeg, stored));
        assertArrayEquals(jpeg, readAll(file.openStream()));
    }

    @Test
    public void videoGoesIntoTheAlbumEncryptedWithAThumbnail() throws Exception {
        MyCameraActivity activity = openCamera();
        // Random bytes go to tmp_vid.mp4 in the cache dir, the name the activity reads after
        // recording; random content keeps the byte comparison from passing by chance.
        byte[] mp4 = recording(activity);
        File recorded = new File(activity.getCacheDir(), "tmp_vid.mp4");
        // what a recording would show the app's MediaMetadataRetriever: a frame and a duration
        decodable(Uri.fromFile(recorded));

        for (CameraListener listener : listeners(activity)) {
            listener.onVideoTaken(videoResult(recorded));
        }

        List<VideoItem> videos = waitFor(() -> AppDatabase.Companion.getDatabase(app).getVideoDao().getVideosByAlbum(ALBUM_ID));
        assertEquals(1, videos.size());
        VideoItem video = videos.get(0);
        assertEquals("video/mp4", video.getMimeType());
        // 1500 comes from the duration metadata that decodable registered for this file's uri.
        assertEquals(1500L, video.getDuration());

        FileDecryptor file = new FileDecryptor(video.getFileName());
        byte[] stored = Files.readAllBytes(new File(file.getFilePath()).toPath());
        assertFalse("stored in the clear", Arrays.equals(mp4, stored));
        assertArrayEquals(mp4, readAll(file.openStream()));
        // The thumbnail is made from the blue frame that decodable registered.
        assertTrue("thumbnail", new VideoImageSource(video.getFileName()).exists());
        // Zero open handles means the app closed every stream on the recording after encrypting
        // it.
        assertEquals("the recording is still held open", 0, GalleryImportExportTest.openDescriptors(recorded));
    }

    /** After a failed video save the camera's Back stopped working. */
    @Test
    public void backStillLeavesAfterAFailedVideoSave() throws Exception {
        MyCameraActivity activity = openCamera();
        // The same recording, but decodable is not called, so the metadata retriever has no frame
        // for it.
        recording(activity);
        File recorded = new File(activity.getCacheDir(), "tmp_vid.mp4");

        // no frame can be read from this recording, so the save fails
        for (CameraListener listener : listeners(activity)) {
            listener.onVideoTaken(videoResult(recorded));
        }
        // Polls for up to fifteen seconds for a TextView with the failed_saving_video text
        // anywhere under the content view.
        long end = System.currentTimeMillis() + 15000;
        while (!shows(activity.findViewById(android.R.id.content), activity.getString(R.string.failed_saving_video))) {
            assertTrue("no failure message", System.currentTimeMillis() < end);
            settle();
        }

        // Back must still finish the activity after the failed save.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Switch camera, flash and zoom through the screen's own buttons and seek bar, on a two-camera device. */
    @Test
    @Config(shadows = MyCameraActivityTest.FlashZoomCamera.class)
    public void switchFlashAndZoom() throws Exception {
        // Runs before openCamera so that both cameras exist when the activity starts the camera.
        twoCameras();
        MyCameraActivity activity = openCamera();
        CameraView camera = activity.findViewById(R.id.cameraView);
        View switchButton = activity.findViewById(R.id.switchCameraButton);
        long end = System.currentTimeMillis() + 15000;
        // The switch button becoming visible is taken as the camera having opened; the loop gives
        // up after fifteen seconds.
        while (switchButton.getVisibility() != View.VISIBLE) {
            assertTrue("the camera opens", System.currentTimeMillis() < end);
            settle();
        }
        assertEquals(Facing.BACK, camera.getFacing());
        switchButton.performClick();
        assertEquals(Facing.FRONT, camera.getFacing());
        // A second activity opened afterwards starts on the front camera, so the choice outlives
        // the first screen.
        assertEquals("remembered", Facing.FRONT, openCamera().<CameraView>findViewById(R.id.cameraView).getFacing());

        View flashButton = activity.findViewById(R.id.flashButton);
        assertEquals(Flash.OFF, camera.getFlash());
        // Each click moves the flash one mode on: one click turns OFF into AUTO, and two more
        // reach TORCH, which FlashZoomCamera lists among the supported modes.
        flashButton.performClick();
        assertEquals(Flash.AUTO, camera.getFlash());
        flashButton.performClick();
        flashButton.performClick();
        assertEquals(Flash.TORCH, camera.getFlash());

        SeekBar zoom = activity.findViewById(R.id.zoomSeekBar);
        // One DPAD_RIGHT step raises the seek bar by its key increment; the camera zoom must equal
        // progress divided by 100, so a progress of 5 gives a zoom of 0.05, and it must be above
        // zero.
        zoom.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(zoom.getProgress() / 100f, camera.getZoom(), 0.001f);
        assertTrue(camera.getZoom() > 0);
    }

    // ---- helpers ----

    /** A device with a back and a front camera. */
    private static void twoCameras() {
        // Camera ids equal the facing constants, 0 for back and 1 for front; each camera also gets
        // a low-quality 640x480 CamcorderProfile, so profile lookups for either camera find one.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
            ShadowCamcorderProfile.addProfile(facing, CamcorderProfile.QUALITY_LOW,
                    ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_LOW, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
        }
    }

    /** The host's camera with a flash (torch too) and zoom, as most phones' back cameras have. */
    @Implements(Camera.class)
    public static class FlashZoomCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Adds the flash mode list and the zoom keys to the shadow's default parameters;
            // without them the camera would report no flash modes and no zoom.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("flash-mode-values", "off,auto,on,torch");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            return parameters;
        }
    }

    /** A recording as CameraView leaves it in the file the activity gave takeVideo. */
    private static byte[] recording(MyCameraActivity activity) throws Exception {
        // Overwrites any earlier file of the same name and returns the bytes for later comparison.
        byte[] mp4 = new byte[20000];
        new SecureRandom().nextBytes(mp4);
        Files.write(new File(activity.getCacheDir(), "tmp_vid.mp4").toPath(), mp4);
        return mp4;
    }

    /**
     * Robolectric's MediaMetadataRetriever keys frames and metadata by the data source the app sets:
     * setDataSource(Context, Uri) gives the uri's text. Its no-arg getFrameAtTime() (the app's
     * frameAtTime) looks up the frame at time 1, not -1.
     */
    private static void decodable(Uri uri) {
        // The shadow looks frames and metadata up by this key, so it must be built from the same
        // uri that the app passes to setDataSource.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The 32x24 blue bitmap registered at time 1 is the frame the app's thumbnail is made
        // from.
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
    }

    private static VideoResult videoResult(File file) throws Exception {
        // The result classes cannot be constructed from here: a Stub is made through its declared
        // no-arg constructor, given only the file, and passed to the declared VideoResult
        // constructor; every other field keeps its default.
        Constructor<VideoResult.Stub> stubConstructor = VideoResult.Stub.class.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        VideoResult.Stub stub = stubConstructor.newInstance();
        stub.file = file;
        Constructor<VideoResult> constructor = VideoResult.class.getDeclaredConstructor(VideoResult.Stub.class);
        constructor.setAccessible(true);
        return constructor.newInstance(stub);
    }

    /**
     * Depth-first search for a TextView whose characters equal text, at any depth; visibility is
     * not checked.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Each call builds a new activity and runs it through create, start and resume with the album
     * id extra; activities from earlier calls are not finished.
     */
    private MyCameraActivity openCamera() {
        Intent intent = new Intent(app, MyCameraActivity.class).putExtra("albumId", ALBUM_ID);
        return Robolectric.buildActivity(MyCameraActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static List<CameraListener> listeners(MyCameraActivity activity) throws Exception {
        CameraView cameraView = activity.findViewById(R.id.cameraView);
        // mListeners is private to CameraView, so it is read by reflection; the live list is
        // returned, and the assertion fails the test if the activity registered nothing.
        Field field = CameraView.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        List<CameraListener> listeners = (List<CameraListener>) field.get(cameraView);
        assertFalse("the camera screen listens to its CameraView", listeners.isEmpty());
        return listeners;
    }

    private static PictureResult pictureResult(byte[] jpeg) throws Exception {
        // Built the same way as videoResult, with the JPEG bytes as the only field set.
        Constructor<PictureResult.Stub> stubConstructor = PictureResult.Stub.class.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        PictureResult.Stub stub = stubConstructor.newInstance();
        stub.data = jpeg;
        Constructor<PictureResult> constructor = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        constructor.setAccessible(true);
        return constructor.newInstance(stub);
    }

    /**
     * A solid red bitmap compressed at quality 90; the NATIVE graphics mode on the class makes
     * compress produce real JPEG bytes.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Reads to the end in 8 KiB chunks; try-with-resources closes the stream even when a read
        // throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void settle() throws InterruptedException {
        // Five rounds of idling the main looper with 20 ms pauses in between, about 100 ms in all,
        // so work posted from background threads between rounds also runs.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the query (off the main thread, as Room wants) gives a non-empty list. */
    private static <T> List<T> waitFor(Callable<List<T>> query) throws Exception {
        // A fresh single-thread executor per call, shut down in finally even when the query
        // throws.
        ExecutorService io = Executors.newSingleThreadExecutor();
        try {
            long end = System.currentTimeMillis() + 15000;
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                List<T> result = io.submit(query).get();
                // Returns on the first non-empty result, or the empty result once the deadline has
                // passed, leaving the caller's size assertion to fail.
                if (!result.isEmpty() || System.currentTimeMillis() > end) {
                    assertNotNull(result);
                    return result;
                }
                Thread.sleep(50);
            }
        } finally {
            io.shutdownNow();
        }
    }
}
