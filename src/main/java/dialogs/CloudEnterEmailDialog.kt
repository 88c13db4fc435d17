/*
 * Collects an email address, checks it locally, then fetches a Firebase Installations token off
 * the main thread and calls the "sendVerificationCodeToEmail" callable function with the token and
 * the address. A non-cancelable spinner covers the call, and onSendComplete closes it and reports
 * the outcome. On success the parent fragment gets request code 1000 with the email in an intent
 * extra. onCreateDialog must run before any click, since it sets the lateinit fields the click
 * path uses.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.vault.ActivityResultCallback
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.installations.FirebaseInstallations
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.util.HashMap

class CloudEnterEmailDialog : DialogFragment() {

    private lateinit var emailEditText: EditText

    private lateinit var functions: FirebaseFunctions

    private lateinit var progressDialog: ProgressDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.private_cloud)

        val view = LayoutInflater.from(context).inflate(R.layout.cloud_enter_email, null)
        builder.setView(view)

        progressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme).apply {
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
        }

        functions = FirebaseFunctions.getInstance()
        emailEditText = view.findViewById(R.id.user_email_address_edit_text)
        // A null listener only creates the button; the real listener is attached in onResume so a
        // click no longer auto-dismisses the dialog, which keeps it open after an invalid address.
        builder.setPositiveButton(getString(R.string.send_verification_code), null)

        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        // The cast holds because onCreateDialog builds an AlertDialog; its buttons exist only once
        // the dialog is shown, which DialogFragment does in onStart, before onResume.
        val dialog = dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener { view: View -> onSendClicked(view) }
    }

    private fun onSendClicked(view: View) {
        val email = emailEditText.text.toString()
        if (!isValidEmail(email)) {
            Toast.makeText(
                context,
                getString(R.string.email_is_invalid),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Suspends until the installation token has been fetched.
            lifecycleScope.launch {

                // Tasks.await blocks and throws if called on the main thread, so it runs on IO;
                // false reuses a cached token instead of forcing a refresh.
                val tokenDeferred = lifecycleScope.async(Dispatchers.IO) {
                    Tasks.await(FirebaseInstallations.getInstance().getToken(false))
                }
                val data: MutableMap<String, Any> = HashMap()

                try {
                    // Any failure from the token task is rethrown by await and caught below,
                    // ending the coroutine before the function is called.
                    data["deviceToken"] = tokenDeferred.await().token
                } catch (e: Exception) {
                    Toast.makeText(
                        context,
                        "Unable to retrieve token.",
                        Toast.LENGTH_LONG
                    ).show()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    progressDialog.dismiss()
                    return@launch
                }

                data["email"] = email
                // The spinner appears only once the token is in hand, and stays until
                // onSendComplete dismisses it.
                progressDialog.show()
                functions.getHttpsCallable("sendVerificationCodeToEmail")
                    .call(data)
                    .continueWith { task: Task<HttpsCallableResult?> -> onSendComplete(email, task) }
            }
        }
    }

    /**
     * Returns Void? only to fit the continueWith continuation signature; the result is not used.
     */
    private fun onSendComplete(email: String, task: Task<*>): Void? {
        progressDialog.dismiss()
        // The parent fragment must implement ActivityResultCallback, otherwise this cast throws.
        if (task.isSuccessful) {
            (parentFragment as ActivityResultCallback).onActivityResult2(
                1000,
                Activity.RESULT_OK,
                Intent().putExtra("KEY_EMAIL_ADDRESS", email)
            )
        } else {
            val e = task.exception
            // Non-INTERNAL function errors show the server message and return early, leaving the
            // dialog open so the address can be corrected and resent.
            if ((e is FirebaseFunctionsException) && e.code != FirebaseFunctionsException.Code.INTERNAL) {
                Toast.makeText(
                    EvneMexApp.requireInstance(),
                    e.message,
                    Toast.LENGTH_LONG
                ).show()
                return null
            } else {
                Toast.makeText(
                    EvneMexApp.requireInstance(),
                    String.format("An internal error occurred: %s", e),
                    Toast.LENGTH_LONG
                ).show()
                e?.let {
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
            }
        }

        // Reached on success and on INTERNAL or non-function failures.
        dialog?.cancel()
        return null
    }

    companion object {

        fun isValidEmail(target: CharSequence): Boolean {
            return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
                .matches()
        }
    }
}
