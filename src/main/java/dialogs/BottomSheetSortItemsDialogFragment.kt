/*
 * A bottom sheet that lets the user choose a sort field and a sort order for the album passed
 * under the "album" argument. onViewCreated preselects the album's current values and wires the
 * apply button. onApplyClicked checks both choices, maps them to enum values, logs an analytics
 * event and saves them to the database before closing. masterJob is created in onCreate and
 * cancelled in onDestroy. binding is only valid between onCreateView and onDestroyView.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.viewbinding.SortItemsDialogBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.Album
import model.MediaSortField
import model.SortOrder
import kotlin.coroutines.CoroutineContext

class BottomSheetSortItemsDialogFragment : BottomSheetDialogFragment(), CoroutineScope {
    /**
     * lateinit, so reading coroutineContext before onCreate throws.
     */
    private lateinit var masterJob: Job
    /**
     * Every `binding!!` use assumes the view exists, so it must only run inside that window.
     */
    private var binding: SortItemsDialogBinding? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob

    /**
     * The global layout listener calls this on every layout pass, so the sheet is forced back to
     * expanded each time; with peek height 0 a collapsed sheet shows nothing.
     */
    private fun expandBottomSheet() {
        (requireDialog() as BottomSheetDialog).apply {
            val bottomSheet = findViewById<View>(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(bottomSheet).also { dialogBehavior ->
                dialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                dialogBehavior.setPeekHeight(0)
            }
        }
    }

    private fun onApplyClicked(album: Album, view: View) {
        // A negative position means no segment is selected, so a toast is shown and the sheet
        // stays open.
        if (binding!!.fieldSortSegmentedControl.getLastSelectedAbsolutePosition() < 0) {
            Toast.makeText(activity, "Please select a field to sort", Toast.LENGTH_LONG).show()
            return
        } else if (binding!!.orderSortSegmentControl.getLastSelectedAbsolutePosition() < 0) {
            Toast.makeText(activity, "Please select the order of sort", Toast.LENGTH_LONG).show()
            return
        }

        // These indexes must match the ones used for preselection in onViewCreated, e.g. position
        // 2 maps to DateAdded in both places; change the two blocks together.
        val sortField = when (binding!!.fieldSortSegmentedControl.getLastSelectedAbsolutePosition()) {
            0 -> MediaSortField.Name
            1 -> MediaSortField.FileSize
            2 -> MediaSortField.DateAdded
            3 -> MediaSortField.DateCreated
            else -> throw RuntimeException("Custom undefined exception")
        }

        val sortOrder = when (binding!!.orderSortSegmentControl.getLastSelectedAbsolutePosition()) {
            0 -> SortOrder.Ascending
            1 -> SortOrder.Descending
            else -> throw RuntimeException("Custom undefined exception")
        }

        // If the choice is unchanged, the sheet closes without logging or writing.
        if (album.sortField == sortField && album.sortOrder == sortOrder) {
            dismiss()
            return
        }

        // Google Analytics event
        FirebaseAnalytics.getInstance(EvneMexApp.requireInstance()).logEvent(
            "sort_items",
            Bundle().apply {
                // Only the field name is logged; the order is not.
                putString(FirebaseAnalytics.Param.CONTENT, sortField.name)
            })

        // update album
        runBlocking {
            // join makes the write finish before dismiss() runs.
            val job = launch {
                // launch inherits runBlocking's context, so the caller's thread is blocked until
                // the write finishes, unless setAlbumSort switches dispatcher itself.
                AppDatabase.getDatabase(EvneMexApp.requireInstance()).albumDao
                    .setAlbumSort(album.id, sortField, sortOrder)
            }
            job.join()
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each fragment instance gets a new Job, which serves as the parent of coroutines launched
        // through this scope.
        masterJob = Job()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SortItemsDialogBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // This cancels only coroutines started in this scope; the write in onApplyClicked runs in
        // runBlocking's own scope.
        masterJob.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the old views can be freed while the fragment itself lives on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // expand the bottom sheet once the layout is done
        view.viewTreeObserver.addOnGlobalLayoutListener { expandBottomSheet() }

        // Adjust UI based on given album's sort values
        val album: Album = arguments?.getParcelable<Album>("album") ?: throw RuntimeException("No album given")
        // Preselecting the current values means pressing Apply without changes takes the early
        // dismiss path.
        when (album.sortField) {
            MediaSortField.Name -> binding!!.fieldSortSegmentedControl.setSelectedSegment(0)
            MediaSortField.FileSize -> binding!!.fieldSortSegmentedControl.setSelectedSegment(1)
            MediaSortField.DateAdded -> binding!!.fieldSortSegmentedControl.setSelectedSegment(2)
            MediaSortField.DateCreated -> binding!!.fieldSortSegmentedControl.setSelectedSegment(3)
        }
        when (album.sortOrder) {
            SortOrder.Ascending -> binding!!.orderSortSegmentControl.setSelectedSegment(0)
            SortOrder.Descending -> binding!!.orderSortSegmentControl.setSelectedSegment(1)
        }

        // onClickAction for apply button
        binding!!.applySortButton.setOnClickListener {
            // The album is the one read from the arguments when the view was created, so the
            // unchanged check compares against the values the sheet opened with.
            onApplyClicked(album, it)
        }
    }
}
