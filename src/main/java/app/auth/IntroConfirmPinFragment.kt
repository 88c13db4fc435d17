/*
 * Intro slide where the user re-enters a four-digit PIN. The PIN lock view reports each finished
 * entry to pinLockListener, which verifies it with checkPin. On a match it sets pinVerified and
 * clicks the host activity's Next button. checkPin rebuilds a 256-bit key from the PIN and a
 * stored salt, decrypts the stored file encryption key with it, and compares that key's SHA-256
 * hash with a stored hash. pinVerified is what isPolicyRespected reports, and it is cleared
 * whenever the slide is left.
 */
package app.auth

import com.andrognito.pinlockview.IndicatorDots
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.Crypto
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import base.BaseIntroActivity
import app.intro.IntroSlideFragment
import crypto.CryptoKeyBuilder
import com.andrognito.pinlockview.PinLockListener
import crypto.CryptoProvider
import app.vault.AppUtils
import app.viewbinding.PinLockBinding
import app.viewbinding.ReenterPinBinding
import java.util.Arrays

/**
 * A [Fragment] to enter and confirm your PIN.
 */
class IntroConfirmPinFragment : IntroSlideFragment() {
    val TAG = "IntroConfirmPINFragment"
    /**
     * Set only after checkPin succeeds and reset by onSlideDeselected; it is the slide's whole
     * policy result.
     */
    var pinVerified = false
    private var binding: ReenterPinBinding? = null
    /**
     * Attached to the PIN view in onViewCreated; onComplete fires once four digits have been
     * entered.
     */
    private val pinLockListener = object: PinLockListener {

        override fun onPinChange(length: Int, intermediatePin: String) {
            Log.d(TAG, "Pin changed, new length $length")
        }

        override fun onComplete(pin: String) {
            val isCorrectPin = checkPin(pin)
            if (isCorrectPin) {
                // Set before the Next click, so isPolicyRespected already returns true for any
                // check that the click triggers.
                pinVerified = true
                (activity as BaseIntroActivity).getNextButton().performClick()
                Log.d(TAG, "Pin complete")
            } else {
                Toast.makeText(
                    activity, "Wrong Pin. Try again.",
                    Toast.LENGTH_LONG
                ).show()
                (activity as BaseIntroActivity).onWrongPin()
            }
            // Runs after both outcomes, so the dots clear after every completed entry, right or
            // wrong.
            requirePinBinding().pinLockView.resetPinLockView()
        }

        override fun onEmpty() {
            Log.d(TAG, "Pin empty")
        }
    }

    override fun isPolicyRespected(): Boolean {
        return pinVerified
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ReenterPinBinding.inflate(inflater, container, false)
        // Binds the pin-lock views from the same root as the slide layout; both references are
        // cleared together in onDestroyView.
        pinBinding = PinLockBinding.bind(requireBinding().root)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        pinBinding = null
    }

    override fun onSlideDeselected() {
        requirePinBinding().pinLockView.resetPinLockView()
        // Leaving the slide discards the verification, so coming back needs the PIN to be entered
        // again.
        pinVerified = false
    }

    override fun onSlideSelected() {}

    override fun onUserIllegallyRequestedNextPage() {
        val errorMsg = "Pin length must be 4"
        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requirePinBinding().pinLockView.attachIndicatorDots(requirePinBinding().indicatorDots)
        requirePinBinding().pinLockView.setPinLockListener(pinLockListener)
        // Entry completes after four digits, which is the length the message in
        // onUserIllegallyRequestedNextPage refers to.
        requirePinBinding().pinLockView.setPinLength(4)
        requirePinBinding().pinLockView.setTextColor(
            ContextCompat.getColor(
                (requireActivity()), R.color.white)
        )
        requirePinBinding().indicatorDots.setIndicatorType(IndicatorDots.TYPE_FIXED)
    }

    /**
     * checks if password is correct
     * @param password a [String] to be checked.
     */
    fun checkPin(password: String): Boolean {
        val pref = EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // The stored salt is Base64 without line wraps; the builder combines it with the PIN to
        // produce the key.
        val pbkdf2Salt = Base64.decode(pref.getString("pbkdf2_salt", ""), Base64.NO_WRAP)
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(password)
        builder.setSalt(pbkdf2Salt)
        builder.build()
        val crypto: Crypto = CryptoProvider.get().createDefaultCrypto(builder)
        // Check for whether the crypto functionality is available
        if (!crypto.isAvailable()) {
            // An unavailable crypto backend is raised as an error rather than reported as a wrong
            // PIN.
            throw RuntimeException("Crypto is not Available")
        }
        val encryptedSymmetricKey256 = Base64.decode(
            pref.getString("symmetric_encrypted_files_encryption_key",""), Base64.NO_WRAP)
        val unencryptedSymmetricKey256: ByteArray
        try {
            // A wrong PIN gives a wrong key, so decryption fails its integrity check and the catch
            // returns false; the entity passed here takes part in that check.
            unencryptedSymmetricKey256 = crypto.decrypt(encryptedSymmetricKey256, Entity.create("files_enc_key_256"))
        } catch (e: IntegrityException) {
            return false
        }
        val fileKeyHashed256 = Base64.decode(
            pref.getString("hashed_files_encryption_key",""), Base64.NO_WRAP)
        // A second check after decryption: the decrypted key's SHA-256 must equal the stored hash
        // byte for byte.
        return Arrays.equals(AppUtils.sha256(unencryptedSymmetricKey256), fileKeyHashed256)
    }

    private var pinBinding: PinLockBinding? = null
    /**
     * Throws NullPointerException if called before onCreateView or after onDestroyView.
     */
    private fun requireBinding() = binding!!
    private fun requirePinBinding() = pinBinding!!

}
