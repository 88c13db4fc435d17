/*
 * Lets the user pick an album, or create a new one, for files shared in from another app, then
 * imports the files and shows progress. The URI list comes from the host activity's intent. Albums
 * come from AlbumsViewModel and fill the picker adapter, whose selection calls setAlbum.
 * startImport enqueues work through ImportWorkViewModel, opens a blocking progress dialog and
 * observes the work list, which onImportProgress turns into progress, error toasts and a final
 * result dialog. The chosen album id and name survive recreation through saved state, so the
 * import is observed again without being queued twice.
 */
package albums

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import app.gallery.imports.AlbumsViewModel
import app.gallery.imports.ImportWorkViewModel
import app.gallery.imports.UriItem
import app.ui.adapters.MoveAlbumPickerAdapter
import app.viewbinding.AddToAlbumExternalShareBinding
import app.vault.ActivityResultCallback

import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R

import dialogs.CreateAlbumDialog
import dialogs.ImportResultDialog

import app.gallery.factories.ImportWorkViewModelFactory
import com.evnemex.data.AppDatabase
import model.Album

import androidx.work.WorkInfo

class AddToAlbumFragment : Fragment(), ActivityResultCallback {

    private lateinit var albumAdapter: MoveAlbumPickerAdapter
    private lateinit var uriItems: ArrayList<UriItem>
    private lateinit var addToAlbumViewModel: AlbumsViewModel
    private var progressDialog: ProgressDialog? = null
    /**
     * Zero means no album has been chosen yet. onViewCreated resumes an import only for a non-zero
     * restored id.
     */
    private var albumId: Int = 0
    private var albumName: String? = null
    private var _binding: AddToAlbumExternalShareBinding? = null
    /**
     * This is valid only between onCreateView and onDestroyView. Reading it outside that span
     * throws because _binding is null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AddToAlbumExternalShareBinding.inflate(inflater, container, false)
        val view = binding.root

        // The activity must supply this extra, or this line fails with a NullPointerException.
        // Later code also reads uriItems[0], so the list must hold at least one item.
        uriItems = requireActivity().intent.getParcelableArrayListExtra("KEY_URI_ITEMS_LIST")!!
        addToAlbumViewModel = ViewModelProvider(this).get(AlbumsViewModel::class.java)
        addToAlbumViewModel.loadAlbums()

        // Picking a row passes its id and name to onAlbumSelected, which starts the import at
        // once.
        albumAdapter = MoveAlbumPickerAdapter(::onAlbumSelected)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.addSharedFilesToTxtView.text = getString(
            R.string.add_selected,
            uriItems.size,
            EvneMexApp.requireInstance()
                .resources
                .getQuantityString(R.plurals.files, uriItems.size)
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.adapter = albumAdapter

        binding.newAlbumLayout.setOnClickListener(::onCreateAlbumClicked)

        addToAlbumViewModel.albums.observe(
            viewLifecycleOwner,
            ::onAlbumsLoaded
        )

        // After recreation the work was already queued, so startImport(false) only rebuilds the
        // dialog and attaches to the work list again.
        savedInstanceState?.let {
            albumId = it.getInt("albumId")
            albumName = it.getString("albumName")
            if (albumId != 0) startImport(false)
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putInt("albumId", albumId)
            putString("albumName", albumName)
        }
    }

    private fun onAlbumSelected(albumId: Int, albumName: String) {
        setAlbum(albumId, albumName)
    }

    private fun onCreateAlbumClicked(view: View?) {
        CreateAlbumDialog.newInstance()
            .show(childFragmentManager, "Create Album")
    }

    private fun onAlbumsLoaded(albumList: List<*>?) {
        // An empty result leaves whatever the adapter already shows.
        if (albumList.isNullOrEmpty()) return

        // The element type is not checked here; the adapter receives the list as it is.
        @Suppress("UNCHECKED_CAST")
        albumAdapter.setAlbums(albumList as List<Nothing>)
        albumAdapter.notifyDataSetChanged()
    }

    private fun setAlbum(albumId: Int, albumName: String) {
        this.albumId = albumId
        this.albumName = albumName
        // Every selection, including an album returned through 1005 or created through 1017,
        // enqueues a new import.
        startImport(true)
    }

    private fun startImport(enqueueUris: Boolean) {
        // ViewModelProvider returns the instance this fragment already holds, if there is one. The
        // factory and its albumId are therefore used only on the first call.
        val importWorkViewModel =
            ViewModelProvider(this, ImportWorkViewModelFactory(albumId))
                .get(ImportWorkViewModel::class.java)
        val imageUri = uriItems[0].uri.toString()
        // Only the first item decides this flag, which later tells the result dialog whether the
        // source files may be deleted.
        val isMediaStoreUri = imageUri.startsWith("content://media")

        if (enqueueUris) importWorkViewModel.enqueueImport(uriItems)

        // The user can't dismiss this dialog; only onImportProgress or onDestroy closes it.
        progressDialog = ProgressDialog(requireContext()).apply {
            setTitle(getString(R.string.adding_to_album, albumName!!))
            setMessage(getString(R.string.encrypting_files))
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            show()
        }

        // The observer is tied to the view lifecycle, so updates stop when the view is destroyed.
        importWorkViewModel.workInfoLiveData.observe(
            viewLifecycleOwner
        ) {
            onImportProgress(isMediaStoreUri, importWorkViewModel, it)
        }
    }


    private fun onImportProgress(
        shouldDeleteFiles: Boolean,
        importWorkViewModel: ImportWorkViewModel,
        workInfoList: List<WorkInfo>?
    ) {
        // A null or empty list is taken as the end of the import. The isShowing check makes sure
        // the result dialog appears only once, even if more empty lists arrive.
        if (workInfoList.isNullOrEmpty()) {
            progressDialog!!
                .let { dialog ->
                    if (dialog.isShowing) {
                        dialog.dismiss()

                        ImportResultDialog()
                            .apply {
                                arguments = Bundle().apply {
                                    putString("KEY_ALBUM_NAME", albumName)
                                    putBoolean(
                                        "KEY_HAS_PERMISSION_TO_DELETE_FILES",
                                        shouldDeleteFiles
                                    )
                                    putBoolean(
                                        "KEY_IS_LAUNCHED_FROM_GOOGLE_PHOTOS_APP",
                                        uriItems[0].uri.toString().contains(
                                            "google.android.apps.photos"
                                        )
                                    )
                                    // This counts all shared items, not only the imports that
                                    // succeeded.
                                    putInt(
                                        "KEY_FILES_ADDED_COUNT",
                                        uriItems.size
                                    )
                                }
                                isCancelable = false
                            }
                            .show(childFragmentManager, null)
                    }
                }

            return
        }

        var completedCount = 0
        for (workInfo in workInfoList) {
            if (workInfo.state == WorkInfo.State.FAILED) {
                // When the device is out of space, the whole import is cancelled and the loop
                // stops. Later entries are not counted, so progress reflects only the entries
                // before this one.
                if (workInfo.outputData.getBoolean("KEY_ERROR_NO_SPACE", false)) {
                    Toast.makeText(
                        EvneMexApp.requireInstance(),
                        "No space in device! Import failed.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    importWorkViewModel.cancelImport()
                    importWorkViewModel.pruneWork()
                    break
                } else if (workInfo.outputData
                        .getBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", false)
                ) {
                    // A failed encryption cancels the import without showing any message.
                    importWorkViewModel.cancelImport()
                    importWorkViewModel.pruneWork()
                    break
                } else {
                    // Any other failure reports only this file. Its entry still counts as finished
                    // below, so the remaining files go on.
                    val errorMessage = workInfo.outputData.getString("KEY_ERROR_MSG")
                    val imageUri = workInfo.outputData.getString("KEY_IMAGE_URI")
                    Toast.makeText(
                        EvneMexApp.requireInstance(),
                        String.format(
                            "Importing %s failed because %s",
                            imageUri, errorMessage
                        ),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    importWorkViewModel.pruneWork()
                }
            }

            if (workInfo.state.isFinished) {
                completedCount++
            }
        }

        // Example: five entries with 3 succeeded, 1 failed and 1 running give completedCount 4, so
        // the bar shows 4 of 5. Once all five are finished, the entries are pruned instead, and
        // closing the dialog is left to the empty-list branch above.
        if (completedCount == workInfoList.size) {
            importWorkViewModel.pruneWork()
        } else {
            progressDialog!!.apply {
                progress = completedCount
                max = workInfoList.size
            }
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1005 -> if (resultCode == Activity.RESULT_OK) {
                // A missing id becomes -1 here, and a missing name fails the non-null assertion
                // below.
                val albumId = data!!.getLongExtra("albumId", -1).toInt()
                val albumName = data.getStringExtra("albumName")

                setAlbum(albumId, albumName!!)
            }

            // "New album": CreateAlbumDialog only names it, so the album row is made here and then
            // used as if it had been picked. A blank name is untitled, as on the albums screen.
            1017 -> if (resultCode == Activity.RESULT_OK) {
                val albumName = data!!.getStringExtra("albumName")!!.ifEmpty { getString(R.string.untitled_album) }
                val dao = AppDatabase.getDatabase(requireContext()).albumDao
                // The insert runs on a plain background thread. setAlbum is posted back to the UI
                // thread because it creates dialogs and observers. If the fragment has been
                // detached by then, activity is null and nothing happens.
                Thread {
                    val albumId = dao.insertAlbum(Album(name = albumName))
                    activity?.runOnUiThread { setAlbum(albumId.toInt(), albumName) }
                }.start()
            }

            // finishAffinity closes this activity together with the activities below it in the
            // task that share its affinity.
            1007 -> if (resultCode == Activity.RESULT_OK) activity?.finishAffinity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A dialog still showing when the fragment is destroyed would leak its window.
        progressDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the reference to the view tree is dropped here.
        _binding = null
    }
}
