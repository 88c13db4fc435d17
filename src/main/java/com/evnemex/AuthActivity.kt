package com.evnemex

import android.view.WindowManager
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import auth.AuthListener
import auth.AuthView
import auth.ui.FingerprintAuthFragment
import auth.ui.PasswordAuthFragment
import auth.ui.PatternAuthFragment
import auth.ui.PinAuthFragment
import com.evnemex.activities.MainNavActivity
import com.evnemex.photoguard.R
import com.evnemex.photoguard.activities.ChangeLockActivity
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import crypto.CryptoKeyBuilder
import crypto.CryptoProvider
import crypto.VaultKey
import dialogs.ForgotPasswordDialogFragment
import dialogs.VaultRecoveryKeyDialog
import dialogs.TooManyAttemptsDialogFragment
import lock.LockType
import app.vault.AppUtils
import android.Manifest
import android.graphics.Bitmap
import app.lock.IntruderCamera
import com.evnemex.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import model.BreakInAlert
import java.io.File
import java.util.Date
import java.security.KeyStore
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * The unlock screen. Shows the screen of the saved lock type (PIN, password or pattern; fingerprint
 * first when it is turned on), checks the secret against the stored vault keys, and on success
 * hands the file key to the app and goes on: back to the screen underneath when the app was
 * re-locked, to the import screen when started from a share, else to the albums.
 * A wrong secret is refused; every fifth wrong one in a row makes the user wait (longer each time).
 * With the decoy vault turned on, its secret opens the decoy vault instead.
 */
class AuthActivity : AppCompatActivity(), AuthListener,
    VaultRecoveryKeyDialog.OnRecoveryKeyVerifiedListener,
    ForgotPasswordDialogFragment.RecoveryListener {

    private var lockType: LockType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("allow_screenshots_pref", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContentView(R.layout.activity_auth)

        // Back leaves the app instead of revealing a locked screen underneath.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finishAffinity()
            }
        })

        lockType = LockType.fromValue(prefs.getInt("lock_type", -1))
        val type = lockType
        if (type == null) {
            // No vault on this device yet: it is being restored from the private cloud. The sync
            // writes the keys and lock type, then calls onAppResumed, which starts this screen anew.
            findViewById<View>(R.id.auth_cloud_progress).visibility = View.VISIBLE
            Toast.makeText(this, R.string.auth_retrieving_cloud, Toast.LENGTH_LONG).show()
            EvneMexApp.requireInstance().scheduleTrueSyncIfEnabled()
            return
        }

        val forgot = findViewById<TextView>(R.id.auth_forgot_txt)
        if (prefs.getBoolean("enable_vault_recovery", false)) {
            forgot.text = getString(R.string.forgot_lock, type.getDisplayName())
            forgot.visibility = View.VISIBLE
            forgot.setOnClickListener {
                ForgotPasswordDialogFragment().show(supportFragmentManager, "forgot_password")
            }
        }

        if (savedInstanceState == null) {
            if (prefs.getBoolean("enable_fingerprint", false)) {
                showFingerprintFragment(type)
            } else {
                showAuthFragment(type)
            }
        }
        showWaitIfLockedOut()
    }

    /** Shows the unlock screen of the given lock type. */
    fun showAuthFragment(lockType: LockType) {
        val fragment: Fragment = when (lockType) {
            LockType.PIN -> PinAuthFragment()
            LockType.Password -> PasswordAuthFragment()
            LockType.Pattern -> PatternAuthFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.auth_fragment_container, fragment)
            .commit()
    }

    private fun showFingerprintFragment(lockType: LockType) {
        val cipher = try {
            fingerprintCipher()
        } catch (e: Exception) {
            // The key was invalidated (e.g. a fingerprint was added) or the keystore is not
            // available: fall back to the lock.
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
        val fingerprintManager = getSystemService(FingerprintManager::class.java)
        if (cipher == null || fingerprintManager == null) {
            disableFingerprintLogin()
            return
        }
        val fragment = FingerprintAuthFragment()
        fragment.arguments = Bundle().apply { putSerializable("defined_lock_type", lockType) }
        fragment.setCryptoObject(FingerprintManager.CryptoObject(cipher))
        supportFragmentManager.beginTransaction()
            .replace(R.id.auth_fragment_container, fragment)
            .commit()
    }

    /** The cipher that decrypts the file key stored for fingerprint unlock. */
    private fun fingerprintCipher(): Cipher {
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val key = keyStore.getKey("my_fingerprint_key_name", null) as SecretKey
        val iv = Base64.decode(prefs.getString("encryptionIV", ""), Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        return cipher
    }

    /** Turns fingerprint unlock off and shows the lock instead. */
    fun disableFingerprintLogin() {
        getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("enable_fingerprint", false)
            .remove("fingerprintEncryptedFileEncryptionKey")
            .remove("encryptionIV")
            .apply()
        lockType?.let { showAuthFragment(it) }
    }

    @Throws(Exception::class)
    override fun verifyPassword(secret: String, view: AuthView) {
        if (isLockedOut()) {
            showWaitIfLockedOut()
            return
        }
        val fileKey = unlockVaultKey(secret)
        if (fileKey != null) {
            resetFailures()
            completeLogin(fileKey, false)
            return
        }
        if (matchesFakeVaultPassword(secret)) {
            resetFailures()
            val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val fakeKey = Base64.decode(prefs.getString("KEY_FAKE_VAULT_DEK", ""), Base64.NO_WRAP)
            completeLogin(fakeKey, true)
            return
        }
        view.onWrongPassword()
        countFailure()
        recordBreakInIfEnabled()
    }

    /**
     * Derives the key from the secret and the stored salt, decrypts the stored file key with it and
     * checks it against the stored hash (the check of the intro's confirm slides).
     * @return the file key, or null when the secret is wrong.
     */
    private fun unlockVaultKey(secret: String): ByteArray? {
        val pref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val pbkdf2Salt = Base64.decode(pref.getString("pbkdf2_salt", ""), Base64.NO_WRAP)
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(secret)
        builder.setSalt(pbkdf2Salt)
        builder.build()
        val crypto = CryptoProvider.get().createDefaultCrypto(builder)
        if (!crypto.isAvailable()) {
            throw RuntimeException("Crypto is not Available")
        }
        val encryptedSymmetricKey256 = Base64.decode(
            pref.getString("symmetric_encrypted_files_encryption_key", ""), Base64.NO_WRAP
        )
        val fileKey: ByteArray = try {
            crypto.decrypt(encryptedSymmetricKey256, Entity.create("files_enc_key_256"))
        } catch (e: IntegrityException) {
            // A wrong secret gives a wrong key, which fails the integrity check.
            return null
        }
        val fileKeyHashed256 = Base64.decode(
            pref.getString("hashed_files_encryption_key", ""), Base64.NO_WRAP
        )
        return if (Arrays.equals(AppUtils.sha256(fileKey), fileKeyHashed256)) fileKey else null
    }

    /** The decoy vault's secret, checked as ChangeLockActivity does; false when it is off. */
    private fun matchesFakeVaultPassword(secret: String): Boolean {
        val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        if (!sharedPref.getBoolean("KEY_FAKE_VAULT_ENABLED", false)) {
            return false
        }
        val hashedFakePassword = Base64.decode(
            sharedPref.getString("KEY_FAKE_VAULT_HASHED_PASSWORD", ""), Base64.NO_WRAP
        )
        val fakeVaultSalt = Base64.decode(
            sharedPref.getString("KEY_FAKE_VAULT_PBKDF2_SALT", ""), Base64.NO_WRAP
        )
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(secret)
        builder.setSalt(fakeVaultSalt)
        builder.build()
        return Arrays.equals(builder.cipherKey, hashedFakePassword)
    }

    /**
     * Opens the vault with the file key and leaves this screen.
     * @param isFake true when the decoy vault was opened.
     */
    fun completeLogin(rawKey: ByteArray, isFake: Boolean) {
        val app = EvneMexApp.requireInstance()
        app.setEncryptionKey(VaultKey(rawKey, CryptoConfig.KEY_256))
        app.setUnlocked(isFake)
        app.scheduleTrueSyncIfEnabled()

        when {
            intent.getBooleanExtra("KEY_WAS_STATE_RESTORED_FROM_BACKGROUND", false) -> {
                // The screen underneath comes back.
            }
            intent.getBooleanExtra("KEY_IS_STARTED_FROM_EXTERNAL_SHARE", false) -> {
                val addIntent = Intent()
                    .setClassName(this, "com.evnemex.activities.AddMediaToAlbumActivity")
                    .putExtras(intent)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(addIntent)
            }
            else -> startActivity(Intent(this, MainNavActivity::class.java))
        }
        finish()
    }

    // ---- wrong attempts ----

    private fun isLockedOut(): Boolean {
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        return waitLeftMillis(prefs.getLong(KEY_LOCKED_UNTIL, 0L)) > 0
    }

    /** Elapsed-realtime based, so changing the clock does not shorten the wait. */
    private fun waitLeftMillis(lockedUntil: Long): Long {
        val left = lockedUntil - SystemClock.elapsedRealtime()
        // After a reboot the stored time is meaningless; never wait longer than the longest wait.
        return if (left > MAX_WAIT_SECONDS * 1000L) 0 else left
    }

    private fun countFailure() {
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val failures = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        val editor = prefs.edit().putInt(KEY_FAILED_ATTEMPTS, failures)
        if (failures % ATTEMPTS_BEFORE_WAIT == 0) {
            val rounds = failures / ATTEMPTS_BEFORE_WAIT
            val waitSeconds = minOf(MAX_WAIT_SECONDS, FIRST_WAIT_SECONDS shl (rounds - 1).coerceAtMost(10))
            editor.putLong(KEY_LOCKED_UNTIL, SystemClock.elapsedRealtime() + waitSeconds * 1000L)
            editor.putInt(KEY_LAST_WAIT, waitSeconds)
        }
        editor.apply()
        showWaitIfLockedOut()
    }

    private fun resetFailures() {
        getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .remove(KEY_FAILED_ATTEMPTS)
            .remove(KEY_LOCKED_UNTIL)
            .remove(KEY_LAST_WAIT)
            .apply()
    }

    private fun showWaitIfLockedOut() {
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val left = waitLeftMillis(prefs.getLong(KEY_LOCKED_UNTIL, 0L))
        if (left <= 0 || supportFragmentManager.findFragmentByTag(TOO_MANY_ATTEMPTS_TAG) != null) {
            return
        }
        val dialog = TooManyAttemptsDialogFragment()
        dialog.arguments = Bundle().apply {
            putInt("fail_in_a_row_count", prefs.getInt(KEY_FAILED_ATTEMPTS, 0))
            putInt("total_wait_time_seconds", prefs.getInt(KEY_LAST_WAIT, FIRST_WAIT_SECONDS))
            putInt("actual_wait_time_seconds", ((left + 999) / 1000).toInt())
        }
        dialog.show(supportFragmentManager, TOO_MANY_ATTEMPTS_TAG)
    }

    /**
     * Break-in alerts (turned on in BreakInAlertsActivity, which asks for the camera): at the second
     * wrong attempt in a row the front camera pictures the intruder. The vault key is not at hand
     * while locked, so the picture is kept as a plain JPEG in the app's own files (the alerts list
     * loads it by path) and recorded as a BreakInAlert; MainNavActivity tells of it after unlock.
     */
    private fun recordBreakInIfEnabled() {
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val failures = prefs.getInt(KEY_FAILED_ATTEMPTS, 0)
        val type = lockType
        if (type == null || failures != BREAK_IN_ATTEMPTS || !prefs.getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false)
            || !EvneMexApp.requireInstance().hasPermission(Manifest.permission.CAMERA)
        ) {
            return
        }
        val picture = IntruderCamera.takePicture()
        val app = applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            val dir = File(filesDir, "break_in_alerts").apply { mkdirs() }
            val file = File(dir, "${System.currentTimeMillis()}.jpg")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            AppDatabase.getDatabase(app).breakInAlertDao
                .insertAlert(BreakInAlert(0, Date(), file.absolutePath, failures, type, false))
        }
    }

    // ---- recovery ----

    /**
     * The recovery key opened the vault key (VaultRecoveryKeyDialog has set it on the app). The user then
     * sets a new secret of the same lock type; the forgotten one can't be confirmed, so that step is skipped.
     */
    override fun onRecoveryKeyVerified() {
        resetFailures()
        val key = EvneMexApp.requireInstance().getEncryptionKey(true)!!
        completeLogin(key.cipherKey, false)
        startActivity(
            Intent(this, ChangeLockActivity::class.java)
                .putExtra("should_confirm_password", false)
                .putExtra("lockType", lockType)
        )
    }

    /** The recovery e-mail was sent; the user enters the key it holds. */
    override fun onRecoverySent() {
        VaultRecoveryKeyDialog().show(supportFragmentManager, "recovery_key")
    }

    companion object {
        private const val KEY_FAILED_ATTEMPTS = "KEY_AUTH_FAILED_ATTEMPTS_IN_A_ROW"
        private const val KEY_LOCKED_UNTIL = "KEY_AUTH_LOCKED_UNTIL_ELAPSED"
        private const val KEY_LAST_WAIT = "KEY_AUTH_LAST_WAIT_SECONDS"
        private const val TOO_MANY_ATTEMPTS_TAG = "too_many_attempts"
        private const val ATTEMPTS_BEFORE_WAIT = 5
        private const val BREAK_IN_ATTEMPTS = 2
        private const val FIRST_WAIT_SECONDS = 30
        private const val MAX_WAIT_SECONDS = 3600
    }
}
