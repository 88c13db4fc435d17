/*
 * Drives the private cloud screens end to end under Robolectric while WorkManager runs the real
 * sync workers against the Firebase classes. setUp gives each test a fresh server directory
 * through the firebase.standin.dir system property, a new WorkManager instance and a validated
 * cellular network; stopWork cancels whatever work is left. Helpers create a PIN vault in the same
 * preferences the app reads, sign in with the code read back from the mail file written under that
 * directory, and import an encrypted photo into Room. Blocking Firebase and Room calls go through
 * background, while waitFor keeps idling the main looper so that posted callbacks and UI updates
 * run between checks.
 */
package cloud

import albums.AlbumsFragment
import albums.BaseSettingsFragment
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.SwitchPreferenceCompat
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.secure.ImageExporter
import app.vault.AppUtils
import com.andrognito.pinlockview.PinLockView
import com.evnemex.AuthActivity
import com.evnemex.EvneMexApp
import com.evnemex.activities.ExternalStoragePermissionIntroActivity
import com.evnemex.activities.MainNavActivity
import com.evnemex.activities.PrivateCloudActivity
import com.evnemex.activities.SettingsActivity
import com.evnemex.cloud.TurnOnPrivateCloudFragment
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R
import com.evnemex.photoguard.activities.SplashScreenActivity
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.installations.FirebaseInstallations
import crypto.CryptoKeyBuilder
import crypto.CryptoProvider
import crypto.VaultKey
import dialogs.CloudEnterEmailDialog
import dialogs.SetupVaultRecoveryDialogFragment
import dialogs.VerifyEmailDialog
import host.PaidBilling
import java.io.ByteArrayInputStream
import java.io.File
import java.security.SecureRandom
import java.time.Duration
import java.util.Date
import java.util.UUID
import lock.LockType
import model.Album
import model.CloudStatus
import model.PhotoItem
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * The private cloud from the app's screens, with WorkManager running the real sync workers on the
 * Firebase stand-ins: turn it on, manage it, restore a vault on a new install, vault recovery.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaidBilling::class], instrumentedPackages = ["billing"])
class CloudScreensTest {

    /**
     * Getters, not stored values, so every read goes to the current application object and its
     * AppPreferences file.
     */
    private val app get() = EvneMexApp.requireInstance()
    private val prefs get() = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
    /**
     * Per-test server directory: mail is read from mail/<address>.txt and uploaded files are
     * looked for under storage/users/<uid>/.
     */
    private lateinit var store: File

    @Before
    fun setUp() {
        // A random name keeps each test's server data apart; the property is set before any
        // Firebase call in the test.
        store = File(app.cacheDir, "cloud-server-" + UUID.randomUUID())
        System.setProperty("firebase.standin.dir", store.path)
        // Each test is a new start of the app, but WorkManager's instance is static: give this start its own.
        val config = app.workManagerConfiguration
        // setDelegate replaces the static instance behind WorkManager.getInstance, so this test's
        // work goes through an instance built from the app's own configuration and task executor.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        // The device is online on a mobile (metered) network that WorkManager sees as validated.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Cellular with INTERNET and VALIDATED makes a connected but metered network: plain
        // connectivity constraints are met, while unmetered (Wi-Fi only) ones are not.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    @After
    fun stopWork() {
        // Cancels every enqueued or running work item so that none carries over into the next
        // test.
        WorkManager.getInstance(app).cancelAllWork()
    }

    /**
     * idleFor also advances the main looper's clock by two seconds, so delayed messages due within
     * that time run too.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Runs the main looper while WorkManager's threads work, until done() holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // At most 200 rounds of two idle seconds plus a 50 ms real sleep, about ten seconds of
        // wall time, before failing with the description.
        repeat(200) {
            if (done()) return
            idle()
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** Tasks.await and Room refuse the main thread, which is the test's thread under Robolectric. */
    private fun <T> background(block: () -> T): T {
        // runCatching keeps the block's exception so getOrThrow rethrows it on the test thread;
        // join makes the thread's write to result visible here.
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }
        thread.start()
        thread.join()
        return result!!.getOrThrow()
    }

    /** Signs in with the code that the stand-in server mails (what the e-mail dialogs do). */
    private fun signIn(email: String) = background {
        val functions = FirebaseFunctions.getInstance()
        // The installation token ties the code request and the verification together;
        // verifyVerificationCode returns the custom token as a string, which signs the account in.
        val device = Tasks.await(FirebaseInstallations.getInstance().getToken(false)).token
        Tasks.await(functions.getHttpsCallable("sendVerificationCodeToEmail")
            .call(hashMapOf("deviceToken" to device, "email" to email)))
        val token = Tasks.await(functions.getHttpsCallable("verifyVerificationCode")
            .call(hashMapOf("deviceToken" to device, "verification_code" to mailedCode(email)))).data as String
        Tasks.await(FirebaseAuth.getInstance().signInWithCustomToken(token))
    }

    /**
     * Takes the last six-digit run in the mailbox file, so a code sent later to the same address
     * wins over earlier ones.
     */
    private fun mailedCode(email: String) =
        Regex("\\d{6}").findAll(File(store, "mail/$email.txt").readText()).last().value

    /** A PIN vault as IntroActivity saves it (file key wrapped by the PIN), left open. */
    private fun createVault(pin: String) {
        // build derives the key from the PIN with a salt, which is read back afterwards and stored
        // so the app can derive the same key from the PIN.
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(pin)
        builder.build()
        val fileKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // The random 32-byte file key is encrypted under the PIN-derived key with the entity name
        // files_enc_key_256; decrypting it needs the same entity name.
        val wrapped = CryptoProvider.get().createDefaultCrypto(builder).encrypt(fileKey, Entity.create("files_enc_key_256"))
        // commit rather than apply, so the values are on disk before any screen or worker reads
        // them; the sha256 of the file key is stored with them.
        prefs.edit()
            .putString("pbkdf2_salt", Base64.encodeToString(builder.salt, Base64.NO_WRAP))
            .putString("symmetric_encrypted_files_encryption_key", Base64.encodeToString(wrapped, Base64.NO_WRAP))
            .putString("hashed_files_encryption_key", Base64.encodeToString(AppUtils.sha256(fileKey), Base64.NO_WRAP))
            .putInt("lock_type", LockType.PIN.getPreferenceValue())
            .commit()
        // Leaves the vault open, as after the PIN has been entered.
        app.setEncryptionKey(VaultKey(fileKey, CryptoConfig.KEY_256))
    }

    /** A photo in album "Trips", as the gallery import leaves it (encrypted, not yet backed up). */
    private fun importPhoto(name: String, plain: ByteArray) = background {
        // Each call inserts a new album named Trips; its long id is narrowed for the photo row.
        val db = AppDatabase.getDatabase(app)
        val albumId = db.albumDao.insertAlbum(Album(name = "Trips"))
        // Encrypted with the key that createVault set, so every test calls createVault first.
        ImageExporter(name).encrypt(ByteArrayInputStream(plain), null)
        db.photoDao.insertPhoto(PhotoItem(0, Date(), albumId.toInt(), name, "image/jpeg", Date(), "/DCIM/$name", null, null, null))
    }

    /**
     * The vault_data document under the signed-in uid; it exists once the app has uploaded the
     * vault keys.
     */
    private fun vaultDataOnServer() = background {
        Tasks.await(FirebaseFirestore.getInstance()
            .document("users/${FirebaseAuth.getInstance().uid}/management_files/vault_data").get())
    }

    /** No cloud work waiting or running. */
    private fun syncIdle() =
        WorkManager.getInstance(app).getWorkInfosByTag("KEY_GENERAL_PURPOSE_CLOUD_WORK").get().all { it.state.isFinished }

    private inline fun <reified D : DialogFragment> dialogIn(host: Fragment): AlertDialog {
        // Waits until the host's child fragments include a D whose dialog is showing, then returns
        // that dialog; single throws if there are two D fragments.
        waitFor(D::class.java.simpleName) { host.childFragmentManager.fragments.any { it is D && it.dialog?.isShowing == true } }
        return host.childFragmentManager.fragments.single { it is D }.let { (it as D).requireDialog() as AlertDialog }
    }

    /** Sign-in as the cloud screens do it: the e-mail dialog, then the mailed code in the verify dialog. */
    private inline fun <reified E : DialogFragment> signInThroughDialogs(host: Fragment, email: String) {
        // Generic over the e-mail dialog, so the same steps serve the cloud turn-on and the vault
        // recovery setup, which share the e-mail field id.
        val enter = dialogIn<E>(host)
        enter.findViewById<EditText>(R.id.user_email_address_edit_text)!!.setText(email)
        enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val verify = dialogIn<VerifyEmailDialog>(host)
        // The code is read from the mail file only after the first click has produced it.
        verify.findViewById<EditText>(R.id.verification_code_edit_text)!!.setText(mailedCode(email))
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun enterPin(activity: AuthActivity, pin: String) {
        idle()
        // Finds the first shown PinLockView in the window and clicks each digit's key, found by
        // its content description; the idles let the pad appear and the entry be handled.
        val pad = find(activity.window.decorView, PinLockView::class.java)
        assertNotNull("no PIN pad shown", pad)
        for (c in pin) findByDescription(pad!!, c.toString())!!.performClick()
        idle()
    }

    private fun <T : View> find(root: View, type: Class<T>): T? {
        // Depth-first; a matching view that is not shown is passed over and its children are
        // searched instead.
        if (type.isInstance(root) && root.isShown) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun findByDescription(root: View, description: String): View? {
        // Unlike find, this ignores visibility.
        if (description == root.contentDescription?.toString()) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findByDescription(root.getChildAt(i), description)?.let { return it }
        return null
    }

    @Test
    fun turnOnForANewAddressUploadsTheVaultKeys() {
        createVault("2468")
        val first = Robolectric.buildActivity(PrivateCloudActivity::class.java).setup().get()
        // Below Android Q the storage permission comes first (ExternalStoragePermissionIntroActivity);
        // only the SDK level that the screen reads is lowered (only SDK 35's Android is at hand here).
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so it is lowered only around the click and restored in
        // finally, leaving later code at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            first.findViewById<View>(R.id.turn_on_private_cloud_btn).performClick()
            idle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // At the lowered level the first screen starts the permission intro instead of turning the
        // cloud on.
        val toPermission = shadowOf(first).nextStartedActivity
        assertEquals(ExternalStoragePermissionIntroActivity::class.java.name, toPermission.component!!.className)
        val permission = Robolectric.buildActivity(ExternalStoragePermissionIntroActivity::class.java, toPermission).setup().get()
        // The permission is granted before Done, so the intro starts a new PrivateCloudActivity,
        // built here from the intent it started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permission.doneButton.performClick()
        val activity = Robolectric.buildActivity(PrivateCloudActivity::class.java, shadowOf(permission).nextStartedActivity).setup().get()
        // The sign-in dialogs are children of this fragment, which is why signInThroughDialogs
        // looks in its child fragment manager.
        val turnOn = activity.supportFragmentManager.fragments.single { it is TurnOnPrivateCloudFragment }
        activity.findViewById<View>(R.id.turn_on_private_cloud_btn).performClick()
        signInThroughDialogs<CloudEnterEmailDialog>(turnOn, "new-user@example.com")

        // After the flag is set the screen restarts itself, and the key upload finishes in the
        // background; the server values are then compared with the local preferences field by
        // field.
        waitFor("the private cloud on") { prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) }
        assertTrue("the screen restarts", activity.isFinishing)
        assertEquals(PrivateCloudActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        waitFor("the vault keys on the server") { vaultDataOnServer().exists() }
        val keys = vaultDataOnServer()
        for (field in listOf("pbkdf2_salt", "hashed_files_encryption_key", "symmetric_encrypted_files_encryption_key")) {
            assertEquals(field, prefs.getString(field, null), keys.getString(field))
        }
        // The server stores lock_type as a string, matching the preference value createVault
        // wrote.
        assertEquals("1", keys.getString("lock_type"))
    }

    @Test
    fun manageWaitsForWifiUntilMobileDataIsAllowedThenTurnsOff() {
        // Signed in and cloud flag set directly, without the turn-on screen; the screen then shows
        // the signed-in address.
        signIn("keeper@example.com")
        createVault("2580")
        importPhoto("a.jpg", ByteArray(3000))
        prefs.edit().putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).commit()
        val activity = Robolectric.buildActivity(PrivateCloudActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.cloud_action_status_txt)
        val backedUp = activity.findViewById<TextView>(R.id.backed_up_items_txt)
        val notBackedUp = activity.findViewById<TextView>(R.id.non_backed_up_items_txt)
        // Expected text for one item: the string formatted with the count 1 and the singular of
        // the items plural.
        fun items(id: Int) = activity.getString(id, 1, activity.resources.getQuantityString(R.plurals.items, 1))
        assertEquals("keeper@example.com", activity.findViewById<TextView>(R.id.private_cloud_user_email_txt).text.toString())

        // Wi-Fi only (the default) on a mobile network: the upload waits.
        app.startFullResync(false)
        // The network from setUp is metered, so with Wi-Fi only the upload stays enqueued and the
        // status shows waiting_for_wifi.
        waitFor("the upload waiting for Wi-Fi") { status.isShown && status.text == activity.getString(R.string.waiting_for_wifi) }
        assertEquals(items(R.string.not_backed_up), notBackedUp.text.toString())
        assertFalse(backedUp.isShown)

        // Sync over mobile data too: the waiting upload runs.
        activity.findViewById<SwitchCompat>(R.id.wifi_sync_only_switch).performClick()
        // After the switch, the same enqueued upload runs over the metered network and the counts
        // move from not backed up to backed up.
        waitFor("the photo backed up") { backedUp.isShown && !notBackedUp.isShown }
        assertEquals(items(R.string.backed_up), backedUp.text.toString())
        assertFalse(prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true))

        activity.findViewById<View>(R.id.turn_off_private_cloud_btn).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", true))
        assertTrue("the screen restarts", activity.isFinishing)
    }

    @Test
    fun vaultRecoveryIsSetUpFromTheSettings() {
        createVault("1470")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.single { it is BaseSettingsFragment } as BaseSettingsFragment
        val recovery = fragment.findPreference<SwitchPreferenceCompat>("enable_vault_recovery")!!
        // The switch click opens the recovery setup dialog inside the settings fragment, which
        // signs in the same way as the cloud screen.
        recovery.performClick()
        signInThroughDialogs<SetupVaultRecoveryDialogFragment>(fragment, "safe@example.com")

        waitFor("vault recovery on") { recovery.isChecked }
        assertTrue(prefs.getBoolean("enable_vault_recovery", false))
        assertTrue(recovery.summary.toString().endsWith("safe@example.com"))
        // The server keeps the recovery key and mails it on request; with the device's part it opens the file key.
        background { Tasks.await(FirebaseFunctions.getInstance().getHttpsCallable("sendVaultRecoveryEmail").call()) }
        // The mailed key acts as a password: with the salt stored locally under
        // KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY it rebuilds the key that must decrypt the wrapped
        // copy into the vault's current file key.
        val key = Regex("vault recovery key: (\\S+)").find(File(store, "mail/safe@example.com.txt").readText())!!.groupValues[1]
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(key)
        builder.setSalt(Base64.decode(prefs.getString("KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY", ""), Base64.NO_WRAP))
        builder.build()
        val wrapped = Base64.decode(prefs.getString("KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY", ""), Base64.NO_WRAP)
        assertArrayEquals(app.getEncryptionKey(true)!!.cipherKey,
            CryptoProvider.get().createDefaultCrypto(builder).decrypt(wrapped, Entity.create("file_enc_key_vault_recovery")))
    }

    @Test
    fun deletingAnAlbumWithTheCloudOnDeletesItOnTheServer() {
        signIn("tidy@example.com")
        createVault("3690")
        val db = AppDatabase.getDatabase(app)
        // Room inserts off the main thread; the album's uuid names its document on the server.
        val albumId = background { db.albumDao.insertAlbum(Album(name = "Old")) }
        prefs.edit().putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).commit()
        app.startFullResync(false)
        val path = "users/${FirebaseAuth.getInstance().uid}/albums/" + background { db.albumDao.getUuidById(albumId) }
        fun albumOnServer() = background { Tasks.await(FirebaseFirestore.getInstance().document(path).get()) }
        // Waits for both finished sync work and the document, so the deletion below does not race
        // the upload.
        waitFor("the album on the server") { syncIdle() && albumOnServer().exists() }

        val albums = Robolectric.buildActivity(MainNavActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentById(R.id.frame_layout) as AlbumsFragment
        // Deletes through the albums screen's own task; the server document is kept and marked
        // with is_delete, and the local row goes afterwards.
        albums.DeleteAlbumTask(albumId.toInt()).execute()
        waitFor("the album deleted on the server") { albumOnServer().contains("is_delete") }
        waitFor("the album row gone") { background { db.albumDao.findById(albumId) } == null }
    }

    @Test
    fun newInstallWaitsForTheCloudVaultThenTheOldPinOpensIt() {
        // The old install: a PIN vault with "Trips" and a photo, synced up by a full resync.
        signIn("traveller@example.com")
        createVault("1357")
        // Random content, so the last comparison proves the file came back from the server and was
        // decrypted with the restored key.
        val plain = ByteArray(5000).also { SecureRandom().nextBytes(it) }
        importPhoto("a.jpg", plain)
        // Vault data upload is requested and mobile data is allowed, so the full resync can run on
        // the metered network.
        prefs.edit().putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).putBoolean("KEY_SHOULD_UPLOAD_VAULT_DATA", true)
            .putBoolean("KEY_SYNC_OVER_WIFI_ONLY", false).commit()
        app.startFullResync(false)
        val uid = FirebaseAuth.getInstance().uid
        // The photo file in the server's storage under the uid, together with idle sync, marks the
        // first sync as done.
        waitFor("the first sync") { File(store, "storage/users/$uid/photos/a.jpg").exists() && syncIdle() }
        assertTrue(vaultDataOnServer().exists())

        // The new install: no vault, rows or files; the cloud is on for the same account.
        background { AppDatabase.getDatabase(app).clearAllTables() }
        ImageExporter("a.jpg").delete()
        prefs.edit().clear().putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).putBoolean("KEY_SYNC_OVER_WIFI_ONLY", false).commit()
        app.setEncryptionKey(null)

        // With no vault in the preferences the splash screen goes to AuthActivity, which shows the
        // cloud progress view while it waits.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val toAuth = shadowOf(splash).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, toAuth.component!!.className)
        val waiting = Robolectric.buildActivity(AuthActivity::class.java, toAuth).setup().get()
        assertEquals(View.VISIBLE, waiting.findViewById<View>(R.id.auth_cloud_progress).visibility)
        // lock_type reappearing means the keys were written back to the preferences; the app then
        // starts AuthActivity again, which is taken from the application's queue of started
        // activities.
        waitFor("the vault keys back") { prefs.getInt("lock_type", -1) != -1 }
        var restarted: Intent? = null
        waitFor("the unlock screen again") { shadowOf(app).nextStartedActivity?.also { restarted = it } != null }
        assertEquals(AuthActivity::class.java.name, restarted!!.component!!.className)

        val auth = Robolectric.buildActivity(AuthActivity::class.java, restarted).setup().get()
        // The old PIN must unwrap the downloaded file key; that opens the main screen, and the
        // sync then brings back the photo row, its album and its file.
        enterPin(auth, "1357")
        assertEquals(MainNavActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        val db = AppDatabase.getDatabase(app)
        waitFor("the photo back") { background { db.photoDao.findByFileName("a.jpg")?.cloudStatus == CloudStatus.SYNCED } }
        assertEquals("Trips", background { db.albumDao.findById(db.photoDao.findByFileName("a.jpg")!!.albumId.toLong())!!.name })
        assertArrayEquals(plain, ImageExporter("a.jpg").openStream().readBytes())
    }
}
