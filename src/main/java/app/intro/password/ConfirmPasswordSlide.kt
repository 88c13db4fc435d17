/*
 * Shows a second password field and checks that it exactly matches the password the hosting
 * BaseIntroActivity holds, which CreatePasswordSlide stores there. On a mismatch it tells the host
 * through onPasswordMismatch, and the pager's illegal-next callback shows a toast. Leaving the
 * slide empties the field and hides the keyboard. The keyboard's Enter or Next key presses the
 * host's done or next button, depending on the activity type.
 */
package app.intro.password

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import base.BaseIntroActivity
import app.intro.IntroSlideFragment
import app.vault.AppUtils
import com.google.android.material.textfield.TextInputEditText
import com.evnemex.photoguard.R
import com.evnemex.photoguard.activities.ChangeLockActivity
import com.evnemex.photoguard.activities.IntroActivity
import com.evnemex.photoguard.activities.SetupFakeVaultActivity

class ConfirmPasswordSlide : IntroSlideFragment() {

    private lateinit var rootLayout: View

    private lateinit var confirmPasswordEditText: TextInputEditText

    override fun onSlideSelected() {
    }

    /**
     * Uses !! on the text, so it assumes onCreateView has already bound the field.
     */
    override fun onSlideDeselected() {
        // Clear the entered text when leaving the slide
        confirmPasswordEditText.text!!.clear()
        AppUtils.hideKeyboard(activity)
    }

    override fun isPolicyRespected(): Boolean {
        // get the password from the previous slide and compare it with the entered password
        val password = (activity as BaseIntroActivity).getPassword()
        val confirmPassword = confirmPasswordEditText.text.toString()
        // The comparison is exact and case-sensitive, so "abc123" does not match "ABC123".
        return if (password == confirmPassword) {
            true
        } else {
            (activity as BaseIntroActivity).onPasswordMismatch()
            false
        }
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(
            activity,
            "Passwords do not match",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_intro_confirm_password, container, false)

        rootLayout = view.findViewById(R.id.root_layout)

        confirmPasswordEditText = view.findViewById(R.id.confirmPasswordEditText)

        // handle the enter key
        confirmPasswordEditText.setOnEditorActionListener { textView, actionId, event ->
            return@setOnEditorActionListener handleEditorAction(textView, actionId, event)
        }

        return view
    }

    private fun handleEditorAction(
        textView: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Handle the next action or the Enter key press
        if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
            // ChangeLockActivity and SetupFakeVaultActivity hosts route the key to doneButton, and
            // IntroActivity routes it to nextButton. Any other host ignores the key.
            if (activity is ChangeLockActivity)
                (activity as BaseIntroActivity).doneButton.performClick()
            else if (activity is IntroActivity)
                (activity as BaseIntroActivity).nextButton.performClick()
            else if (activity is SetupFakeVaultActivity) {
                (activity as BaseIntroActivity).doneButton.performClick()
            }
        }
        // Returning false leaves the event unconsumed, so the editor's default action handling
        // still runs after the click.
        return false
    }

}
