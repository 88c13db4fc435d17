/*
 * Intro slide that lets the user move on only after drawing the current pattern and having it
 * checked against the stored keys. Each completed pattern becomes a string through
 * PatternLockUtils and goes to checkPattern. On success patternVerified is set, which
 * isPolicyRespected returns, and then the host's next button is pressed. Leaving the slide clears
 * both the grid and the flag, so coming back needs the pattern again. The bindings live from
 * onCreateView to onDestroyView.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.intro.IntroSlideFragment
import app.vault.AppUtils
import app.viewbinding.PatternLockBinding
import app.viewbinding.ReenterPatternBinding
import base.BaseIntroActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.evnemex.EvneMexApp
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import crypto.CryptoKeyBuilder
import crypto.CryptoProvider
import java.util.Arrays

/**
 * Slide of ChangeLockActivity: draw the current pattern to confirm it before a new lock is set.
 * The check is the same as the PIN and password confirm slides: the pattern must unwrap the
 * stored file key.
 */
class ChangePatternFragment : IntroSlideFragment() {

    /**
     * Gate returned by isPolicyRespected; it becomes true only after checkPattern passes.
     */
    private var patternVerified = false
    private var binding: ReenterPatternBinding? = null
    /**
     * Bound over the same root as binding, for the pattern grid inside that layout.
     */
    private var patternBinding: PatternLockBinding? = null

    private val patternListener = object : PatternLockViewListener {
        override fun onStarted() {}

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {}

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            val patternLockView = patternBinding!!.patternLockView
            if (checkPattern(PatternLockUtils.patternToString(patternLockView, pattern))) {
                // Set before the click, so the host's policy check already sees the slide as
                // passed.
                patternVerified = true
                (activity as BaseIntroActivity).getNextButton().performClick()
            } else {
                Toast.makeText(activity, "Wrong Pattern. Try again.", Toast.LENGTH_LONG).show()
                patternLockView.setViewMode(PatternLockView.WRONG)
            }
        }

        override fun onCleared() {}
    }

    override fun isPolicyRespected(): Boolean {
        return patternVerified
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ReenterPatternBinding.inflate(inflater, container, false)
        patternBinding = PatternLockBinding.bind(binding!!.root)
        patternBinding!!.patternLockView.addPatternLockListener(patternListener)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both bindings are dropped with the view, so the fragment keeps no views while its view
        // is gone.
        binding = null
        patternBinding = null
    }

    override fun onSlideDeselected() {
        patternBinding?.patternLockView?.clearPattern()
        patternVerified = false
    }

    override fun onSlideSelected() {}

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(activity, "Draw your current pattern", Toast.LENGTH_LONG).show()
    }

    /**
     * True when the pattern, with the stored salt, unwraps the file key whose hash is stored.
     */
    fun checkPattern(pattern: String): Boolean {
        val pref = EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Every stored value is Base64 without line wraps and is read fresh from the prefs on each
        // check.
        val pbkdf2Salt = Base64.decode(pref.getString("pbkdf2_salt", ""), Base64.NO_WRAP)
        // The builder gets the 256-bit key config, the pattern as password and the stored salt,
        // and is built before CryptoProvider makes a crypto from it.
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(pattern)
        builder.setSalt(pbkdf2Salt)
        builder.build()
        val crypto = CryptoProvider.get().createDefaultCrypto(builder)
        val encryptedKey = Base64.decode(
            pref.getString("symmetric_encrypted_files_encryption_key", ""), Base64.NO_WRAP)
        val fileKey: ByteArray
        try {
            // A wrong pattern gives a key under which the stored key fails its integrity check;
            // that case returns false below, while other exceptions leave the method.
            fileKey = crypto.decrypt(encryptedKey, Entity.create("files_enc_key_256"))
        } catch (e: IntegrityException) {
            return false
        }
        val fileKeyHashed = Base64.decode(pref.getString("hashed_files_encryption_key", ""), Base64.NO_WRAP)
        // Decryption alone is not the answer: the SHA-256 of the unwrapped key, as AppUtils.sha256
        // gives it, must equal the stored hash byte for byte.
        return Arrays.equals(AppUtils.sha256(fileKey), fileKeyHashed)
    }
}
