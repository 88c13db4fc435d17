/*
 * Shows a full-screen, non-cancelable lockout after repeated failed attempts and counts down the
 * required wait. The arguments give the failure count and the total wait, which the message and
 * the progress bar's maximum use, plus the actual wait, which the timer runs. A CountDownTimer
 * ticking every 20 ms drives the bar in milliseconds and a label that switches between a duration
 * format and plain seconds. The dialog dismisses itself when the timer ends. Remaining seconds are
 * saved with the instance state so a recreated dialog resumes the countdown, and Back finishes the
 * host activity.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.evnemex.photoguard.R
import java.util.concurrent.TimeUnit
import app.vault.AppUtils

class TooManyAttemptsDialogFragment : androidx.fragment.app.DialogFragment() {
    /**
     * Whole seconds left, truncated each tick. Because of this, a restored dialog resumes from up
     * to one second later than the real remaining time.
     */
    private var currentTimeToWait = 0
    /**
     * Records which label format is active, so the text size changes only when the countdown
     * crosses the one-minute mark.
     */
    var useMinuteFormat = false
    lateinit var timer: CountDownTimer
    private lateinit var progressBar: ProgressBar
    private lateinit var txtProgressBar: TextView

    private fun startTimer(timeToWait: Int) {
        // Converts seconds to milliseconds for the timer. The 20 ms tick keeps the progress bar
        // moving smoothly.
        timer = object : CountDownTimer(timeToWait * 1000 * 1L, 20) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                currentTimeToWait = seconds.toInt()

                // The bar shrinks toward zero. For example, a total of 60 s with an actual wait of
                // 30 s starts at 30000 of 60000, which is half full.
                progressBar.progress = millisUntilFinished.toInt()
                val mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                // Applies at 60000 ms or more. For example, 61000 ms shows the formatted duration
                // at size 30, and 59000 ms shows "59" at size 50.
                if(mins >=1){
                    if(!useMinuteFormat){
                        txtProgressBar.textSize = 30f
                        useMinuteFormat = true
                    }
                    txtProgressBar.text = AppUtils.formatDuration(millisUntilFinished, negative = false)
                }
                else {
                    if(useMinuteFormat) {
                        txtProgressBar.textSize = 50f
                        useMinuteFormat = false
                    }
                    txtProgressBar.text = seconds.toString()
                }
            }

            override fun onFinish() {
                // The timer can finish while the activity is stopped, when a normal dismiss would
                // throw after the state has been saved.
                dismissAllowingStateLoss()
            }
        }

        timer.start()
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog cannot be cancelled, so Back finishes the whole activity instead of doing
        // nothing. The theme passed here is the one set in onCreate.
        return object : Dialog(requireContext(),  theme)
        {
            override fun onBackPressed()
            {
                activity?.finish();
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setStyle(STYLE_NORMAL, R.style.CommonAppThemeNoActionBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_too_many_attempts_dialog, container, false
        )
        this.isCancelable = false
        val tooManyAttemptsTextView = view.findViewById<TextView>(R.id.too_many_attempts_txt)

        val failInARowCount = requireArguments().getInt("fail_in_a_row_count")
        val totalWaitTimeSeconds = requireArguments().getInt("total_wait_time_seconds")

        val format = requireContext().resources.getString(R.string.too_many_attempts)
        val text = String.format(
            format,
            failInARowCount,
            totalWaitTimeSeconds
        )

        tooManyAttemptsTextView.text = text
        progressBar = view.findViewById(R.id.timeToWaitProgressBar)
        txtProgressBar = view.findViewById(R.id.timeToWaitTextView)
        // Uses the same millisecond units as the progress values that the timer sets.
        progressBar.max = TimeUnit.SECONDS.toMillis(totalWaitTimeSeconds.toLong()).toInt()

        if (savedInstanceState == null) {
            startTimer(requireArguments().getInt("actual_wait_time_seconds"))
        } else {
            // Falls back to the full actual wait if the saved state lacks the key.
            currentTimeToWait = savedInstanceState.getInt(
                "current_time_to_wait",
                requireArguments().getInt("actual_wait_time_seconds")
            )
            startTimer(currentTimeToWait)
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is lateinit and is started only in onCreateView, so it may never have been
        // created.
        if (::timer.isInitialized) {
            timer.cancel()
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("current_time_to_wait", currentTimeToWait)
    }
}
