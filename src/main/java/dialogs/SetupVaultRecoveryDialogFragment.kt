/*
 * Collects an email address for vault recovery, asks the sendVerificationCodeToEmail callable
 * function to send a code there, and returns the address to the parent fragment on success. The
 * explanatory text names the lock type stored in the app preferences. Pressing the positive button
 * validates the address and fetches the installation token on an IO thread inside the fragment's
 * lifecycle scope. It then shows a spinner and calls the function with the email and the token,
 * and handleCodeResult reports the outcome. onCreateDialog must run first because it initialises
 * the lateinit views, spinner and functions client used by these later steps.
 */
package dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.installations.FirebaseInstallations
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import com.evnemex.utils.ChildFragmentDoneCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import lock.LockType

class SetupVaultRecoveryDialogFragment : DialogFragment() {

    private lateinit var functions: FirebaseFunctions
    private lateinit var progressDialog: ProgressDialog
    /**
     * Set in onCreateDialog and read on each button press; its text is the address that is sent.
     */
    private lateinit var emailEditText: EditText

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.photoguard_vault_recovery)

        val view = LayoutInflater.from(context)
            .inflate(R.layout.fragment_setup_vault_recovery_dialog, null)

        val setupEmailAddressTxt = view.findViewById<TextView>(R.id.set_up_email_txt)
        emailEditText = view.findViewById(R.id.user_email_address_edit_text)

        // The "AppPreferences" file is private to the app; "lock_type" defaults to -1 when nothing
        // has been saved.
        val sharedPreferences: SharedPreferences = requireContext().getSharedPreferences(
            "AppPreferences",
            Context.MODE_PRIVATE
        )
        val lockType =
            LockType.fromValue(sharedPreferences.getInt("lock_type", -1))

        // fromValue returns a nullable value, so the !! below throws when no lock type is stored
        // or the stored value is unknown.
        val body =
            getString(
                R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password,
                lockType!!.getDisplayName()
            )

        // Appends a period to the formatted sentence before it is shown.
        setupEmailAddressTxt.text = "%s.".format(body)

        builder.setView(view)

        // Not cancelable, so the user cannot dismiss it while the function call runs;
        // handleCodeResult dismisses it.
        progressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        progressDialog.setCancelable(false)
        @Suppress("DEPRECATION")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        functions = FirebaseFunctions.getInstance()

        val learnMoreTxt = view.findViewById<TextView>(R.id.learn_more_photoguard_vault_recovery)
        learnMoreTxt.setOnClickListener {
            // Shown through childFragmentManager, so the learn-more dialog is a child of this
            // fragment and is destroyed with it.
            LearnMoreVaultRecoveryDialog().show(childFragmentManager, null)
        }

        // A null listener here is replaced in onResume, so a press does not close the dialog
        // automatically.
        builder.setPositiveButton(getString(R.string.send_verification_code), null)
        builder.setNegativeButton(getString(android.R.string.cancel), null)
        return builder.create()
    }

    override fun onResume() {
        super.onResume()

        // Replace the positive button's listener so that pressing it doesn't dismiss the
        // dialog by itself; the dialog is only dismissed once the code has been sent.
        val dialog = dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener { sendVerificationCode() }
    }

    private fun sendVerificationCode() {
        val email = emailEditText.text.toString()
        // An invalid address only shows a toast: no token is fetched, no call is made, and the
        // dialog stays open.
        if (!isValidEmail(email)) {
            Toast.makeText(
                context,
                getString(R.string.email_is_invalid),
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            // The coroutine runs on the main thread and is cancelled when the fragment's lifecycle
            // is destroyed.
            lifecycleScope.launch {
                val data = HashMap<String, String>()
                try {
                    // Tasks.await blocks, so it runs on the IO dispatcher; passing false to
                    // getToken lets a cached, still-valid token be returned instead of forcing a
                    // refresh.
                    val token = lifecycleScope.async(Dispatchers.IO) {
                        Tasks.await(FirebaseInstallations.getInstance().getToken(false))
                    }

                    // await() rethrows any failure from the async block, so the catch clauses
                    // below handle token errors.
                    data["deviceToken"] = token.await().token
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a destroyed fragment ends the coroutine
                    // quietly rather than showing the error toast.
                    throw e
                } catch (e: Exception) {
                    // Any other token failure stops here, before the spinner appears or the
                    // function is called.
                    Toast.makeText(context, "Unable to retrieve token.", 
                        Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    progressDialog.dismiss()
                    return@launch
                }

                // The function receives two string fields: "deviceToken" and "email".
                data["email"] = email
                // The spinner is shown only after a token has been obtained.
                progressDialog.show()

                functions
                    .getHttpsCallable("sendVerificationCodeToEmail")
                    .call(data)
                    .continueWith { task -> handleCodeResult(email, task) }
            }
        }
    }

    private fun handleCodeResult(email: String, task: Task<HttpsCallableResult>) {
        progressDialog.dismiss()
        if (task.isSuccessful) {
            (parentFragment as ChildFragmentDoneCallback).onActivityResult2(
                1000,
                Activity.RESULT_OK,
                Intent().putExtra("KEY_EMAIL_ADDRESS", email)
            )
            // Dismissed only on success; on failure the user can correct the address and try
            // again.
            dismiss()
        } else {
            val e = task.exception
            // Codes other than INTERNAL carry a message from the function that is shown as is; all
            // other failures get the generic text.
            if (e is FirebaseFunctionsException && e.code != FirebaseFunctionsException.Code.INTERNAL) {
                Toast.makeText(EvneMexApp.requireInstance(), e.message, Toast.LENGTH_LONG)
                    .show()
            } else {
                Toast.makeText(EvneMexApp.requireInstance(), "An internal error occurred: %s".format(e),
                    Toast.LENGTH_LONG).show()
                // A cancelled task has a null exception, so only a real exception is recorded.
                if (e != null) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    companion object {

        fun isValidEmail(target: CharSequence): Boolean {
            return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target)
                .matches()
        }
    }
}
