/*
 * Asks the user for the vault recovery key and, if it is correct, recovers the data encryption key
 * and hands it to the app. verifyRecoveryKey derives a 256-bit key from the typed text and a
 * stored salt, then compares its SHA-256 hash with a stored hash. On a match it decrypts the
 * stored encrypted DEK with that same derived key. The host context must implement
 * OnRecoveryKeyVerifiedListener, which is told when verification succeeds. The verify button is
 * rewired in onResume, so a wrong key keeps the dialog open.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.firebase.auth.FirebaseAuth
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import crypto.CryptoProvider
import crypto.CryptoKeyBuilder
import crypto.VaultKey
import app.vault.AppUtils

class VaultRecoveryKeyDialog : DialogFragment() {
    /**
     * Called on the hosting context after the decrypted key has been set on the app and before the
     * dialog is cancelled.
     */
    interface OnRecoveryKeyVerifiedListener {
        fun onRecoveryKeyVerified()
    }

    private var listener: OnRecoveryKeyVerifiedListener? = null
    private lateinit var recoveryKeyEditText: EditText

    private fun verifyRecoveryKey(view: View) {
        val app = EvneMexApp.requireInstance()
        val sharedPreferences = app.getSharedPreferences(
            "AppPreferences",
            Context.MODE_PRIVATE
        )
        // apply runs build() on the builder itself, so keyBuilder comes back already derived from
        // password and salt and can later be passed to createDefaultCrypto.
        val keyBuilder = CryptoKeyBuilder(CryptoConfig.KEY_256).apply {
            setPassword(recoveryKeyEditText.text.toString())
            setSalt(
                Base64.decode(
                    sharedPreferences.getString(
                        "KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY",
                        ""
                    ), Base64.NO_WRAP
                )
            )
            build()
        }

        // Only hashes of the derived key are compared, and contentEquals compares the two byte
        // arrays element by element.
        val enteredKeyHash = AppUtils.sha256(keyBuilder.cipherKey)
        val storedKeyHash = Base64.decode(
            sharedPreferences.getString(
                "KEY_HASHED_RECOVERY_KEY_ENCRYPTION_KEY",
                ""
            ), Base64.NO_WRAP
        )

        if (!enteredKeyHash.contentEquals(storedKeyHash)) {
            // On a mismatch the user gets haptic feedback whatever the system setting is, a shake
            // on the field and a toast, and the dialog stays open for another attempt.
            dialog?.window?.decorView?.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
            val shake = AnimationUtils.loadAnimation(context, R.anim.shake_error)
            recoveryKeyEditText.startAnimation(shake)
            Toast.makeText(
                app,
                getString(R.string.wrong_recovery_key),
                Toast.LENGTH_LONG
            ).show()
        } else {
            val symEncryptedDek = Base64.decode(
                sharedPreferences.getString(
                    "KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY",
                    ""
                ), Base64.NO_WRAP
            )
            // The entity label must match the one used when this DEK was encrypted.
            val decryptedDecKey = CryptoProvider.get()
                .createDefaultCrypto(keyBuilder)
                .decrypt(symEncryptedDek, Entity.create("file_enc_key_vault_recovery"))

            // Hand the decrypted DEK to the app
            app.setEncryptionKey(VaultKey(decryptedDecKey, CryptoConfig.KEY_256))

            // Notify the listener
            listener?.onRecoveryKeyVerified()
            dialog?.cancel()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setTitle(getString(R.string.enter_recovery_key))

        val inflater = LayoutInflater.from(context)
        val customLayout =
            inflater.inflate(R.layout.fragment_enter_recovery_key_dialog, null)

        // Fill in the recovery key message with the current user's details
        val recoveryKeySentTo =
            customLayout.findViewById<TextView>(R.id.enter_recovery_key_txt_view)
        recoveryKeySentTo.text = getString(
            R.string.recovery_key_has_been_sent,
            FirebaseAuth.getInstance().currentUser!!.email
        )

        dialogBuilder.setView(customLayout)

        recoveryKeyEditText = customLayout.findViewById(R.id.recovery_key_edit_text)
        recoveryKeyEditText.hint = "RK-XXXX-XXXX-XXXX"

        // Passing a null listener leaves AlertDialog's default of dismissing on click, which
        // onResume replaces.
        dialogBuilder.setPositiveButton(getString(R.string.verify), null)

        // Create the AlertDialog object and return it
        val dialog = dialogBuilder.create()

        // This prevents the dialog to get closed when touched outside its boundaries
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement OnRecoveryKeyVerifiedListener.
        listener = context as OnRecoveryKeyVerifiedListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()

        val dialog = dialog as AlertDialog?
        val positiveButton = dialog!!.getButton(Dialog.BUTTON_POSITIVE)
        // The button exists only once the dialog is shown, which has happened by onResume. Setting
        // the listener directly on the button bypasses the automatic dismiss, so only a verified
        // key closes the dialog.
        positiveButton.setOnClickListener { view -> this.verifyRecoveryKey(view) }
    }
}
