/*
 * Provides the intro slide where the user re-enters a four-digit PIN and checks it against the PIN
 * the host BaseIntroActivity already holds. The PinLockView hands each finished entry to the
 * listener, which compares it, sets pinConfirmed on a match and tells the activity of a match or
 * mismatch. isPolicyRespected reports that flag, and leaving the slide clears both the entry and
 * the flag, so the user must confirm again on return.
 */
package app.intro.pin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import base.BaseIntroActivity
import app.intro.IntroSlideFragment
import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockView
import com.evnemex.photoguard.R
import com.andrognito.pinlockview.PinLockListener

class IntroConfirmPinFragment : IntroSlideFragment() {
    var pinConfirmed = false
    private lateinit var mPinLockView: PinLockView

    companion object {

    }

    private val pinListener = object : PinLockListener {
        override fun onPinChange(pinLength: Int, intermediatePin: String) {
            Log.d(
                "IntroConfirmPINFragment",
                "Pin changed, new length $pinLength"
            )
        }

        override fun onComplete(pin: String) {
            // The host is cast to BaseIntroActivity, so this slide only works inside that
            // activity; the earlier PIN is read from it.
            val pinBefore = (activity as BaseIntroActivity).getPin()
            if (pinBefore == pin) {
                pinConfirmed = true
                (activity as BaseIntroActivity).onPinConfirmed()
                Log.d("IntroConfirmPINFragment", "Pin complete")
            } else {
                Toast.makeText(activity, "Pins do not match", Toast.LENGTH_LONG).show()
                (activity as BaseIntroActivity).onPinMismatch()
            }
            // The reset runs on both branches, so the dots are cleared after a match as well as
            // after a mismatch.
            mPinLockView.resetPinLockView()
        }

        override fun onEmpty() {
            Log.d("IntroConfirmPINFragment", "Pin empty")
        }
    }

    override fun isPolicyRespected(): Boolean {
        return pinConfirmed
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(activity, "Pin length must be 4", Toast.LENGTH_LONG).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_intro_confirm_pin, container, false)
        mPinLockView = v.findViewById(R.id.pin_lock_view)
        val indicatorDots: IndicatorDots = v.findViewById(R.id.indicator_dots)

        mPinLockView.attachIndicatorDots(indicatorDots)
        mPinLockView.setPinLockListener(pinListener)
        // With a length of 4, onComplete fires as the fourth digit is entered.
        mPinLockView.setPinLength(4)
        mPinLockView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
        indicatorDots.setIndicatorType(IndicatorDots.TYPE_FIXED)
        return v
    }

    /**
     * mPinLockView is lateinit, so this must only run after onCreateView has set it.
     */
    override fun onSlideDeselected() {
        mPinLockView.resetPinLockView()
        pinConfirmed = false
    }

    override fun onSlideSelected() {}

}
