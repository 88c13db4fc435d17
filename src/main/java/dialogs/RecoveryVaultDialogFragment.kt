/*
 * Shows a confirmation dialog offering to email the signed-in user an album recovery key, then
 * calls the sendAlbumRecoveryKeyToEmail callable function when the positive button is pressed.
 * onCreateDialog builds the view, the spinner and the functions client, and onResume rewires the
 * positive button, so the lateinit fields are set before any press can use them. On success the
 * parent fragment, which must implement ChildFragmentDoneCallback, receives the album id and the
 * dialog closes. On failure a toast is shown and the dialog stays open, with non-specific errors
 * recorded to Crashlytics.
 */
package dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import com.evnemex.utils.ChildFragmentDoneCallback

class RecoveryVaultDialogFragment : DialogFragment() {
    /**
     * Read from the arguments in onCreateDialog and returned unchanged to the parent in the result
     * Intent; stays 0 until then.
     */
    private var albumId = 0
    private lateinit var functions: FirebaseFunctions
    private lateinit var progressDialog: ProgressDialog

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        // Throws if the fragment was created without arguments; getInt yields 0 when the "albumId"
        // key is absent.
        albumId = arguments!!.getInt("albumId")
        val password = getString(R.string.album_password)
        // The title is built from two resources: the album_password text is passed as the format
        // argument of forgot_lock.
        val resetPasswordTxt = getString(R.string.forgot_lock, password)
        builder.setTitle(resetPasswordTxt)

        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.fragment_recovery_vault_dialog, null)

        val weWillSendEmailTxt = view.findViewById<TextView>(R.id.we_will_send_password_reset_email_txt)
        // Throws when no user is signed in, so this dialog may only be shown after sign-in.
        val user: FirebaseUser = FirebaseAuth.getInstance().getCurrentUser()!!
        val addressStr = user.email

        val emailTxt = getString(R.string.we_will_send_recovery_email, addressStr)
        weWillSendEmailTxt.text = emailTxt

        builder.setView(view)

        // Not cancelable, so it stays up while the call is in flight; only handleRecoveryKeyResult
        // dismisses it.
        progressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        progressDialog.setCancelable(false)
        @Suppress("DEPRECATION")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        functions = FirebaseFunctions.getInstance()

        // A null listener here is replaced in onResume, so a press does not close the dialog
        // automatically.
        builder.setPositiveButton(getString(R.string.send_recovery_key), null)
        builder.setNegativeButton(getString(android.R.string.cancel), null)
        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        // The dialog exists here because onCreateDialog has already run; the window asks for the
        // soft keyboard to be shown.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onResume() {
        super.onResume()

        // Replace the positive button's listener so that pressing it doesn't dismiss the
        // dialog by itself; the dialog is only dismissed once the recovery key has been sent.
        val dialog = dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { sendRecoveryKey() }
    }

    private fun sendRecoveryKey() {
        progressDialog.show()
        // The call sends no payload; the callable client attaches the signed-in user's auth token,
        // which is the only identity the server receives.
        functions
            .getHttpsCallable("sendAlbumRecoveryKeyToEmail")
            .call()
            .continueWith { task -> handleRecoveryKeyResult(task) }
    }

    private fun handleRecoveryKeyResult(task: Task<HttpsCallableResult>) {
        progressDialog.dismiss()
        if (task.isSuccessful) {

            val data = Intent()
            data.putExtra("albumId", albumId)
            (parentFragment as ChildFragmentDoneCallback).onActivityResult2(
                1012, Activity.RESULT_OK,
                data
            )
            // Dismissed only on success; on failure the dialog stays open so the user can press
            // the button again.
            dismiss()
        } else {
            val e = task.exception
            // Codes other than INTERNAL carry a message from the function that is shown as is;
            // INTERNAL and any other exception type fall through to the generic branch.
            if (e is FirebaseFunctionsException && e.code != FirebaseFunctionsException.Code.INTERNAL) {
                Toast.makeText(EvneMexApp.requireInstance(), e.message, Toast.LENGTH_LONG)
                    .show()
            } else {
                Toast.makeText(EvneMexApp.requireInstance(), "An internal error occurred: %s".format(e),
                    Toast.LENGTH_LONG).show()
                if (e != null) {
                    // A cancelled task fails with a null exception, so only a real exception is
                    // recorded.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }
}
