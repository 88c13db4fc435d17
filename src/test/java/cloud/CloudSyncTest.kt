/*
 * Runs one end-to-end private-cloud round trip in a Robolectric test. setUp gives each test its
 * own server folder through a system property, a fresh random vault key and the cloud-enabled
 * preference. The test signs in, runs the upload, delete and download workers one at a time
 * through run, and after each step checks the Firestore documents, stored files, database rows and
 * preferences. The whole body goes through background because Tasks.await is used throughout and
 * fails on the main thread. Order matters: the uploads come before the delete, and the wipe comes
 * before the downloads, which each read from USN 0.
 */
package cloud

import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.secure.ImageExporter
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.workers.private_cloud.download.DownloadPhotoFileWorker
import com.evnemex.workers.private_cloud.sync.HandleDownloadAlbumWorkers
import com.evnemex.workers.private_cloud.sync.HandleDownloadMediaWorkers
import com.evnemex.workers.private_cloud.sync.HandleDownloadVaultDataWorker
import com.evnemex.workers.private_cloud.upload.CloudDeletePhotoFileWorker
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import com.evnemex.workers.private_cloud.upload.UploadVaultEncryptedKeysWorker
import com.facebook.crypto.CryptoConfig
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.installations.FirebaseInstallations
import crypto.VaultKey
import model.Album
import model.CloudStatus
import model.PhotoItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.security.SecureRandom
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The private cloud through the real workers, on the Firebase stand-ins (stubs/com/google/firebase):
 * sign in with an e-mail code, upload an album and two photos, delete one, then bring the album,
 * the photo and the vault keys back on a wiped local state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = CloudSyncTest.CloudTestApp::class)
class CloudSyncTest {

    /** The app without the launcher flow: nothing to show on resume. */
    class CloudTestApp : EvneMexApp() {
        override fun onCreate() {
            // SoLoader (in EvneMexApp.onCreate) reads the native library folder, which Robolectric leaves unset.
            if (applicationInfo.nativeLibraryDir == null) applicationInfo.nativeLibraryDir = filesDir.path
            // The native folder must already be set when this call starts, since the parent's
            // startup is what reads it.
            super.onCreate()
        }

        override fun onAppResumed() {}
    }

    private lateinit var context: Context
    /**
     * The Firebase classes find this folder through the system property set in setUp, and the test
     * reads mail and storage files from it directly to see what the server side holds.
     */
    private lateinit var store: File

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // A random UUID in the folder name means no documents or files from an earlier run are
        // found in it.
        store = File(context.cacheDir, "cloud-server-" + UUID.randomUUID())
        System.setProperty("firebase.standin.dir", store.path)
        // 32 random bytes, the length CryptoConfig.KEY_256 expects; the key is set on the app
        // before any worker or ImageExporter runs.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        EvneMexApp.requireInstance().setEncryptionKey(VaultKey(key, CryptoConfig.KEY_256))
        // The cloud workers are run with this preference on; commit writes synchronously, so the
        // value is in place before the first worker reads it.
        context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).commit()
    }

    /**
     * Builds WorkerParameters by hand: a fresh id, the given input, no tags, zero for both counts,
     * a new single-thread executor, the default factory, and two updater lambdas that return
     * futures which are never completed. It then creates the worker through its (Context,
     * WorkerParameters) constructor and calls doWork on the calling thread, so the Result comes
     * back synchronously without WorkManager scheduling anything.
     */
    private fun <W : Worker> run(worker: Class<W>, input: Data): ListenableWorker.Result {
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
        return worker.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, params).doWork()
    }

    /** Tasks.await refuses the main thread, which is the test's thread under Robolectric. */
    private fun background(block: () -> Unit) {
        var failure: Throwable? = null
        // Any Throwable, a failed assertion included, is caught on the helper thread and kept so
        // it can be rethrown on the test thread after join; otherwise a failure would end only the
        // helper thread.
        val thread = Thread { try { block() } catch (e: Throwable) { failure = e } }
        thread.start()
        thread.join()
        failure?.let { throw it }
    }

    /**
     * Asks for a code for this device's installation token, reads the code from the mail file the
     * server side wrote under store/mail, exchanges it for a custom token and signs in with it.
     * The returned uid names every users/<uid> path below.
     */
    private fun signIn(email: String): String {
        val functions = FirebaseFunctions.getInstance()
        val device = Tasks.await(FirebaseInstallations.getInstance().getToken(false)).token
        Tasks.await(functions.getHttpsCallable("sendVerificationCodeToEmail")
            .call(hashMapOf("deviceToken" to device, "email" to email)))
        // If the mail holds several six-digit runs, the last one is used; with none, last() throws
        // and the test fails.
        val code = Regex("\\d{6}").findAll(File(store, "mail/$email.txt").readText()).last().value
        val token = Tasks.await(functions.getHttpsCallable("verifyVerificationCode")
            .call(hashMapOf("deviceToken" to device, "verification_code" to code))).data as String
        Tasks.await(FirebaseAuth.getInstance().signInWithCustomToken(token))
        // uid!! fails at once if signing in with the custom token left no user.
        return FirebaseAuth.getInstance().uid!!
    }

    @Test
    fun uploadDeleteThenRestoreOnFreshState() = background {
        val uid = signIn("traveller@example.com")
        val db = AppDatabase.getDatabase(context)
        val albumId = db.albumDao.insertAlbum(Album(name = "Trips"))
        val plain = ByteArray(6000).also { SecureRandom().nextBytes(it) }
        // Both photos share the same 6000 random plain bytes, and each is encrypted under its own
        // file name before its row is inserted. ids holds the two new row ids in a.jpg, b.jpg
        // order.
        val ids = listOf("a.jpg", "b.jpg").map { name ->
            ImageExporter(name).encrypt(ByteArrayInputStream(plain), null)
            db.photoDao.insertPhoto(PhotoItem(0, Date(), albumId.toInt(), name, "image/jpeg", Date(), "/DCIM/$name", null, null, null))
        }

        // Upload: the album document, the encrypted files with their metadata, a USN for each.
        assertTrue(run(UploadAlbumDataWorker::class.java, Data.Builder().putLong("KEY_ALBUM_ID", albumId).build()) is ListenableWorker.Result.Success)
        for (id in ids) {
            assertTrue(run(UploadPhotoContentFileWorker::class.java, Data.Builder().putLong("KEY_PHOTO_ID", id).build()) is ListenableWorker.Result.Success)
        }
        val firestore = FirebaseFirestore.getInstance()
        // single() also checks that exactly one album document exists for this user.
        val album = Tasks.await(firestore.collection("users/$uid/albums").get()).single()
        assertEquals("Trips", album.getString("KEY_ALBUM_NAME"))
        // The expected USNs 2 and 3 follow upload order, a.jpg first; the delete below is expected
        // to take 4, the next number.
        val usns = Tasks.await(firestore.collection("users/$uid/photos").orderBy("USN").get()).map { it.id to it.getLong("USN") }
        assertEquals(listOf("a.jpg" to 2L, "b.jpg" to 3L), usns)
        val stored = File(store, "storage/users/$uid/photos/a.jpg")
        val local = ImageExporter("a.jpg")
        // The stored object must equal the local encrypted file byte for byte and differ from the
        // plain bytes, which shows that storage received the encrypted form.
        assertArrayEquals(File(local.getFilePath()).readBytes(), stored.readBytes())
        assertFalse(stored.readBytes().contentEquals(plain))
        // The local row must agree with the server: marked SYNCED and carrying a.jpg's USN 2.
        val row = db.photoDao.findById(ids[0])!!
        assertEquals(CloudStatus.SYNCED, row.cloudStatus)
        assertEquals(2L, row.usn)

        // Delete b.jpg: gone from storage, its document marked deleted with the next USN.
        run(CloudDeletePhotoFileWorker::class.java, Data.Builder().putLong("KEY_PHOTO_ID", ids[1])
            .putString("KEY_STORAGE_URL", "users/$uid/photos/b.jpg").build())
        assertFalse(File(store, "storage/users/$uid/photos/b.jpg").exists())
        // The b.jpg document is kept rather than removed: it carries is_delete and USN 4, and the
        // media download from USN 0 later must not bring b.jpg back.
        val deleted = Tasks.await(firestore.document("users/$uid/photos/b.jpg").get())
        assertTrue(deleted.contains("is_delete"))
        assertEquals(4L, deleted.getLong("USN"))

        // Vault keys go up too.
        val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Arbitrary string values; the restore checks compare them only as strings.
        prefs.edit().putString("pbkdf2_salt", "c2FsdA==").putInt("lock_type", 1)
            .putString("hashed_files_encryption_key", "aGFzaA==")
            .putString("symmetric_encrypted_files_encryption_key", "d3JhcA==").commit()
        assertTrue(run(UploadVaultEncryptedKeysWorker::class.java, Data.EMPTY) is ListenableWorker.Result.Success)

        // Fresh state: no rows, no files, no vault keys; the same account brings everything back.
        db.photoDao.deletePhoto(ids[0])
        db.albumDao.deleteAlbum(albumId)
        local.delete()
        // clear() drops the vault keys written above, and the same edit puts the cloud preference
        // back because the download workers run with it on.
        prefs.edit().clear().putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).commit()
        // Every download starts from USN 0 so the whole server state is considered. Albums are
        // restored before media, so the restored photo row can be linked to the restored album's
        // new local id, as checked below.
        run(HandleDownloadVaultDataWorker::class.java, Data.Builder().putLong("KEY_SYNC_FROM_USN", 0).build())
        assertEquals(1, prefs.getInt("lock_type", -1))
        assertEquals("d3JhcA==", prefs.getString("symmetric_encrypted_files_encryption_key", null))
        run(HandleDownloadAlbumWorkers::class.java, Data.Builder().putLong("KEY_SYNC_FROM_USN", 0).build())
        // The Firestore document id of the album serves as the uuid to look the restored row up
        // by.
        val restoredAlbum = db.albumDao.findByUuid(album.id)!!
        assertEquals("Trips", restoredAlbum.name)
        run(HandleDownloadMediaWorkers::class.java, Data.Builder().putLong("KEY_SYNC_FROM_USN", 0).build())
        val back = db.photoDao.findByFileName("a.jpg")!!
        assertEquals(null, db.photoDao.findByFileName("b.jpg"))
        assertEquals(restoredAlbum.id, back.albumId)
        // The media sync restores only the row. This worker fetches the file itself, given the
        // photo's USN 2 and storage path, and the decrypted stream must equal the original plain
        // bytes.
        run(DownloadPhotoFileWorker::class.java, Data.Builder().putLong("KEY_PHOTO_ID", back.id)
            .putLong("KEY_OBJECT_USN", 2).putString("KEY_STORAGE_URL", "users/$uid/photos/a.jpg").build())
        assertEquals(CloudStatus.SYNCED, db.photoDao.findById(back.id)!!.cloudStatus)
        assertArrayEquals(plain, ImageExporter("a.jpg").openStream().readBytes())
    }
}
