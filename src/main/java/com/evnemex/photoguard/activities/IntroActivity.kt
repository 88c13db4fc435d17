/*
 * Runs first-time setup through welcome, lock choice, lock confirmation and permission slides,
 * then creates the vault when the intro ends. saveVault generates a random 256-bit files key and
 * encrypts it under a key derived from the chosen password. It writes the salt, the wrapped key,
 * the key hash and the lock type to AppPreferences before opening the database. When private cloud
 * is enabled, both onSlideChanged and onIntroFinished send the user to AuthActivity without
 * creating a vault. The two placeholder fragments are kept in fields so that onSlideChanged can
 * check which lock delegate the confirm placeholder holds.
 */
package com.evnemex.photoguard.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.fragment.app.Fragment
import base.BaseIntroActivity
import chooser.LockChooserFragment
import chooser.WelcomeFragment
import com.facebook.crypto.Crypto
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.AuthActivity
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import crypto.CryptoKeyBuilder
import crypto.CryptoProvider
import crypto.SecureRandomProvider
import intro.IntroSlide
import pattern.PatternSetupFragment
import permissions.PermissionsFragment
import app.intro.pin.IntroCreatePinFragment
import app.onboarding.ConfirmLockPlaceHolderFragment
import app.onboarding.IntroFifthSlideFragment
import app.vault.AppUtils

class IntroActivity : BaseIntroActivity() {

    /**
     * Assigned in onCreate before the slides are added; reading either one earlier throws.
     */
    lateinit var fifthLockPlaceHolderFragment: IntroFifthSlideFragment
    lateinit var fourthLockPlaceHolderFragment: ConfirmLockPlaceHolderFragment

	/**
	 * Returns true after writing the vault keys and opening the database. When the lock type is
	 * null or the password is empty, it logs, shows a toast, finishes and returns false, so the
	 * caller must not navigate on false.
	 */
	private fun saveVault(): Boolean {
        val lockType = lockType
        val key = password

        if (lockType != null && key.isNotEmpty()) {
            val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
            builder.setPassword(key)
            builder.build()

            val sharedPref = getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            editor.putString("pbkdf2_salt", Base64.encodeToString(builder.salt, Base64.NO_WRAP))

            val random = SecureRandomProvider.create()
            // A fresh random files key. Nothing existing is encrypted again, so this path replaces
            // any wrapped key already stored under these preference names.
            val primaryKey = ByteArray(32) // 32 bytes = 256 bits
            random.nextBytes(primaryKey)

            val crypto: Crypto = CryptoProvider.get().createDefaultCrypto(builder)
            if (!crypto.isAvailable) {
                throw RuntimeException("Crypto is not Available")
            }

            // Encrypt the primary key with the key from the pin and save it to the shared preferences.
            val enLocalEncKey = Base64.encodeToString(
                crypto.encrypt(primaryKey, Entity.create("files_enc_key_256")),
                Base64.NO_WRAP
            )

            editor.putString("symmetric_encrypted_files_encryption_key", enLocalEncKey)
            // Stored as the SHA-256 of the raw key, the same form ChangeLockActivity writes.
            editor.putString(
                "hashed_files_encryption_key",
                Base64.encodeToString(AppUtils.sha256(primaryKey), Base64.NO_WRAP)
            )
            // Writing a lock type other than -1 makes PhotoGuardApp.onAppResumed route to
            // AuthActivity instead of back to this activity.
            editor.putInt("lock_type", lockType.getPreferenceValue())
            editor.apply()

            // Create the database.
            AppDatabase.getDatabase(this)
            return true
        } else {
            val crashlytics = FirebaseCrashlytics.getInstance()
            val message = String.format(
                "Something wrong has happened during intro sign up: type: %s, key empty: %s",
                lockType,
                key.isEmpty()
            )
            crashlytics.log(message)

            Toast.makeText(
                this@IntroActivity, "Something wrong has happened, please try again",
                Toast.LENGTH_LONG
            ).show()

            finish()
            return false
        }
    }

    /**
     * Opens AuthActivity and finishes this activity, so the intro is removed from the back stack.
     */
    private fun goToAuth() {
        val authIntent = Intent(this@IntroActivity, AuthActivity::class.java)
        startActivity(authIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

        // Mark the vault keys migration as done.
        EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            .edit().putBoolean("DID_MIGRATE_SAFE_OVERRIDE_VAULT_KEYS", true).apply()

		// Created before addSlide, so both fields are set before onSlideChanged first reads
		// fourthLockPlaceHolderFragment.
		this.fifthLockPlaceHolderFragment = IntroFifthSlideFragment()
        this.fourthLockPlaceHolderFragment = ConfirmLockPlaceHolderFragment()

        addSlide(WelcomeFragment())
        addSlide(LockChooserFragment())
		addSlide(fourthLockPlaceHolderFragment)
        addSlide(fifthLockPlaceHolderFragment)

		// Below Android 10, an extra slide is added before the permissions slide and
		// WRITE_EXTERNAL_STORAGE is requested. On Android 10 and above, the permissions slide
		// follows the fifth slide directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			addSlide(IntroSlide())
		}

		addSlide(PermissionsFragment())

		// Needed to show the storage permissions prompt.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			askForPermissions(
					arrayOf(
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			), 5
			)
		}

		setVibrate(true)
		setVibrateDuration(30)

		setSkipButtonEnabled(false)
		setOffScreenPageLimitMaxSize()
	}

	public override fun onIntroFinished() {
		super.onIntroFinished()

        val shouldCheckCloud = getSharedPreferences(
			"AppPreferences",
			Context.MODE_PRIVATE
		).getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)

		// With private cloud off, the vault is created locally. A thrown exception is reported,
		// shown as a toast and ends the activity without going to AuthActivity.
		if (!shouldCheckCloud) {
            try {
				// Make sure that the media cache dir is created.
                AppUtils.getMediaCacheDir().mkdirs()

                // Create the vault; a failed save has already told the user and finished.
                if (!saveVault()) {
                    return
                }
            } catch (e: Exception) {
				FirebaseCrashlytics.getInstance().recordException(e)

				Toast.makeText(
                    this@IntroActivity, "Failed creating the vault",
					Toast.LENGTH_LONG
				).show()

                finish()
                return
            }

            goToAuth()
        } else {
            // With private cloud on, no local keys are written before moving to AuthActivity.
            Toast.makeText(this, "Won't create vault while private cloud is on.", Toast.LENGTH_LONG)
                .show()

            goToAuth()
        }
    }

    public override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)

        val shouldCheckCloud = getSharedPreferences(
            "AppPreferences",
            Context.MODE_PRIVATE
        ).getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)

        // Checked on every slide change, so while private cloud is enabled the first page move
        // leaves the intro for AuthActivity.
        if (shouldCheckCloud) {
            Toast.makeText(this, "Retrieving data from cloud, please wait.", Toast.LENGTH_LONG)
                .show()
            goToAuth()
            return
        }

        // On the permissions slide, swiping and the system back button are locked and the buttons
        // are disabled.
        if (newFragment is PermissionsFragment) {
            showSeparator(true)
            setButtonsEnabled(false)
            setSystemBackButtonLocked(true)
            setSwipeLock(true)
        } else if (newFragment is ConfirmLockPlaceHolderFragment || newFragment is IntroFifthSlideFragment) {
            // For PIN and pattern delegates, the separator and buttons are hidden. With any other
            // delegate, such as password, the button state from the previous slide is left as it
            // was.
            if (fourthLockPlaceHolderFragment.delegate is IntroCreatePinFragment || fourthLockPlaceHolderFragment.delegate is PatternSetupFragment) {
                showSeparator(false)
                setButtonsEnabled(false)
            }
        } else {
            showSeparator(true)
            setButtonsEnabled(true)
        }
    }

	/**
	 * Called by the base intro's permission handling; it only informs the user.
	 */
	override fun onUserDeniedPermission(permissionName: String) {
		Toast.makeText(
                this@IntroActivity,
                "You must allow $permissionName in order to continue",
                Toast.LENGTH_LONG
			)
			.show()
	}

	override fun onUserDisabledPermission(permissionName: String) {
		Toast.makeText(
                this@IntroActivity,
                "Please go to Settings and allow $permissionName permission in the App Settings",
                Toast.LENGTH_LONG
			)
			.show()
	}

}
