package dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.vault.ActivityResultCallback
import app.vault.SecurityUtils
import com.evnemex.photoguard.R
import com.google.firebase.auth.FirebaseAuth
import model.Album

/**
 * Asks for the password of a locked album (argument "album"). The right password reports 1008
 * with the "albumId" to the parent fragment, which opens the album; "forgot" (offered to a signed-in
 * account) reports 1011, which starts the album-lock recovery. A wrong password only shows a toast
 * and keeps the dialog open.
 */
class AlbumPasswordDialog : DialogFragment() {
    private lateinit var album: Album
    private lateinit var passwordInput: EditText

    companion object {
        fun newInstance(): AlbumPasswordDialog = AlbumPasswordDialog()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        album = requireArguments().getParcelable("album")!!
        val dialogView = LayoutInflater.from(context).inflate(R.layout.fragment_enter_album_password_dialog, null)
        passwordInput = dialogView.findViewById(R.id.album_password_edit_text)!!
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.enter_album_password))
            .setView(dialogView)
            // The click is handled in onResume, so a wrong password does not close the dialog.
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
        // The recovery key is e-mailed to the signed-in account, so "forgot" is offered only with one.
        if (FirebaseAuth.getInstance().currentUser != null) {
            builder.setNeutralButton(getString(R.string.forgot_lock, getString(R.string.password))) { _, _ ->
                reportToParent(1011)
            }
        }
        return builder.create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onResume() {
        super.onResume()
        val dialog = requireDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // The entered password is derived the same way as when the lock was set.
            val entered = SecurityUtils.deriveKey(passwordInput.text.toString())
            if (album.hashedPassword != null && album.hashedPassword!!.contentEquals(entered)) {
                dismiss()
                reportToParent(1008)
            } else {
                Toast.makeText(activity, R.string.wrong_password_try_again, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun reportToParent(requestCode: Int) {
        (parentFragment as ActivityResultCallback).onActivityResult2(
            requestCode,
            Activity.RESULT_OK,
            Intent().putExtra("albumId", album.id)
        )
    }
}
