/*
 * Asks for an album recovery key and checks it with the callable function verifyAlbumRecoveryKey.
 * Creating the dialog records in shared preferences that a recovery check is under way for the
 * given albumId, and onCancel resets that record. On success the dialog reports request code 1013
 * with the albumId to its parent fragment through ActivityResultCallback, then cancels itself. A
 * rejected key shakes the field and shows the server's message while the dialog stays open. An
 * INTERNAL or other failure is shown as an internal error, logged to Crashlytics when an exception
 * exists, and the dialog is cancelled.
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import app.vault.ActivityResultCallback

class RecoveryKeyDialog : DialogFragment() {

    private lateinit var functions: FirebaseFunctions
    private lateinit var recoveryKeyEditText: EditText
    /**
     * Read from the arguments in onCreateDialog and sent back in the success Intent as an Int
     * extra.
     */
    private var albumId = 0
    private lateinit var progressDialog: ProgressDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        albumId = requireArguments().getInt("albumId")
        dialogBuilder.setTitle(getString(R.string.enter_recovery_key))
        val inflater = LayoutInflater.from(context)
        // Inflate the layout for this fragment
        val enterRecoveryKeyLayout =
            inflater.inflate(R.layout.fragment_enter_recovery_key_dialog, null)
        dialogBuilder.setView(enterRecoveryKeyLayout)
        val recoveryKeyHelpTxtView =
            enterRecoveryKeyLayout.findViewById<TextView>(R.id.enter_recovery_key_txt_view)
        recoveryKeyHelpTxtView.text =
            getString(R.string.recovery_key_has_been_sent, FirebaseAuth.getInstance().currentUser!!.email)
        recoveryKeyEditText = enterRecoveryKeyLayout.findViewById(R.id.recovery_key_edit_text)
        recoveryKeyEditText.hint = "XXXX"
        // A null listener here, with the real one attached in onResume, stops the button from
        // auto-dismissing the dialog, so a wrong key can be retried.
        dialogBuilder.setPositiveButton(getString(R.string.verify), null)
        val alertDialog = dialogBuilder.create()
        // Touching outside no longer closes the dialog; the back key and the code's own cancel
        // calls still do.
        alertDialog.setCanceledOnTouchOutside(false)
        val prefs =
            EvneMexApp.requireInstance().getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
            )
        val editor = prefs.edit()
        // Written on every dialog creation, including recreation. onCancel resets the two keys to
        // false and -1.
        editor.putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", true)
        editor.putInt("KEY_ALBUM_ID_RECOVERY", albumId)
        editor.apply()
        return alertDialog
    }

    override fun onResume() {
        super.onResume()
        val alertDialog = dialog as AlertDialog
        // getButton returns the button only once the dialog has been shown, which has happened by
        // onResume.
        val positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveBtn.setOnClickListener { view: View -> onVerifyClick(view) }
    }

    private fun onVerifyClick(view: View) {
        progressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        functions = FirebaseFunctions.getInstance()
        val inputText = recoveryKeyEditText.text.toString()
        val data = HashMap<String, Any>()
        // The key is sent exactly as typed, without trimming, and an empty field is sent as an
        // empty string.
        data["album_verification_code"] = inputText
        progressDialog.show()
        functions
            .getHttpsCallable("verifyAlbumRecoveryKey")
            .call(data)
            .continueWith { task: Task<HttpsCallableResult?> ->
                progressDialog.dismiss()
                if (task.isSuccessful) {
                    val data1 = Intent()
                    data1.putExtra("albumId", albumId)
                    val parent = parentFragment as ActivityResultCallback
                    // The parent must implement ActivityResultCallback. It receives request code
                    // 1013, RESULT_OK and the albumId extra.
                    parent.onActivityResult2(1013, Activity.RESULT_OK, data1)
                    // Cancelling rather than dismissing also runs onCancel, which clears the
                    // recovery preferences.
                    dialog?.cancel()
                } else {
                    progressDialog.dismiss()
                    val e = task.exception
                    if (e is FirebaseFunctionsException) {
                        val code = e.code
                        // Any function error code other than INTERNAL counts as a rejected key.
                        // Returning early keeps the dialog open for another try.
                        if (code != FirebaseFunctionsException.Code.INTERNAL) {
                            dialog?.window?.decorView?.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY,
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                            )
                            val shake: Animation =
                                AnimationUtils.loadAnimation(context, R.anim.shake_error)
                            recoveryKeyEditText.startAnimation(shake)
                            Toast.makeText(
                                EvneMexApp.requireInstance(),
                                e.message,
                                Toast.LENGTH_LONG
                            )
                                .show()
                            return@continueWith null
                        }
                    }
                    // Reached for INTERNAL codes and for failures that are not
                    // FirebaseFunctionsException. A null exception is formatted as the text null.
                    Toast.makeText(
                        EvneMexApp.requireInstance(),
                        String.format("An internal error occurred: %s", e),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    if (e != null) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    // Cancelling here also runs onCancel, so a failed check clears the recovery
                    // flag just like a success does.
                    dialog?.cancel()
                }
                null
            }
    }

    /**
     * Runs for the back key and for the cancel calls above; a plain dismiss would not reach it.
     */
    override fun onCancel(di: DialogInterface) {
        super.onCancel(di)
        val prefs =
            EvneMexApp.requireInstance().getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
            )
        val editor = prefs.edit()
        editor.putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)
        editor.putInt("KEY_ALBUM_ID_RECOVERY", -1)
        editor.apply()
    }
}
