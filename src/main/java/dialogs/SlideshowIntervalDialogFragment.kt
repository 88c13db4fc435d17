/*
 * Asks for a slideshow interval in seconds and keeps the dialog open until the value is valid. The
 * builder gives the positive button a null listener, and onResume then replaces its click handler
 * with onSetClicked. This stops AlertDialog from closing on every tap. A valid value is saved to
 * "AppPreferences" under KEY_SLIDESHOW_INTERVAL_SEC, and the parent fragment is then called back
 * with request code 1003 and RESULT_OK.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evnemex.photoguard.R
import app.vault.ActivityResultCallback

class SlideshowIntervalDialogFragment : androidx.fragment.app.DialogFragment() {

    private lateinit var intervalEditText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.slideshow_interval))
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_slideshow_custom_interval, null)
        intervalEditText = view.findViewById(R.id.slideshowIntervalSecondsEditText);
        builder.setView(view)
        // The null listener here is replaced in onResume with one that validates first and
        // dismisses only on success.
        builder.setPositiveButton(R.string.set, null)
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }

        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Opens the soft keyboard with the dialog so the number can be typed at once. The !!
        // throws if the dialog has no window.
        dialog?.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**
     * -1 is DialogInterface.BUTTON_POSITIVE. An AlertDialog's buttons exist only once it has been
     * shown, so the handler is attached here and not in onCreateDialog.
     */
    override fun onResume() {
        super.onResume()
        (dialog as AlertDialog).getButton(
            -1
        ).setOnClickListener { view ->
            onSetClicked(view)
        }
    }

    private fun onSetClicked(@Suppress("UNUSED_PARAMETER") view: View?) {
        try {
            val interval = Integer.valueOf(intervalEditText.text.toString())
            // Accepted values are 1 through 5554444. For example, "0" clears the field, vibrates
            // and shakes it, while "30" is saved.
            if (interval <= 0 || interval >= 5555555) {
                intervalEditText.text.clear()
                //Subtle haptic feedback when error is encountered when user sets interval.
                dialog?.window?.decorView?.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
                val shake: Animation = AnimationUtils.loadAnimation(context, R.anim.shake_error)
                intervalEditText.startAnimation(shake)
                return
            }

            // The value is saved before the parent is notified with 1003, so the parent reads the
            // new interval. The parent fragment must implement ActivityResultCallback.
            requireActivity().getSharedPreferences("AppPreferences", MODE_PRIVATE).run {
                val editor = this.edit()
                editor.putInt("KEY_SLIDESHOW_INTERVAL_SEC", interval)
                // apply writes to disk in the background but updates the in-memory preferences
                // immediately, so the parent reads the new interval at once.
                editor.apply()
            }
            dismiss()
            (parentFragment as ActivityResultCallback).onActivityResult2(
                1003,
                Activity.RESULT_OK,
                null
            )
        } catch (ex: NumberFormatException) {
            // Empty text, non-digits, or numbers beyond Int range land here. The field shakes but
            // keeps its text and gets no haptic feedback.
            val shake: Animation = AnimationUtils.loadAnimation(context, R.anim.shake_error)
            intervalEditText.startAnimation(shake)
        }
    }
}
