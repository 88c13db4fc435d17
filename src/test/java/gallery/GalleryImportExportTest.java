package gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.workers.SavePhotoFromGalleryWorker;
import com.facebook.crypto.CryptoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import app.gallery.imports.ImportWorkViewModel;
import app.gallery.imports.UriItem;
import app.secure.FileDecryptor;
import app.secure.ImageExporter;
import app.secure.VideoImageSource;
import crypto.VaultKey;
import model.Album;
import model.MediaSortField;
import model.PhotoItem;
import model.SortOrder;
import model.VideoItem;

/**
 * Import into the vault through the real save workers (two PNGs made here, served by a
 * small content provider as a gallery app would), then take the files back out of the vault. An MP4
 * goes the whole way from the import view model through WorkManager to the video save worker.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryImportExportTest {

    /** Serves the files of one folder as content://gallery.test/NAME, typed by extension. */
    public static class TestMediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself from the class, so the
         * test cannot hand the folder to it; setUp sets the folder before registering the
         * provider.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }

        /**
         * The MIME type comes only from the extension; any other name gives null.
         */
        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            if (name.endsWith(".png")) return "image/png";
            if (name.endsWith(".mp4")) return "video/mp4";
            return null;
        }

        /**
         * The requested mode is ignored and the file is always opened read-only. A name not
         * present in dir makes ParcelFileDescriptor.open throw FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining provider operations do nothing and return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Context context;
    AppDatabase db;
    int albumId;
    /**
     * Shared by every WorkerParameters built in params and by the WorkManager task executor in the
     * MP4 test.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        EvneMexApp.Companion.requireInstance().setEncryptionKey(new VaultKey(key, CryptoConfig.KEY_256));
        TestMediaProvider.dir = new File(context.getCacheDir(), "picked");
        TestMediaProvider.dir.mkdirs();
        // Registers the provider under the authority gallery.test, which matches the URIs that
        // pick builds.
        Robolectric.setupContentProvider(TestMediaProvider.class, "gallery.test");
        db = AppDatabase.Companion.getDatabase(context);
        // Room refuses the main thread, so database work runs on a worker thread as in the app.
        albumId = onWorkerThread(() -> (int) db.getAlbumDao().insertAlbum(new Album(0, UUID.randomUUID().toString(), false, 0,
                "Trips", null, null, null, new Date(), null, null, MediaSortField.DateAdded, SortOrder.Descending)));
    }

    <T> T onWorkerThread(java.util.concurrent.Callable<T> work) {
        // The task's own exception is unwrapped from ExecutionException and rethrown inside a
        // RuntimeException, so a failed assertion in the task shows its real cause; an interrupt
        // is wrapped too.
        try {
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds an 8x8 bitmap filled with one ARGB color and compresses it to PNG at quality 100, so
     * the two test images differ only by color.
     */
    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The file is written under the provider's folder before its URI is returned, so the URI is
     * readable as soon as a worker opens it.
     */
    static Uri pick(String name, byte[] bytes) throws Exception {
        Files.write(new File(TestMediaProvider.dir, name).toPath(), bytes);
        return Uri.parse("content://gallery.test/" + name);
    }

    /**
     * Both dates are the current time. The two trailing nulls are the progress and foreground
     * updaters, which are not needed because doWork is called directly.
     */
    WorkerParameters params(Uri uri) {
        long now = System.currentTimeMillis();
        Data input = new Data.Builder()
                .putString("KEY_IMAGE_URI", uri.toString())
                .putInt("KEY_ALBUM_ID", albumId)
                .putLong("KEY_DATE_ADDED", now)
                .putLong("KEY_DATE_CREATED", now)
                .build();
        return new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, executor, new WorkManagerTaskExecutor(executor),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
    }

    /** How many of this process's descriptors point at the file (Linux lists them in /proc/self/fd). */
    public static long openDescriptors(File file) throws Exception {
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(file.getAbsolutePath());
                } catch (Exception gone) {
                    return false;
                }
            }).count();
        }
    }

    static File vaultFile(String folder, String name) {
        // The vault path is encryptedFilesDir/folder/name; the tests use pics for photos and vids
        // for videos.
        return new File(new File(EvneMexApp.Companion.requireInstance().getEncryptedFilesDir(), folder), name);
    }

    @Test
    public void importTwoPngs_filesAreEncrypted_andComeBackOutTheSame() throws Exception {
        // Runs on a worker thread because importAndExport reads the database directly.
        onWorkerThread(() -> { importAndExport(); return null; });
    }

    private void importAndExport() throws Exception {
        byte[] pngA = png(0xFFFF0000);
        byte[] pngB = png(0xFF00FF00);
        Uri uriA = pick("a.png", pngA);
        Uri uriB = pick("b.png", pngB);

        for (Uri uri : Arrays.asList(uriA, uriB)) {
            // doWork runs synchronously on this thread, so each import has finished before the
            // next check.
            ListenableWorker.Result result = new SavePhotoFromGalleryWorker(context, params(uri)).doWork();
            assertTrue("photo import failed: " + result, result instanceof ListenableWorker.Result.Success);
        }
        // The sum of both files' open descriptors must be 0, so the worker must have closed every
        // stream it opened on them.
        assertEquals("the picked photos are still held open", 0,
                openDescriptors(new File(TestMediaProvider.dir, "a.png")) + openDescriptors(new File(TestMediaProvider.dir, "b.png")));

        // two rows in "Trips"
        List<PhotoItem> photos = db.getPhotoDao().getPhotosByAlbum(albumId);
        assertEquals(2, photos.size());

        // the vault files are not the plain bytes
        for (PhotoItem photo : photos) {
            assertTrue(photo.getFileName().endsWith(".png"));
            byte[] stored = Files.readAllBytes(vaultFile("pics", photo.getFileName()).toPath());
            assertFalse(Arrays.equals(stored, pngA));
            assertFalse(Arrays.equals(stored, pngB));
        }

        // decrypting them out of the vault (the export path) gives the same bytes back
        List<byte[]> out = new ArrayList<>();
        for (PhotoItem photo : photos) {
            File file = new File(context.getCacheDir(), "out_" + photo.getFileName());
            // Decrypts into a plain cache file wrapped as a DocumentFile, the same kind of target
            // an export writes to.
            new ImageExporter(photo.getFileName()).decryptTo(DocumentFile.fromFile(file), null);
            out.add(Files.readAllBytes(file.toPath()));
        }
        // The row order is not relied on: each input must match one of the two outputs.
        assertTrue(Arrays.equals(out.get(0), pngA) || Arrays.equals(out.get(1), pngA));
        assertTrue(Arrays.equals(out.get(0), pngB) || Arrays.equals(out.get(1), pngB));
    }

    @Test
    public void importMp4_throughTheImportViewModel_isEncryptedWithAThumbnail() throws Exception {
        // The clip is random bytes; only the retriever priming below gives it a frame and a
        // duration.
        byte[] mp4 = new byte[20000];
        new SecureRandom().nextBytes(mp4);
        Uri uri = pick("clip.mp4", mp4);
        // What the clip shows the worker's MediaMetadataRetriever. Robolectric's retriever keys both by
        // the data source the app sets (setDataSource(Context, Uri): the uri's text), and its no-arg
        // getFrameAtTime() (the worker's frameAtTime) looks up the frame at time 1.
        DataSource source = DataSource.toDataSource(context, uri);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(source, 1, frame);
        // The duration is given as text, 1500 milliseconds, and the row is expected to store it as
        // 1500.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // A WorkManager of this app start (with its database in memory), as work-testing's init helper
        // gives; the app's own configuration runs the workers.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context,
                EvneMexApp.Companion.requireInstance().getWorkManagerConfiguration(),
                new WorkManagerTaskExecutor(executor), true));

        // Enqueuing goes through the WorkManager instance installed just above, so this call must
        // come after setDelegate.
        new ImportWorkViewModel(albumId).enqueueImport(
                new ArrayList<>(Collections.singletonList(new UriItem(uri, "video/mp4", null))));

        List<VideoItem> videos = Collections.emptyList();
        // Polls for up to 15 seconds. Each round idles the main looper so queued posts can run,
        // waits 50 ms, then rereads the album's videos off the main thread, and the loop stops as
        // soon as a row appears.
        for (long end = System.currentTimeMillis() + 15000; videos.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            videos = onWorkerThread(() -> db.getVideoDao().getVideosByAlbum(albumId));
        }
        assertEquals(1, videos.size());
        VideoItem video = videos.get(0);
        assertTrue(video.getFileName().endsWith(".mp4"));
        assertEquals(1500L, video.getDuration());
        byte[] stored = Files.readAllBytes(vaultFile("vids", video.getFileName()).toPath());
        assertFalse(Arrays.equals(stored, mp4));
        // The thumbnail must exist under the video's file name, which shows the worker stored a
        // frame along with the file.
        assertTrue("thumbnail", new VideoImageSource(video.getFileName()).exists());
        assertEquals("the picked video is still held open", 0, openDescriptors(new File(TestMediaProvider.dir, "clip.mp4")));

        File out = new File(context.getCacheDir(), "out_" + video.getFileName());
        // Decrypting the vault copy must give back the original random bytes exactly.
        new FileDecryptor(video.getFileName()).decryptTo(DocumentFile.fromFile(out), null);
        assertTrue(Arrays.equals(mp4, Files.readAllBytes(out.toPath())));
    }
}
