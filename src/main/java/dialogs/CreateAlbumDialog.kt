/*
 * Shows an alert dialog with a name field and, on the positive button, hands the typed text back
 * to the parent fragment under request code 1017 as the albumName extra. The parent must implement
 * ChildFragmentDoneCallback, because the confirm handler casts to it.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.photoguard.R
import utils.ChildFragmentDoneCallback

class CreateAlbumDialog : DialogFragment() {

    companion object {
        fun newInstance(): CreateAlbumDialog {
            return CreateAlbumDialog()
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent because the AlertDialog supplies the container once the view
        // is set below.
        val customView = inflater.inflate(R.layout.fragment_create_album_dialog, null)
        val albumNameEditText = customView.findViewById<EditText>(R.id.album_name_edit_text)
        builder.setTitle(getString(R.string.create_album))
        builder.setView(customView)
        builder.setPositiveButton(
            getString(R.string.create)
        ) { dialog, which -> onCreateConfirmed(albumNameEditText, dialog, which) }
        builder.setNegativeButton(
            android.R.string.cancel
        ) { dialog, which -> onCancelClicked(dialog, which) }
        return builder.create()
    }

    /**
     * Reads the field at click time, so the extra holds whatever is typed, including an empty
     * string. Closing is left to the AlertDialog's default handling of builder buttons.
     */
    private fun onCreateConfirmed(
        albumNameEditText: EditText,
        dialog: DialogInterface,
        which: Int
    ) {
        (parentFragment as ChildFragmentDoneCallback).onActivityResult2(
            1017,
            Activity.RESULT_OK,
            Intent().putExtra("albumName", albumNameEditText.text.toString())
        )
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialog = this.dialog
        // This runs after onCreateDialog, so the dialog and its window exist here.
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard for the name field.
        val window: Window = dialog?.window!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }
}
