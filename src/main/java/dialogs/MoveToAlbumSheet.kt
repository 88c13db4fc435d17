/*
 * Lets the user pick a destination album for the selected media, either from the existing albums
 * or by naming a new one. onCreateView reads albumId and selectedMedia from the arguments and
 * passes that id to MoveToAlbumViewModel.loadAlbums. onViewCreated then feeds the observed album
 * list to the adapter. Every route ends in moveMediaToAlbum, which starts a MoveMediaTask: picking
 * a row, a 1005 result, or a 1017 result after its row is inserted on a background thread. The
 * sheet is passed to the task as its ActivityResultCallback.
 */
package dialogs

import app.ui.adapters.MoveAlbumPickerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evnemex.photoguard.R
import app.viewbinding.MoveToAlbumDialogBinding
import model.Album
import model.AlbumEntry
import model.MediaItem
import com.evnemex.data.AppDatabase
import tasks.MoveMediaTask
import app.vault.ActivityResultCallback
import viewmodels.MoveToAlbumViewModel

/**
 *  A [BottomSheetDialogFragment] that displays a list of existing albums and allows users to
 * move files to an existing album or a new album.
 **/
class MoveToAlbumSheet : BottomSheetDialogFragment(), ActivityResultCallback {
    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: MoveToAlbumDialogBinding? = null
    private val binding get() = _binding!!
    private lateinit var moveToAlbumViewModel: MoveToAlbumViewModel
    private lateinit var adapter: MoveAlbumPickerAdapter
    /**
     * Filled once in onCreateView; every move sends the whole selection.
     */
    private lateinit var selectedMediaItems: Array<MediaItem>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = MoveToAlbumDialogBinding.inflate(inflater, container, false)
        val view = binding.root
        val albumId = requireArguments().getInt("albumId")
        selectedMediaItems =
            requireArguments().getParcelableArray("selectedMedia")!!.map { it as MediaItem }.toTypedArray()
        // onAlbumChosen is handed to the adapter as its pick callback, taking an album id and
        // name.
        adapter = MoveAlbumPickerAdapter(this::onAlbumChosen)
        // Scoped to this fragment, so the loaded list lives as long as this sheet's
        // ViewModelStore.
        moveToAlbumViewModel = ViewModelProvider(this).get(
            MoveToAlbumViewModel::class.java
        )
        moveToAlbumViewModel.loadAlbums(albumId)
        return view
    }

    /**
     * Triggered when a user chooses an album to move their media files.
     */
    private fun onAlbumChosen(albumId: Int, albumName: String) {
        moveMediaToAlbum(albumId, albumName)
    }

    /**
     * Moves selected [MediaItem] into an existing destination album.
     */
    private fun moveMediaToAlbum(albumId: Int, albumName: String) {
        // The Int id is widened to Long for the task, and the sheet itself is passed as the task's
        // callback.
        MoveMediaTask(
            albumId.toLong(),
            albumName,
            selectedMediaItems,
            this@MoveToAlbumSheet
        ).execute()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /*
         * Makes the dialog expand and cover full screen.
         */
        view.viewTreeObserver.addOnGlobalLayoutListener { adjustBottomSheet() }
        binding.newAlbumLayout.setOnClickListener { clickedView: View ->
            onCreateAlbumClick(clickedView)
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.adapter = adapter

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, which
        // matches the lifetime of the binding.
        moveToAlbumViewModel.getAlbums().observe(
            viewLifecycleOwner
        ) { albums: List<AlbumEntry>? -> onAlbumsLoaded(albums) }
    }

    private fun onAlbumsLoaded(albums: List<AlbumEntry>?) {
        // A null or empty list returns early and leaves the adapter's current rows untouched.
        if (albums == null || albums.size == 0) {
            return
        }
        adapter.setAlbums(albums)
        adapter.notifyDataSetChanged()
    }

    private fun onCreateAlbumClick(view: View) {
        val fm = childFragmentManager
        val createAlbumDialog: CreateAlbumDialog = CreateAlbumDialog.newInstance()
        // Shown through childFragmentManager, which makes this sheet the dialog's parentFragment.
        createAlbumDialog.show(fm, "Create Album")
    }

    /**
     * Runs on every global layout pass. Forcing STATE_EXPANDED with a peek height of 0 keeps the
     * sheet fully open with no collapsed height. If design_bottom_sheet is not found on a pass,
     * nothing changes.
     */
    private fun adjustBottomSheet() {
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            behavior.setPeekHeight(0)
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // For 1005 the album id arrives as a Long extra. If it is absent, the -1 default is passed
        // on as -1, and a missing albumName throws at !!.
        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            val albumId = data!!.getLongExtra("albumId", -1)
            val albumName = data.getStringExtra("albumName")
            moveMediaToAlbum(albumId.toInt(), albumName!!)
        } else if (requestCode == 1017 && resultCode == Activity.RESULT_OK) {
            // "New album": CreateAlbumDialog only names it, so the album row is made here and then
            // used as if it had been picked. A blank name is untitled, as on the albums screen.
            val albumName = data!!.getStringExtra("albumName")!!.ifEmpty { getString(R.string.untitled_album) }
            val dao = AppDatabase.getDatabase(requireContext()).albumDao
            Thread {
                // insertAlbum's returned row id becomes the destination, and the database write
                // stays off the main thread.
                val albumId = dao.insertAlbum(Album(name = albumName))
                // If the sheet has lost its activity by the time the insert finishes, activity?.
                // skips the move, and the new album is left without the media.
                activity?.runOnUiThread { moveMediaToAlbum(albumId.toInt(), albumName) }
            }.start()
        }
    }
}
