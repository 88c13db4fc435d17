/*
 * Provides the intro slide where the user picks a four-digit PIN. When the PinLockView reports the
 * fourth digit, the listener hands the PIN to the host BaseIntroActivity, sets pinCreated and
 * clicks the activity's next button for the user. isPolicyRespected reports pinCreated, and
 * leaving the slide resets the view and the flag. A boolean argument swaps the heading text for
 * fake-vault setup.
 */
package app.intro.pin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import base.BaseIntroActivity
import app.intro.IntroSlideFragment
import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockView
import com.evnemex.photoguard.R
import com.andrognito.pinlockview.PinLockListener

class IntroCreatePinFragment : IntroSlideFragment() {
    var pinCreated = false
    private lateinit var mPinLockView: PinLockView
    private lateinit var mIndicatorDots: IndicatorDots

    companion object {

    }

    private val pinListener = object : PinLockListener {
        override fun onPinChange(pinLength: Int, intermediatePin: String) {
            Log.d(
                "IntroEnterPINFragment",
                "Pin changed, new length $pinLength"
            )
        }

        override fun onComplete(pin: String) {
            // The flag is set before the click, so any check of isPolicyRespected made while the
            // click is handled already sees true.
            pinCreated = true
            (activity as BaseIntroActivity).setPin(pin)
            (activity as BaseIntroActivity).getNextButton().performClick()
            Log.d("IntroEnterPINFragment", "Pin complete")
        }

        override fun onEmpty() {
            Log.d("IntroEnterPINFragment", "Pin empty")
        }
    }

    override fun isPolicyRespected(): Boolean {
        return pinCreated
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(activity, "Pin length must be 4", Toast.LENGTH_LONG).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_intro_create_pin, container, false)
        mPinLockView = v.findViewById(R.id.pin_lock_view)
        mIndicatorDots = v.findViewById(R.id.indicator_dots)
        mPinLockView.attachIndicatorDots(mIndicatorDots)
        mPinLockView.setPinLockListener(pinListener)
        mPinLockView.setPinLength(4)
        mPinLockView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
        mIndicatorDots.setIndicatorType(IndicatorDots.TYPE_FIXED)

        // Arguments may be null, and a missing key reads as false; either way the default heading
        // stays.
        val args = arguments
        if (args != null) {
            val isFake = args.getBoolean("KEY_IS_FAKE_VAULT_SETUP", false)
            if (isFake) {
                val textView = v.findViewById<TextView>(R.id.createPinTxtView)
                textView.setText(R.string.create_a_pin_to_lock_your_fake_vault)
            }
        }
        return v
    }

    /**
     * Only the view and flag are reset; the PIN already passed to setPin stays in the activity
     * until a new one is entered.
     */
    override fun onSlideDeselected() {
        mPinLockView.resetPinLockView()
        pinCreated = false
    }

    override fun onSlideSelected() {}

}
