/*
 * Lets the user replace the vault lock and then encrypts the app's files key again under the new
 * secret. The user may first confirm the current lock. onCreate builds the slides from intent
 * extras: a confirm slide for the stored lock type, then either a lock chooser or a create slide
 * for the type in the "lockType" extra, then the placeholder slide and the fifth slide. Without
 * the chooser, onAttachFragment hands the create slide to the placeholder once the fifth slide
 * attaches. When the intro ends, onIntroFinished rejects a secret that equals the fake vault's;
 * otherwise it calls saveNewLock, which writes the new salt, the wrapped key, the key hash and the
 * lock type to AppPreferences.
 */
package com.evnemex.photoguard.activities

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.auth.PasswordConfirmFragment
import app.auth.IntroConfirmPinFragment
import base.BaseIntroActivity
import chooser.LockChooserFragment
import com.facebook.crypto.Crypto
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import com.evnemex.workers.private_cloud.upload.UploadVaultEncryptedKeysWorker
import crypto.CryptoKeyBuilder
import crypto.CryptoProvider
import app.intro.IntroSlideFragment
import lock.LockType
import app.intro.password.CreatePasswordSlide
import pattern.PatternSetupFragment
import app.intro.pin.IntroCreatePinFragment
import app.onboarding.ConfirmLockPlaceHolderFragment
import app.onboarding.IntroFifthSlideFragment
import unnamed.ChangePatternFragment
import app.vault.AppUtils
import java.util.Arrays
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class ChangeLockActivity : BaseIntroActivity() {
    /**
     * Read from the "should_show_lock_chooser_page" extra in onCreate. When it is true, the new
     * lock type is picked on the chooser slide and lockSlide stays null.
     */
    private var showLockChooser = false
    var fifthSlide: IntroFifthSlideFragment? = null
        private set
    var fourthSlide: ConfirmLockPlaceHolderFragment? = null
        private set
    /**
     * Create slide for the type given by the "lockType" extra. It is null when the chooser is
     * shown or when that type has no matching create slide.
     */
    private var lockSlide: IntroSlideFragment? = null

    /**
     * Takes lockType and password as the slides left them. The files key that the app instance
     * currently holds is encrypted again under a key derived from the new password. The key value
     * itself is therefore kept; only its wrapping, salt and hash entries change. On a null type or
     * an empty password, the method logs, shows a toast and finishes instead.
     */
    private fun saveNewLock() {
        val lockType = lockType
        val key = password

        if (lockType != null && key.isNotEmpty()) {
            val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val deviceEncryptionKey =
                EvneMexApp.requireInstance().getEncryptionKey(true)!!.cipherKey
            val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
            builder.setPassword(key)
            // build() runs without setSalt, so the salt read next is the one the builder produced.
            // It is stored because deriving the same key from a typed password later needs the
            // same salt.
            builder.build()

            val prefsEditor = sharedPref.edit()
            prefsEditor.putString(
                "pbkdf2_salt",
                Base64.encodeToString(builder.salt, Base64.NO_WRAP)
            )

            val crypto: Crypto = CryptoProvider.get().createDefaultCrypto(builder)
            if (!crypto.isAvailable) {
                throw RuntimeException("Crypto is not Available")
            }

            // This check reads the old "lock_type", so it must run before prefsEditor.apply()
            // below overwrites it. For example, a stored PIN and a new Pattern turn the fake vault
            // off, while PIN to PIN keeps it on.
            val isFakeVaultEnabled = sharedPref.getBoolean("KEY_FAKE_VAULT_ENABLED", false)
            if (isFakeVaultEnabled) {
                val currentLockType = LockType.fromValue(sharedPref.getInt("lock_type", -1))
                if (currentLockType != lockType) {
                    // Turn off the fake vault if the lock type changes.
                    sharedPref.edit().putBoolean("KEY_FAKE_VAULT_ENABLED", false).apply()
                    Toast.makeText(this, R.string.fake_vault_turned_off, Toast.LENGTH_LONG).show()
                }
            }

            // The "files_enc_key_256" entity must match the one passed to decrypt when the key is
            // unwrapped, as SetupFakeVaultActivity does.
            val enLocalEncKey = Base64.encodeToString(
                crypto.encrypt(deviceEncryptionKey, Entity.create("files_enc_key_256")),
                Base64.NO_WRAP
            )

            prefsEditor.putString("symmetric_encrypted_files_encryption_key", enLocalEncKey)
            // The hash is taken of the raw files key, not of the password.
            prefsEditor.putString(
                "hashed_files_encryption_key",
                Base64.encodeToString(AppUtils.sha256(deviceEncryptionKey), Base64.NO_WRAP)
            )
            // Any stored value other than -1 makes PhotoGuardApp.onAppResumed open AuthActivity
            // instead of IntroActivity.
            prefsEditor.putInt("lock_type", lockType.getPreferenceValue())
            prefsEditor.apply()

            // The keys have changed while the vault is locked, so enqueue a worker that uploads
            // the encrypted keys to the private cloud.
            if (sharedPref.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) &&
                !EvneMexApp.requireInstance().isUnlocked
            ) {
                // Queued only when private cloud is on and the app reports the vault as locked.
                // The request waits for a connected network and carries both cloud-work tags.
                val work: OneTimeWorkRequest =
                    OneTimeWorkRequest.Builder(UploadVaultEncryptedKeysWorker::class.java)
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_UPLOAD_VAULT_DATA_WORKER")
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .build()

                WorkManager.getInstance(this@ChangeLockActivity)
                    .beginWith(work)
                    .enqueue()
            }
        } else {
            // Failure path: the log records the lock type and whether the password was empty, but
            // not the password itself.
            val crashlytics = FirebaseCrashlytics.getInstance()
            val message = String.format(
                "Something wrong has happened during intro sign up: type: %s, key empty: %s",
                lockType, key.isEmpty()
            )
            crashlytics.log(message)

            Toast.makeText(
                this, "Something wrong has happened, please try again",
                Toast.LENGTH_LONG
            ).show()

            finish()
        }
    }

    /**
     * Derives a key from the candidate using the stored fake-vault salt and compares it byte by
     * byte with the stored fake-vault value, which SetupFakeVaultActivity saves as the derived key
     * itself. Returns false whenever the fake vault is disabled, without reading the salt.
     */
    private fun matchesFakeVaultPassword(userAuthKey: String): Boolean {
        val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val isFakeVaultEnabled = sharedPref.getBoolean("KEY_FAKE_VAULT_ENABLED", false)

        if (isFakeVaultEnabled) {
            val hashedFakePassword = Base64.decode(
                sharedPref.getString("KEY_FAKE_VAULT_HASHED_PASSWORD", ""), Base64.NO_WRAP
            )

            val fakeVaultSalt = Base64.decode(
                sharedPref.getString("KEY_FAKE_VAULT_PBKDF2_SALT", ""),
                Base64.NO_WRAP
            )

            val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
            builder.setPassword(userAuthKey)
            builder.setSalt(fakeVaultSalt)
            builder.build()

            val passwordHash = builder.cipherKey!!

            if (Arrays.equals(passwordHash, hashedFakePassword)) {
                return true
            }
        }

        return false
    }

    /**
     * Maps the stored lock type to the slide that confirms it; returns null for a null or
     * unmatched type.
     */
    fun createConfirmCurrentLockSlide(type: LockType?): Fragment? {
        return when (type) {
            LockType.Password -> PasswordConfirmFragment()
            LockType.PIN -> IntroConfirmPinFragment()
            LockType.Pattern -> ChangePatternFragment()
            else -> null
        }
    }

    /**
     * Without the chooser page the new lock type is already known from the intent, so the
     * placeholder receives the create slide once the fifth slide attaches. A fifth slide restored
     * during super.onCreate attaches before fourthSlide is assigned, so that case is skipped.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (!showLockChooser) {
            if (fragment is IntroFifthSlideFragment) {
                fourthSlide?.showCreateSlide(lockSlide)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When getEncryptionKey(false) returns null, no slides are added and none of the window or
        // button settings below are applied.
        val key = EvneMexApp.requireInstance().getEncryptionKey(false)
        if (key == null) {
            // Without a key the saved state is not restored.
            super.onCreate(null)
        } else {
            super.onCreate(savedInstanceState)

            val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            // Screenshots and screen previews stay blocked unless the user has allowed them.
            val allowSc: Boolean = sharedPref.getBoolean("allow_screenshots_pref", false)
            if (!allowSc) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }

            val incomingIntent = intent
            // Defaults to true, so a caller must pass false to skip confirming the current lock.
            val shouldConfirmPass = incomingIntent.getBooleanExtra("should_confirm_password", true)

            if (shouldConfirmPass) {
                val currentLockType = LockType.fromValue(sharedPref.getInt("lock_type", -1))
                val currentLockSlide = createConfirmCurrentLockSlide(currentLockType)
                // createConfirmCurrentLockSlide returns null for an unknown stored type, and this !! then
                // throws.
                addSlide(currentLockSlide!!)
            }

            this.showLockChooser =
                incomingIntent.getBooleanExtra("should_show_lock_chooser_page", false)

            if (showLockChooser) {
                addSlide(LockChooserFragment())
            } else {
                // When no chooser is shown, this extra must be present and must be a LockType, or
                // the cast throws.
                val type = incomingIntent.getSerializableExtra("lockType") as LockType

                // Setup the default lock-slide to be whatever the user chose.
                this.lockType = type
                lockSlide = when (lockType) {
                    LockType.Password -> CreatePasswordSlide()
                    LockType.PIN -> IntroCreatePinFragment()
                    LockType.Pattern -> PatternSetupFragment()
                    else -> null
                }
            }

            // Both are added after the optional confirm and chooser slides, so they are the last
            // two pages.
            fifthSlide = IntroFifthSlideFragment()
            fourthSlide = ConfirmLockPlaceHolderFragment()
            addSlide(fourthSlide!!)
            addSlide(fifthSlide!!)

            setVibrate(true)
            setVibrateDuration(30)
            setSkipButtonEnabled(false)
            setOffScreenPageLimitMaxSize()
            setButtonsEnabled(false)
            setIndicatorEnabled(false)
            showSeparator(false)
        }
    }

    override fun onIntroFinished() {
        super.onIntroFinished()

        try {
            // The new secret is checked against the fake vault before anything is written, so a
            // rejected secret leaves the stored lock unchanged.
            if (matchesFakeVaultPassword(password)) {
                val sharedPref =
                    getSharedPreferences("AppPreferences", MODE_PRIVATE)
                // The message names the type stored under "lock_type", which at this point is
                // still the current lock.
                val type = LockType.fromValue(sharedPref.getInt("lock_type", -1))

                val msg = String.format(
                    "You are already using that %s for your fake vault, please pick another %s",
                    type!!.getDisplayName(), type.getDisplayName()
                )
                Toast.makeText(this@ChangeLockActivity, msg, Toast.LENGTH_LONG).show()
                // Finishes with result code 111 and the launching intent instead of RESULT_OK.
                setResult(111, intent)
                finish()
            } else {
                saveNewLock()
                // Repeats saveNewLock's guard, so the success toast and RESULT_OK appear only
                // after the save path ran without throwing. When the guard fails, saveNewLock has
                // already finished the activity.
                if (lockType != null && password.isNotEmpty()) {
                    Toast.makeText(
                        this@ChangeLockActivity, getString(R.string.lock_changed),
                        Toast.LENGTH_LONG
                    ).show()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        } catch (e: Exception) {
            // Any exception from the fake-vault check or the save, such as unavailable crypto,
            // ends here with a toast and finish() and no result set.
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(
                this@ChangeLockActivity,
                "Failed changing the lock",
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }
}
