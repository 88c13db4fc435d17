/*
 * Creates a vault recovery key. A fresh token and 32 random salt bytes feed a CryptoKeyBuilder,
 * and the resulting crypto encrypts the app's current cipher key. The token is then registered
 * with the createVaultRecoveryKey Firebase callable function. The coroutine runs on the main
 * thread and fetches the Firebase Installations token on an IO thread. Only after the callable
 * succeeds are the salt, a SHA-256 hash of the derived cipher key and the encrypted key written to
 * the AppPreferences file. The token goes to the server and is never stored in the preferences.
 */
package app.vault

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.installations.FirebaseInstallations
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import crypto.CryptoProvider
import crypto.SecureRandomProvider
import crypto.CryptoKeyBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Everything before the launch runs synchronously on the caller's thread, so the derivation and
 * encryption finish before any network work. A missing encryption key stops the flow here, before
 * any dialog or request.
 */
fun createVaultRecoveryKeyAndSend(context: Context?, callback: RecoveryKeyCallback?) {
    val partialPasswordForServer = SecurityUtils.generateToken("-", 3, 4)
    val random = SecureRandomProvider.create()
    // These random bytes serve as the salt. They are the only derivation input kept locally,
    // stored as Base64 after a successful call.
    val keyBytes = ByteArray(32)
    random.nextBytes(keyBytes)
    val cryptoKeyBuilder = CryptoKeyBuilder(CryptoConfig.KEY_256)
    cryptoKeyBuilder.setPassword(partialPasswordForServer)
    cryptoKeyBuilder.setSalt(keyBytes)
    cryptoKeyBuilder.build()
    val crypto = CryptoProvider.get().createDefaultCrypto(cryptoKeyBuilder)
    // The call is made with shouldThrowIfNull = true, and the !! throws anyway if null still comes
    // back.
    val key = EvneMexApp.requireInstance().getEncryptionKey(shouldThrowIfNull = true)!!
    // Decrypting this value needs the same Entity name, file_enc_key_vault_recovery.
    val encryptedKey =
        crypto.encrypt(key.getCipherKey(), Entity.create("file_enc_key_vault_recovery"))

    // With a null context no dialog is shown; the toasts always use the application instance
    // instead.
    val progressDialog: ProgressDialog? = context?.let { ProgressDialog(it, R.style.TransparentBackgroundDialogTheme) }
    progressDialog?.setCancelable(false)
    progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)

    val functions = FirebaseFunctions.getInstance()
    GlobalScope.launch(Dispatchers.Main) {
        val data = hashMapOf<String, String>()

        try {
            // Tasks.await blocks, so it runs on Dispatchers.IO while the surrounding coroutine
            // stays on Main for the UI calls. getToken(false) allows a cached token to be
            // returned.
            val token = GlobalScope.async(Dispatchers.IO) {
                Tasks.await(
                    FirebaseInstallations.getInstance().getToken(false)
                )
            }.await()
            data["deviceToken"] = token.token
        } catch (t: Exception) {
            Toast.makeText(
                EvneMexApp.requireInstance(),
                "Unable to retrieve token.",
                Toast.LENGTH_LONG
            ).show()
            FirebaseCrashlytics.getInstance().recordException(t)
            progressDialog?.dismiss()
            return@launch
        }
        data["partial_password"] = partialPasswordForServer
        // The dialog appears only once the token is in hand. The continuation dismisses it first,
        // whichever way the call ends.
        progressDialog?.show()
        // continueWith without an executor runs its block on the main thread, so the toasts and
        // the callback run on the UI thread.
        functions
            .getHttpsCallable("createVaultRecoveryKey")
            .call(data)
            .continueWith { task ->
                progressDialog?.dismiss()
                if (!task.isSuccessful) {
                    val e = task.exception
                    if (e is FirebaseFunctionsException) {
                        // INTERNAL errors are shown with the exception's full string and recorded
                        // in Crashlytics. Other function error codes show only their message and
                        // are not recorded.
                        if (e.code == FirebaseFunctionsException.Code.INTERNAL) {
                            Toast.makeText(
                                EvneMexApp.requireInstance(),
                                String.format(
                                    "An internal error occurred: %s",
                                    e
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                            if (e != null) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        } else {
                            Toast.makeText(
                                EvneMexApp.requireInstance(),
                                e.message,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        // Failures that are not FirebaseFunctionsException get the same generic
                        // toast, including when the exception is null. Only a non-null exception
                        // is recorded.
                        Toast.makeText(
                            EvneMexApp.requireInstance(),
                            String.format(
                                "An internal error occurred: %s",
                                e
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                        if (e != null) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                } else {
                    val context = EvneMexApp.requireInstance()
                    val prefs =
                        context.getSharedPreferences(
                            "AppPreferences",
                            Context.MODE_PRIVATE
                        )
                    // Preferences are written only on success, so a failed call leaves any earlier
                    // recovery values as they were. apply() updates memory at once and writes to
                    // disk later, so onSuccess already sees the new values.
                    val edit = prefs.edit()
                    edit.putBoolean("enable_vault_recovery", true)
                    edit.putString("KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY", Base64.encodeToString(keyBytes, Base64.NO_WRAP))
                    // A SHA-256 hash of the derived cipher key is stored rather than the key
                    // itself.
                    edit.putString("KEY_HASHED_RECOVERY_KEY_ENCRYPTION_KEY", Base64.encodeToString(AppUtils.sha256(cryptoKeyBuilder.getCipherKey()), Base64.NO_WRAP))
                    edit.putString("KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY", Base64.encodeToString(encryptedKey, Base64.NO_WRAP))
                    edit.apply()
                    callback?.onSuccess()

                    // The analytics event is logged after the callback, with the fixed content
                    // value create_recovery_key.
                    val bundle = Bundle()
                    bundle.putString("content", "create_recovery_key")
                    FirebaseAnalytics.getInstance(context).logEvent("vault_recovery", bundle)
                }
            }
    }
}
