package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.vault.AppConstants
import app.vault.ActivityResultCallback
import com.evnemex.photoguard.R

/**
 * The chosen export location goes to the parent fragment under request code 1004. The parent must
 * implement ActivityResultCallback or the cast throws.
 */
class ExportMediaDialogFragment : DialogFragment() {
    /**
     * Each directory appears once here because it is a set. It is filled in onCreate from the
     * arguments.
     */
    private lateinit var mOriginalDirPathsNoDuplicates: HashSet<String> // Original directories of the selected items

    private fun checkPublicOption(radioGroup: RadioGroup, view: View) {
        radioGroup.check(R.id.radio_export_public)
    }

    private fun checkOriginalPathOption(radioGroup: RadioGroup, view: View) {
        radioGroup.check(R.id.radio_export_original_path)
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        dismiss()
    }

    /**
     * 0 means original path, 1 means public folder, and -1 means no radio button is checked.
     */
    private fun onExportClicked(radioGroup: RadioGroup, dialog: DialogInterface, which: Int) {
        // choose among export options
        val exportLocation = when (radioGroup.checkedRadioButtonId) {
            R.id.radio_export_original_path -> 0
            R.id.radio_export_public -> 1
            else -> -1
        }

        // Send back export location to callback
        (parentFragment as ActivityResultCallback)
            .onActivityResult2(1004, exportLocation, null)

        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing key gives null, and casting null to the non-null HashSet throws.
        // requireArguments also throws when there are no arguments.
        mOriginalDirPathsNoDuplicates =
            requireArguments().getSerializable("KEY_ORIGINAL_DIR_PATHS_NO_DUPLICATES") as HashSet<String>
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_export_media_items, null)
        builder.setView(layout)

        // Choose views
        val originalPathsTxt = layout.findViewById<TextView>(R.id.original_paths_txt)
        val publicFolderTxt = layout.findViewById<TextView>(R.id.photoguard_public_folder_txt)
        val radioGroup = layout.findViewById<RadioGroup>(R.id.export_options_radio_group)
        val originalPathLayout = layout.findViewById<View>(R.id.original_path_layout)

        // assign clickable behavior
        layout.findViewById<View>(R.id.public_folder).setOnClickListener { view ->
            checkPublicOption(radioGroup, view)
        }

        // set public folder text
        publicFolderTxt.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // From Android Q (API 29) the DCIM public directory is shown. Older versions show
                // the external public directory.
                AppConstants.dcimPublicDir.absolutePath
            else
                AppConstants.externalPublicDir.absolutePath

        // check if any of the items belong to other directory
        // then set information accordingly
        if (mOriginalDirPathsNoDuplicates.size > 0) {
            // The set is non-empty here. The count picks the plural form, so 1 directory and 3
            // directories get different text. The paths are listed one per line.
            val originalFolderTxt = layout.findViewById<TextView>(R.id.original_folder_txt)

            // with the help of plurals string fields
            originalFolderTxt.text =
                resources.getQuantityString(R.plurals.original_folders, mOriginalDirPathsNoDuplicates.size)

            // assign paths text with set information
            originalPathsTxt.text = TextUtils.join("\n", mOriginalDirPathsNoDuplicates)

            // assign clickable behavior to radio item
            originalPathLayout.setOnClickListener { view ->
                checkOriginalPathOption(radioGroup, view)
            }

            // When some items came from other directories, exporting back to their original path
            // is the default.
            radioGroup.check(R.id.radio_export_original_path)
        } else {
            // hide option for original path, as none of
            // the items belongs to a foreign directory
            originalPathLayout.visibility = View.GONE
            layout.findViewById<View>(R.id.radio_export_original_path).visibility = View.GONE
            // Without original directories the public folder is the only visible option, so it is
            // preselected.
            radioGroup.check(R.id.radio_export_public)
        }

        builder.setTitle(getString(R.string.export_to))

        // Add action buttons
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            onCancelClicked(dialog, which)
        }
        builder.setPositiveButton(R.string.export) { dialog, which ->
            onExportClicked(radioGroup, dialog, which)
        }
        // initialize then return the dialog box
        return builder.create()
    }
}
