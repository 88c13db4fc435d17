/*
 * Sets up a decoy vault secret with the same lock type as the real vault, using a create slide
 * marked with KEY_IS_FAKE_VAULT_SETUP and then a confirm slide. When the intro ends, saveFakeVault
 * first uses matchesRealVaultPassword to reject a secret that unlocks the real vault. Otherwise it
 * stores a fresh salt, the key derived from the secret and a fixed data key under the fake-vault
 * preference keys. ChangeLockActivity later checks new secrets against these same stored values.
 */
package com.evnemex.photoguard.activities

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.WindowManager
import android.widget.Toast
import base.BaseIntroActivity
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.Crypto
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.workers.private_cloud.upload.UploadVaultEncryptedKeysWorker
import crypto.CryptoKeyBuilder
import crypto.CryptoProvider
import lock.LockType
import app.intro.password.ConfirmPasswordSlide
import app.intro.password.CreatePasswordSlide
import pattern.PatternConfirmFragment
import pattern.PatternSetupFragment
import app.intro.pin.IntroConfirmPinFragment
import app.intro.pin.IntroCreatePinFragment
import app.vault.AppConstants
import java.util.Arrays
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class SetupFakeVaultActivity : BaseIntroActivity() {
    /**
     * Returns true only if the candidate, combined with the real vault's salt, decrypts the stored
     * wrapped files key and the result equals the key the app instance holds. A wrong password
     * surfaces as an IntegrityException from decrypt and gives false.
     */
    private fun matchesRealVaultPassword(userAuthKey: String): Boolean {
        val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val pbkdf2Salt = Base64.decode(sharedPref.getString("pbkdf2_salt", ""), Base64.NO_WRAP)

        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(userAuthKey)
        builder.setSalt(pbkdf2Salt)
        builder.build()

        val crypto: Crypto = CryptoProvider.get().createDefaultCrypto(builder)
        if (!crypto.isAvailable) {
            throw RuntimeException("Crypto is not Available")
        }

        val encLocalEncKey = Base64.decode(
            sharedPref.getString("symmetric_encrypted_files_encryption_key", ""),
            Base64.NO_WRAP
        )

        val FILE_ENCRYPTION_KEY: ByteArray
        try {
            FILE_ENCRYPTION_KEY = crypto.decrypt(encLocalEncKey, Entity.create("files_enc_key_256"))
        } catch (ex: IntegrityException) {
            return false
        }

        // getEncryptionKey(true) must return non-null here, or the !! below throws.
        val deviceEncryptionKey = EvneMexApp.requireInstance().getEncryptionKey(true)

        return Arrays.equals(FILE_ENCRYPTION_KEY, deviceEncryptionKey!!.cipherKey)
    }

    private fun saveFakeVault() {
        val lockType = lockType
        val key = password

        if (lockType != null && key.isNotEmpty()) {
            // Before we set the fake vault, we must check that the real password is different.
            val authMatchesRealPassword = matchesRealVaultPassword(key)
            // A match ends with result code 111 and nothing is written.
            if (authMatchesRealPassword) {
                val sharedPref = getSharedPreferences("AppPreferences", MODE_PRIVATE)
                // The message names the real vault's stored type, which is the same type onCreate
                // used to build the slides.
                val fakeLockType = LockType.fromValue(sharedPref.getInt("lock_type", -1))

                val msg = String.format(
                    "You are already using that %s for your real vault, please pick another %s",
                    fakeLockType!!.getDisplayName(), fakeLockType.getDisplayName()
                )
                Toast.makeText(this@SetupFakeVaultActivity, msg, Toast.LENGTH_LONG).show()
                setResult(111)
                finish()
                return
            }

            // No setSalt is called, so a fresh salt comes from the builder. It is stored so that
            // ChangeLockActivity.matchesFakeVaultPassword can rebuild the same key.
            val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
            builder.setPassword(key)
            builder.build()

            val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val prefEdit = sharedPref.edit()
            prefEdit.putString("KEY_FAKE_VAULT_PBKDF2_SALT", Base64.encodeToString(builder.salt, Base64.NO_WRAP))
            // The derived key itself is stored under the hashed-password name, and matching
            // compares a newly derived key with these bytes.
            prefEdit.putString("KEY_FAKE_VAULT_HASHED_PASSWORD", Base64.encodeToString(builder.cipherKey, Base64.NO_WRAP))
            // The fake vault's data key is the fixed AppConstants.aesKeyBytes value, not a random
            // one.
            prefEdit.putString("KEY_FAKE_VAULT_DEK", Base64.encodeToString(AppConstants.aesKeyBytes, Base64.NO_WRAP))
            // This method does not set KEY_FAKE_VAULT_ENABLED.
            prefEdit.apply()

            // Upload the changed keys to the private cloud while the vault is locked.
            if (sharedPref.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.requireInstance().isUnlocked) {
                // The same upload request as in ChangeLockActivity, queued only while private
                // cloud is on and the vault reports as locked.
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

                WorkManager.getInstance(this)
                    .beginWith(work)
                    .enqueue()
            }

            setResult(RESULT_OK)
            finish()
        } else {
            val crashlytics = FirebaseCrashlytics.getInstance()
            val message = String.format(
                "Something wrong has happened during intro sign up: type: %s, key empty: %s",
                lockType,
                key.isEmpty()
            )
            crashlytics.log(message)

            Toast.makeText(
                this, "Something wrong has happened, please try again",
                Toast.LENGTH_LONG
            ).show()

            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With a null key, the branch below adds no slides.
        val key = EvneMexApp.requireInstance().getEncryptionKey(false)
        if (key == null) {
            // Without a key the saved state is not restored.
            super.onCreate(null)
        } else {
            super.onCreate(savedInstanceState)

            val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val allowSc: Boolean = sharedPref.getBoolean("allow_screenshots_pref", false)
            if (!allowSc) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }

            // The fake secret uses the real vault's lock type. With -1 or an unknown value,
            // lockSlide stays null and the !! below throws.
            val lockType = LockType.fromValue(sharedPref.getInt("lock_type", -1))
            this.lockType = lockType

            val bundle = Bundle()
            // Passed only to the create slide, to mark it as fake-vault setup.
            bundle.putBoolean("KEY_IS_FAKE_VAULT_SETUP", true)

            val lockSlide = when (lockType) {
                LockType.Password -> CreatePasswordSlide()
                LockType.PIN -> IntroCreatePinFragment()
                LockType.Pattern -> PatternSetupFragment()
                else -> null
            }

            lockSlide!!.setArguments(bundle)
            val confirmLock = when (lockType) {
                LockType.Password -> ConfirmPasswordSlide()
                LockType.PIN -> IntroConfirmPinFragment()
                LockType.Pattern -> PatternConfirmFragment()
                else -> null
            }

            // The create slide comes before the confirm slide.
            addSlide(lockSlide)
            addSlide(confirmLock!!)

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
            // Exceptions from the real-password check or the save, such as unavailable crypto, are
            // reported and end the activity with no result set.
            saveFakeVault()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)

            Toast.makeText(
                this@SetupFakeVaultActivity, "Failed to create fake vault",
                Toast.LENGTH_LONG
            ).show()

            finish()
        }
    }

    companion object {
        /**
         * Has the same value as Activity.RESULT_CANCELED.
         */
        const val NO_RESULT: Int = 0
    }
}
