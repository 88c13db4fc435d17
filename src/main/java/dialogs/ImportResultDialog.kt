/*
 * Shows the outcome of adding files to an album and, on OK, reports request code 1007 with
 * RESULT_OK and no data to the parent fragment. onCreate reads the arguments, onCreateDialog
 * inflates the binding into the AlertDialog, and onCreateView hands back that same view so
 * onViewCreated can fill its text. That call order is what lets onViewCreated use both the
 * arguments and the binding.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.vault.ActivityResultCallback
import app.viewbinding.FinishAddToAlbumBinding
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R

class ImportResultDialog : DialogFragment() {

    private lateinit var customView: View
    private var binding: FinishAddToAlbumBinding? = null

    /**
     * Throws if read before onCreateDialog has assigned binding.
     */
    private val binder: FinishAddToAlbumBinding
        get() = binding!!

    private var albumName: String? = null
    private var launchedFromGooglePhotos = false
    private var canDeleteFiles = false
    private var addedCount = 0

    /**
     * The parent fragment must implement ActivityResultCallback or the cast throws.
     */
    private fun onOkClicked(dialog: DialogInterface?, which: Int) {
        (parentFragment as ActivityResultCallback).onActivityResult2(
            1007,
            Activity.RESULT_OK,
            null
        )
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val vi = LayoutInflater.from(context)
        binding = FinishAddToAlbumBinding.inflate(vi, null, false)
        customView = binder.root
        builder.setView(customView)
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> onOkClicked(dialog, which) }
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws without a bundle; missing keys fall back to null, false or 0.
        albumName = requireArguments().getString("KEY_ALBUM_NAME")
        launchedFromGooglePhotos =
            requireArguments().getBoolean("KEY_IS_LAUNCHED_FROM_GOOGLE_PHOTOS_APP")
        canDeleteFiles = requireArguments().getBoolean("KEY_HAS_PERMISSION_TO_DELETE_FILES")
        addedCount = requireArguments().getInt("KEY_FILES_ADDED_COUNT")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Returning the dialog's own view makes onViewCreated run on it.
        return customView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The plural form follows addedCount, so 1 and 3 can pick different wordings depending on
        // the locale's plural rules.
        val quantityString = EvneMexApp.requireInstance().resources.getQuantityString(
            R.plurals.files,
            addedCount
        )
        binder.filesAddedTxtView.text = getString(
            R.string.added_to,
            addedCount,
            quantityString,
            albumName
        )

        // With delete permission the hint is hidden and the text set above is replaced by the
        // imported wording; otherwise the hint names Google Photos only when launched from it,
        // else an empty source name is passed.
        if (canDeleteFiles) {
            binder.safelyDeleteTxtView.visibility = View.GONE
            binder.filesAddedTxtView.text = getString(
                R.string.imported_to,
                addedCount,
                quantityString,
                albumName
            )
        } else {
            binder.safelyDeleteTxtView.text = getString(
                R.string.safely_delete_from,
                quantityString,
                if (launchedFromGooglePhotos) "Google Photos" else ""
            )
        }
    }
}
