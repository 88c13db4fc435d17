/*
 * Intro slide where the user re-types their password. Each policy check reads the text field and
 * verifies it against stored key material. Verification rebuilds a 256-bit key from the password
 * and a stored salt, then decrypts the stored file encryption key with it. It then compares that
 * key's SHA-256 with a stored hash, and a failed integrity check counts as a wrong password. Enter
 * or the keyboard's Next action clicks the host's Next button, and leaving the slide clears the
 * field.
 */
package app.auth

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.Crypto
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.evnemex.EvneMexApp
import base.BaseIntroActivity
import app.intro.IntroSlideFragment
import crypto.CryptoKeyBuilder
import crypto.CryptoProvider
import app.vault.AppUtils
import app.viewbinding.ReenterPasswordBinding
import java.util.Arrays

/**
 * A [Fragment] to enter and confirm your password.
 */
class PasswordConfirmFragment : IntroSlideFragment() {

    private var binding: ReenterPasswordBinding? = null
    private fun requireBinding() = binding!!
    override fun isPolicyRespected(): Boolean {
        // Nothing is cached: every call reruns key building and decryption on the current text.
        val password = requireBinding().confirmPasswordEditText.text!!.toString()
        return checkPassword(password)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ReenterPasswordBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onSlideDeselected() {
        // Clearing the field means a return to the slide starts empty.
        requireBinding().confirmPasswordEditText.text!!.clear()
        AppUtils.hideKeyboard(activity) // hide keyboard
    }

    override fun onSlideSelected() {}

    override fun onUserIllegallyRequestedNextPage() {
        val errorMsg = "Wrong Password. Try again."
        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A hardware Enter key or the soft keyboard's Next action is routed through the Next
        // button, so the same policy check runs.
        binding!!.confirmPasswordEditText.setOnEditorActionListener { _, actionId, event ->
            if (
                event != null && event.keyCode == KeyEvent.KEYCODE_ENTER ||
                actionId == EditorInfo.IME_ACTION_NEXT // the keyboard's Next action
            ) {
                (activity as BaseIntroActivity).getNextButton().performClick()
            }

            // Returning false leaves the event unconsumed, so the editor's default handling still
            // happens.
            false
        }
    }

    /**
     * checks if password is correct
     * @param password a [String] to be checked.
     */
    fun checkPassword(password: String): Boolean {
        val pref = EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val pbkdf2Salt = Base64.decode(pref.getString("pbkdf2_salt", ""), Base64.NO_WRAP)
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(password)
        builder.setSalt(pbkdf2Salt)
        builder.build()
        val crypto: Crypto = CryptoProvider.get().createDefaultCrypto(builder)
        // Check for whether the crypto functionality is available
        if (!crypto.isAvailable()) {
            throw RuntimeException("Crypto is not Available")
        }
        val encryptedSymmetricKey256 = Base64.decode(
            pref.getString("symmetric_encrypted_files_encryption_key",""), Base64.NO_WRAP)
        val unencryptedSymmetricKey256: ByteArray
        try {
            unencryptedSymmetricKey256 = crypto.decrypt(encryptedSymmetricKey256, Entity.create("files_enc_key_256"))
        } catch (e: IntegrityException) {
            // A wrong password yields a wrong key, so decryption fails its integrity check and
            // counts as a mismatch.
            return false
        }
        val fileKeyHashed256 = Base64.decode(
            pref.getString("hashed_files_encryption_key",""), Base64.NO_WRAP)
        return Arrays.equals(AppUtils.sha256(unencryptedSymmetricKey256), fileKeyHashed256)
    }
}
