package pattern

import base.BaseIntroActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.evnemex.photoguard.R

/**
 * Intro slide to draw a new pattern. A pattern of at least 4 dots is kept in the host as the
 * password, and the intro moves on to the confirm slide by itself.
 */
class PatternSetupFragment : PatternSlideFragment(
    R.layout.fragment_pattern_setup, R.id.pattern_setup_view, R.string.intro_pattern_too_short
) {
    override fun onPattern(pattern: List<PatternLockView.Dot>) {
        if (pattern.size < 4) {
            rejectPattern()
            return
        }
        patternAccepted = true
        (activity as BaseIntroActivity).password = PatternLockUtils.patternToString(patternLockView, pattern)
        (activity as BaseIntroActivity).nextButton.performClick()
    }
}
