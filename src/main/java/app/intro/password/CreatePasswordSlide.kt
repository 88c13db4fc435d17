/*
 * Collects a new password and enforces a minimum length of 6 characters. Only when the check
 * passes does it store the text on the hosting BaseIntroActivity through setPassword. A rejected
 * attempt shows a toast. Leaving the slide clears the field. The Enter or Next key triggers the
 * host's next button, which in turn runs the policy check. When the fragment's arguments flag
 * fake-vault setup, the heading text is swapped.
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
import com.google.android.material.textfield.TextInputEditText
import com.evnemex.photoguard.R

class CreatePasswordSlide : IntroSlideFragment() {

    private lateinit var passwordEditText: TextInputEditText

    override fun onSlideSelected() {
    }

    override fun onSlideDeselected() {
        // Clear the entered text when leaving the slide
        passwordEditText.text!!.clear()
    }

    override fun isPolicyRespected(): Boolean {
        // Length counts UTF-16 chars of the raw text, so "abc123" (6) passes and "abc12" (5)
        // fails. Storing happens only on success, so the host keeps the last accepted value.
        if(passwordEditText.text.toString().length >= 6) {
            (activity as BaseIntroActivity).setPassword(passwordEditText.text.toString())
            return true
        }
        return false
    }

    override fun onUserIllegallyRequestedNextPage() {
        Toast.makeText(
            activity,
            "Password must contain at least 6 characters",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_intro_create_password, container, false)
        passwordEditText = view.findViewById(R.id.passwordEditText)


        // handle the enter key
        passwordEditText.setOnEditorActionListener { textView, actionId, event ->
            return@setOnEditorActionListener handleEditorAction(textView, actionId, event)
        }

        // if a fake vault is being set up, modify the text
        if (arguments?.getBoolean("KEY_IS_FAKE_VAULT_SETUP", false) == true) {
            // A missing arguments bundle or key yields false, which keeps the layout's default
            // heading.
            view.findViewById<TextView>(R.id.createPasswordTxtView).setText(R.string.create_a_password_to_lock_your_fake_vault)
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
            (activity as BaseIntroActivity).nextButton.performClick()
        }
        // Not consuming the action lets default editor handling continue after the button click.
        return false
    }
}
