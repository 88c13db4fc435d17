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
 * Intro slide to draw a new pattern. A pattern of at least 4 dots is kept in the host as the
 * password, and the intro moves on to the confirm slide by itself.
 */
class PatternSetupFragment : IntroSlideFragment() {
    var patternCreated = false
    private lateinit var patternLockView: PatternLockView

    private val clearPatternTask = Runnable { patternLockView.clearPattern() }

    private val patternListener = object : PatternLockViewListener {
        override fun onStarted() {
            patternLockView.removeCallbacks(clearPatternTask)
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {}

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            if (pattern.size < 4) {
                Toast.makeText(activity, R.string.intro_pattern_too_short, Toast.LENGTH_LONG).show()
                patternLockView.setViewMode(PatternLockView.WRONG)
                patternLockView.postDelayed(clearPatternTask, 1000)
                return
            }
            // Set before the click so that isPolicyRespected already holds when it advances.
            patternCreated = true
            (activity as BaseIntroActivity).password = PatternLockUtils.patternToString(patternLockView, pattern)
            (activity as BaseIntroActivity).nextButton.performClick()
        }

        override fun onCleared() {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_pattern_setup, container, false)
        patternLockView = v.findViewById(R.id.pattern_setup_view)!!
        patternLockView.addPatternLockListener(patternListener)
        return v
    }

    override fun isPolicyRespected(): Boolean {
        return patternCreated
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(activity, R.string.intro_pattern_too_short, Toast.LENGTH_LONG).show()
    }

    override fun onSlideDeselected() {
        if (::patternLockView.isInitialized) {
            patternLockView.clearPattern()
        }
        // Cleared so the user cannot move forward again without drawing a new pattern.
        patternCreated = false
    }

    override fun onSlideSelected() {}
}
