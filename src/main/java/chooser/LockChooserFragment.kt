package chooser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.intro.IntroSlideFragment
import app.intro.password.CreatePasswordSlide
import app.intro.pin.IntroCreatePinFragment
import app.onboarding.ConfirmLockPlaceHolderFragment
import base.BaseIntroActivity
import com.evnemex.photoguard.R
import lock.LockType
import pattern.PatternSetupFragment

/**
 * Intro slide where the user picks the lock of the vault: PIN, password or pattern. The pick is
 * kept as the host's lock type, the matching create slide goes into the placeholder slide that
 * follows (which puts the confirm slide into the one after it), and the intro moves on.
 */
class LockChooserFragment : IntroSlideFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_lock_chooser, container, false)
        view.findViewById<View>(R.id.lock_chooser_pin)!!.setOnClickListener { choose(LockType.PIN) }
        view.findViewById<View>(R.id.lock_chooser_password)!!.setOnClickListener { choose(LockType.Password) }
        view.findViewById<View>(R.id.lock_chooser_pattern)!!.setOnClickListener { choose(LockType.Pattern) }
        return view
    }

    private fun choose(type: LockType) {
        val host = activity as BaseIntroActivity
        host.lockType = type
        host.password = ""
        val createSlide: IntroSlideFragment = when (type) {
            LockType.Password -> CreatePasswordSlide()
            LockType.PIN -> IntroCreatePinFragment()
            LockType.Pattern -> PatternSetupFragment()
        }
        val placeholder = host.supportFragmentManager.fragments
            .filterIsInstance<ConfirmLockPlaceHolderFragment>()
            .first()
        placeholder.showCreateSlide(createSlide)
        host.nextButton.performClick()
    }

    override fun isPolicyRespected(): Boolean {
        return (activity as BaseIntroActivity).lockType != null
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(activity, R.string.intro_choose_lock_first, Toast.LENGTH_SHORT).show()
    }

    override fun onSlideSelected() {}

    override fun onSlideDeselected() {}
}
