package pattern

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.intro.IntroSlideFragment
import base.BaseIntroActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.evnemex.photoguard.R

/**
 * Intro slide to draw the new pattern again. The slide can be left only once the pattern matches
 * the one the setup slide stored; a mismatch is reported and the user draws again.
 */
class PatternConfirmFragment : IntroSlideFragment() {
    var patternConfirmed = false
    private lateinit var patternLockView: PatternLockView

    private val clearPatternTask = Runnable { patternLockView.clearPattern() }

    private val patternListener = object : PatternLockViewListener {
        override fun onStarted() {
            patternLockView.removeCallbacks(clearPatternTask)
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {}

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            val patternBefore = (activity as BaseIntroActivity).password
            if (patternBefore == PatternLockUtils.patternToString(patternLockView, pattern)) {
                patternConfirmed = true
                (activity as BaseIntroActivity).onPinConfirmed()
            } else {
                Toast.makeText(activity, R.string.intro_patterns_do_not_match, Toast.LENGTH_LONG).show()
                patternLockView.setViewMode(PatternLockView.WRONG)
                patternLockView.postDelayed(clearPatternTask, 1000)
                (activity as BaseIntroActivity).onPinMismatch()
            }
        }

        override fun onCleared() {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_pattern_confirm, container, false)
        patternLockView = v.findViewById(R.id.pattern_confirm_view)!!
        patternLockView.addPatternLockListener(patternListener)
        return v
    }

    override fun isPolicyRespected(): Boolean {
        return patternConfirmed
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(activity, R.string.intro_patterns_do_not_match, Toast.LENGTH_LONG).show()
    }

    override fun onSlideDeselected() {
        if (::patternLockView.isInitialized) {
            patternLockView.clearPattern()
        }
        // Coming back to this slide needs the pattern again.
        patternConfirmed = false
    }

    override fun onSlideSelected() {}
}
