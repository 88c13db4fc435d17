package pattern

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.intro.IntroSlideFragment
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener

/**
 * What the pattern setup and confirm slides share: the pattern grid of their layout, a wrong
 * pattern shown and cleared after a second, and a slide that can be left only once [onPattern]
 * has accepted a pattern ([messageRes] tells the user otherwise).
 */
abstract class PatternSlideFragment(
    private val layoutRes: Int,
    private val patternViewId: Int,
    private val messageRes: Int
) : IntroSlideFragment() {
    /** Set by [onPattern] before it moves on, so that isPolicyRespected already holds. */
    protected var patternAccepted = false
    protected lateinit var patternLockView: PatternLockView

    private val clearPatternTask = Runnable { patternLockView.clearPattern() }

    private val patternListener = object : PatternLockViewListener {
        override fun onStarted() {
            patternLockView.removeCallbacks(clearPatternTask)
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {}

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            onPattern(pattern)
        }

        override fun onCleared() {}
    }

    protected abstract fun onPattern(pattern: List<PatternLockView.Dot>)

    /** Tells the user with [messageRes], shows the pattern as wrong and clears it after a second. */
    protected fun rejectPattern() {
        Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show()
        patternLockView.setViewMode(PatternLockView.WRONG)
        patternLockView.postDelayed(clearPatternTask, 1000)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(layoutRes, container, false)
        patternLockView = v.findViewById(patternViewId)!!
        patternLockView.addPatternLockListener(patternListener)
        return v
    }

    override fun isPolicyRespected(): Boolean {
        return patternAccepted
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show()
    }

    override fun onSlideDeselected() {
        if (::patternLockView.isInitialized) {
            patternLockView.clearPattern()
        }
        // Coming back to this slide needs the pattern again.
        patternAccepted = false
    }

    override fun onSlideSelected() {}
}
