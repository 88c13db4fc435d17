/*
 * Asks for an email verification code, exchanges it through the verifyVerificationCode callable
 * function for a custom auth token, and signs in to Firebase with that token. Building the dialog
 * records in shared preferences that verification is pending for the address from the fragment
 * arguments. Every path that cancels the dialog clears that record through onCancel. A Verify
 * click first fetches the Firebase Installations token off the main thread and then sends it with
 * the code. Results go back to the parent fragment under request code 1001.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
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
import utils.ChildFragmentDoneCallback

class VerifyEmailDialog : DialogFragment() {

    private lateinit var functions: FirebaseFunctions

    private lateinit var progressDialog: ProgressDialog

    /**
     * Read from the arguments in onCreate, which runs before onCreateDialog uses it. It is "none"
     * when the argument is absent.
     */
    private lateinit var emailAddressToVerify: String

    private lateinit var verificationCodeEditText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.verify_email))
        val inflater = LayoutInflater.from(context)
        val customView = inflater.inflate(R.layout.cloud_verify_email, null)
        builder.setView(customView)
        val txtView = customView.findViewById<TextView>(R.id.verify_email_txt_view)
        txtView.text = getString(R.string.sent_verification_email, emailAddressToVerify)
        progressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        functions = FirebaseFunctions.getInstance()
        verificationCodeEditText = customView.findViewById(R.id.verification_code_edit_text)
        customView.findViewById<TextView>(R.id.resend_verification_code_txt_view)
            .setOnClickListener { view -> onResendClicked(view) }
        // Builder button listeners dismiss the AlertDialog, so the listener is null here and a
        // real one is attached to the button in onResume. This keeps the dialog open after a
        // click, so a wrong code can be retried.
        builder.setPositiveButton(
            getString(R.string.verify),
            null
        )
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)

        val sharedPref = EvneMexApp.requireInstance()
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = sharedPref!!.edit()
        // Stored when the dialog is built, so the flag and the address persist if the user leaves
        // the app to read the email. onCancel resets them.
        editor.putBoolean(
            "KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION",
            true
        )
        editor.putString(
            "KEY_EMAIL_ADDRESS",
            emailAddressToVerify
        )
        editor.apply()

        return alertDialog
    }

    /**
     * Reached by a user cancel and by every dialog?.cancel() call in this class. It resets the
     * flag and stores "none" as the address.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val sharedPref = EvneMexApp.requireInstance()
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = sharedPref!!.edit()
        editor.putBoolean(
            "KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION",
            false
        )
        editor.putString(
            "KEY_EMAIL_ADDRESS",
            "none"
        )
        editor.apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emailAddressToVerify = requireArguments().getString("KEY_EMAIL_ADDRESS", "none")
    }

    override fun onResume() {
        super.onResume()
        val dialog = this.dialog as AlertDialog?
        val positiveButton = dialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            onVerifyClicked(
                positiveButton
            )
        }
    }

    private fun onResendClicked(view: View) {
        (parentFragment as ChildFragmentDoneCallback).onActivityResult2(
            1001,
            10,
            null
        )
        dialog?.cancel()
    }

    private fun onVerifyClicked(
        view: View
    ) {
        val verificationCode = verificationCodeEditText.text.toString()
        // Suspends until the token arrives. Tasks.await cannot be called on the main thread, so it
        // runs on Dispatchers.Default.
        lifecycleScope.launch {
            // Get the device token
            val dataHashMap = HashMap<String, String>()
            try {
                // Passing false lets Installations return a cached token instead of forcing a
                // refresh. Any failure, including one thrown by await, lands in the catch below
                // and stops before the code is sent.
                val deviceToken = lifecycleScope.async(Dispatchers.Default) {
                    run {
                        Tasks.await(
                            FirebaseInstallations.getInstance()
                                .getToken(false)
                        )
                            .token
                    }
                }
                dataHashMap["deviceToken"] = deviceToken.await()
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Unable to retrieve token.",
                    Toast.LENGTH_LONG
                ).show()
                FirebaseCrashlytics.getInstance()
                    .recordException(e)
                progressDialog.dismiss()
                return@launch
            }
            dataHashMap["verification_code"] = verificationCode
            // The spinner appears only once the token is in hand. It stays up until the failure
            // branch of onVerifyCodeResult or onSignInComplete dismisses it.
            progressDialog.show()
            // The request map carries deviceToken and verification_code. continueWith without an
            // executor runs onVerifyCodeResult on the main thread, where it can touch views.
            functions.getHttpsCallable("verifyVerificationCode")
                .call(dataHashMap).continueWith { task -> onVerifyCodeResult(task) }
        }
    }

    /**
     * Returns null only because continueWith needs a value, and the continuation's result is not
     * read.
     */
    private fun onVerifyCodeResult(task: Task<*>): Void? {
        val e: Exception?
        if (task.isSuccessful) {
            val mAuth = FirebaseAuth.getInstance()
            // On success the function's data is cast to a String and used as the custom token. The
            // spinner stays visible during sign-in.
            val customToken: String =
                (task.result as HttpsCallableResult).data as String

            mAuth.signInWithCustomToken(customToken)
                .addOnCompleteListener { task -> onSignInComplete(task) }
        } else {
            progressDialog.dismiss()
            e = task.exception
            // A functions error with any code other than INTERNAL is treated as a wrong code: the
            // device gives haptic feedback, the code field shakes and the server message is shown,
            // and the dialog stays open for another try. INTERNAL errors, other exception types
            // and a null exception take the else branch instead, which logs the exception when
            // present and cancels the dialog.
            if (e is FirebaseFunctionsException && e.code
                != FirebaseFunctionsException.Code.INTERNAL) {
                this.dialog?.window?.decorView?.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
                val shake =
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.shake_error
                    )
                verificationCodeEditText.startAnimation(shake)
                Toast.makeText(EvneMexApp.requireInstance(), e.message, Toast.LENGTH_LONG).show()
            }
            else{
                Toast.makeText(
                    EvneMexApp.requireInstance(),
                    String.format("An internal error occurred: %s", e),
                    Toast.LENGTH_LONG
                ).show()
                if (e != null) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
                dialog?.cancel()
            }
        }
        return null
    }

    private fun onSignInComplete(task: Task<*>) {
        progressDialog.dismiss()
        // With the safe cast, a parent that does not implement ChildFragmentDoneCallback receives
        // nothing. The intent carries the verified address.
        if (task.isSuccessful) {
            (parentFragment as? ChildFragmentDoneCallback)?.onActivityResult2(
                1001,
                Activity.RESULT_OK,
                Intent().putExtra(
                    "KEY_EMAIL_ADDRESS",
                    emailAddressToVerify
                )
            )
        } else {
            task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            Toast.makeText(
                EvneMexApp.requireInstance(),
                "Failed signing in: " + task.exception?.message,
                Toast.LENGTH_LONG
            ).show()
        }
        // Cancelling after either outcome runs onCancel, so the pending-verification record is
        // cleared even after a successful sign-in.
        dialog?.cancel()

    }
}
