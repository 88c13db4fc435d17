/*
 * Shows a confirmation dialog whose positive button sends a vault recovery email by calling the
 * "sendVaultRecoveryEmail" Firebase callable function with the device's Firebase installation
 * token as "deviceToken". The title names the lock type saved in "AppPreferences", and the body
 * names the signed-in user's email. A non-cancelable spinner stays up from the tap until the token
 * fetch fails or the call completes. Success goes to the host activity through RecoveryListener,
 * which onAttach captures. Failures show a toast, and some of them are also recorded in
 * Crashlytics.
 */
package dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.installations.FirebaseInstallations
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lock.LockType

class ForgotPasswordDialogFragment : androidx.fragment.app.DialogFragment() {

    /**
     * Created in onCreateDialog and shared with the button callback, which dismisses it on every
     * exit path: token failure, call success and call failure.
     */
    private lateinit var progressDialog: ProgressDialog
    private lateinit var functions: FirebaseFunctions

    interface RecoveryListener {
        fun onRecoverySent()
    }

    private var listener: RecoveryListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireActivity())

        val sharedPreferences =
            EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", MODE_PRIVATE)
        // -1 is passed on when no lock type was saved, and the !! on the next line throws if
        // fromValue returns null for the stored value.
        val lock = sharedPreferences.getInt("lock_type", -1)
        val lockType = LockType.fromValue(lock)

        builder.setTitle(getString(R.string.forgot_lock, lockType!!.getDisplayName()))
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_recovery_vault_dialog, null)
        // currentUser!! throws if no user is signed in, so this dialog may only be shown while a
        // user is signed in.
        view.findViewById<TextView>(R.id.we_will_send_password_reset_email_txt).text =
            getString(R.string.we_will_send_recovery_email, FirebaseAuth.getInstance().currentUser!!.email)
        builder.setView(view)
        // Add action buttons
        progressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        // Not cancelable, so the user cannot dismiss the spinner and tap again while a request is
        // in flight.
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        this.functions = FirebaseFunctions.getInstance()

        builder.setPositiveButton(getString(R.string.send_recovery_key))
            { _, _ ->
                progressDialog.show()
                // Launched on Main so the toasts and dialog calls below run on the UI thread. This
                // scope is not tied to the fragment, so the work continues after the dialog
                // closes.
                CoroutineScope(Dispatchers.Main).launch {
                    // Fetch the Firebase installation auth token in the background.
                    val installationTokenDeferred =
                        CoroutineScope(Dispatchers.IO).async {
                            // Tasks.await blocks the calling thread, which is why this runs on the
                            // IO dispatcher. forceRefresh is false, so a cached token is returned
                            // while it is still valid.
                            Tasks.await(FirebaseInstallations.getInstance().getToken(false))
                        }

                    val data = HashMap<String, String>()
                    try {
                        // await rethrows any failure from the async block, so token errors land in
                        // the catch below.
                        data["deviceToken"] = installationTokenDeferred.await().token
                    } catch (ex: Exception) {
                        Toast.makeText(
                            EvneMexApp.requireInstance(),
                            "Unable to retrieve token.", Toast.LENGTH_LONG
                        ).show()
                        FirebaseCrashlytics.getInstance().recordException(ex)
                        progressDialog.dismiss()
                        return@launch
                    }

                    // The continueWith callback has no executor, so Play Services runs it on the
                    // main thread, where touching the dialog and showing toasts is allowed.
                    functions.getHttpsCallable("sendVaultRecoveryEmail")
                        .call(data)
                        .continueWith { task ->
                            val dialog = progressDialog
                            dialog.dismiss()

                            if (task.isSuccessful) {
                                val l = listener
                                l?.onRecoverySent()
                            } else {
                                // Log error.
                                val e = task.exception
                                // A function error with a code other than INTERNAL shows its own
                                // message and returns without being recorded. INTERNAL codes and
                                // every other exception fall through to the generic toast and the
                                // Crashlytics report.
                                if (e is FirebaseFunctionsException) {
                                    if (e.code != FirebaseFunctionsException.Code.INTERNAL) {
                                        Toast.makeText(
                                            EvneMexApp.requireInstance(),
                                            e.message,
                                            Toast.LENGTH_LONG
                                        ).show()
                                        return@continueWith null
                                    }
                                }
                                Toast.makeText(
                                    EvneMexApp.requireInstance(),
                                    String.format("An internal error occurred: %s", e),
                                    Toast.LENGTH_LONG
                                ).show()

                                if (e != null) {
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }
                            }
                            // continueWith needs a result value, and nothing reads this one.
                            null
                        }
                }
            }
        builder.setNegativeButton(getString(android.R.string.cancel), null)

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement RecoveryListener, so
        // every host activity must implement it.
        listener = context as RecoveryListener
    }

}
