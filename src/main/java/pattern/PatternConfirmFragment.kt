package pattern

import base.BaseIntroActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.evnemex.photoguard.R

/**
 * Intro slide to draw the new pattern again. The slide can be left only once the pattern matches
 * the one the setup slide stored; a mismatch is reported and the user draws again.
 */
class PatternConfirmFragment : PatternSlideFragment(
    R.layout.fragment_pattern_confirm, R.id.pattern_confirm_view, R.string.intro_patterns_do_not_match
) {
    override fun onPattern(pattern: List<PatternLockView.Dot>) {
        val patternBefore = (activity as BaseIntroActivity).password
        if (patternBefore == PatternLockUtils.patternToString(patternLockView, pattern)) {
            patternAccepted = true
            (activity as BaseIntroActivity).onPinConfirmed()
        } else {
            rejectPattern()
            (activity as BaseIntroActivity).onPinMismatch()
        }
    }
}
