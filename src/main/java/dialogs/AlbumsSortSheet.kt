/*
 * Shows a bottom sheet with two segmented controls for choosing the album sort field and the sort
 * order, both preloaded from the "AppPreferences" store. onViewCreated reads the stored field and
 * order, turns them into segment positions and wires the apply button to applySortSettings with
 * those stored values captured. applySortSettings turns the selected positions back into enum
 * values. Only when they differ from the stored pair does it log a "sort_albums" analytics event
 * and write both values back before dismissing. The view binding exists only between onCreateView
 * and onDestroyView, so every binding access must fall inside that window.
 */
package dialogs

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import model.AlbumSortField
import model.SortOrder
import app.viewbinding.SortAlbumsDialogBinding

class AlbumsSortSheet : BottomSheetDialogFragment() {
    private var _binding: SortAlbumsDialogBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding: SortAlbumsDialogBinding
        get() = _binding!!

    /**
     * Forces the sheet fully open with a peek height of zero, so it does not rest half-collapsed.
     * It depends on the dialog being a BottomSheetDialog holding the library's design_bottom_sheet
     * view, and the non-null assertion throws if that view is absent.
     */
    private fun expandBottomSheet() {
        val d: BottomSheetDialog = dialog as BottomSheetDialog

        val bottomSheetInternal: View = d.findViewById<View?>(R.id.design_bottom_sheet)!!
        val behavior = BottomSheetBehavior.from(bottomSheetInternal)
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        behavior.setPeekHeight(0)
    }

    private fun applySortSettings(
        sort_storedAlbumSortField: AlbumSortField,
        sort_storedAlbumsSortOrder: SortOrder, prefs: SharedPreferences, v: View
    ) {
        // A negative position means no segment is selected. Each check shows a toast and returns
        // with the sheet still open and nothing saved.
        if (binding.fieldSortSegmentedControl.getLastSelectedAbsolutePosition() < 0) {
            Toast.makeText(
                activity,
                "Please select a field to sort",
                Toast.LENGTH_LONG
            ).show()
            return
        } else if (binding.orderSortSegmentControl.getLastSelectedAbsolutePosition() < 0) {
            Toast.makeText(
                activity,
                "Please select the order of sort",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val selectedSortByField =
            binding.fieldSortSegmentedControl.getLastSelectedAbsolutePosition()
        // These positions must mirror the reverse mapping in onViewCreated; for example, position
        // 2 becomes MostRecentAddedItemDate, and any position outside 0..2 throws.
        val sortField: AlbumSortField = when (selectedSortByField) {
            0 -> AlbumSortField.Name
            1 -> AlbumSortField.DateCreated
            2 -> AlbumSortField.MostRecentAddedItemDate
            else -> throw RuntimeException("Custom undefined exception")
        }

        val selectedOrderOfSort =
            binding.orderSortSegmentControl.getLastSelectedAbsolutePosition()
        val sortOrder: SortOrder = when (selectedOrderOfSort) {
            0 -> SortOrder.Ascending
            1 -> SortOrder.Descending
            else -> throw RuntimeException("Custom undefined exception")
        }

// Only apply the sort setting if the user made a different sort setting
// than the stored one
        if (sort_storedAlbumSortField == sortField && sort_storedAlbumsSortOrder == sortOrder) {
            // Example: the stored pair is DateCreated/Descending and the user leaves both segments
            // at 1, so nothing is logged or written and the sheet just closes.
            dismiss()
            return
        }
        // The event carries only the field's enum name, such as "Name", and not the order.
        val data = Bundle().apply {
            putString("content", sortField.name)
        }
        FirebaseAnalytics.getInstance(EvneMexApp.requireInstance())
            .logEvent("sort_albums", data)

// Store the selected sorting setting
        val editor = prefs.edit()
        editor.putInt("KEY_ALBUMS_SORT_FIELD", sortField.value)
        editor.putInt("KEY_ALBUMS_SORT_ORDER", sortOrder.value)
        // Both keys go into one edit, so field and order are committed together, and apply()
        // writes them asynchronously.
        editor.apply()

        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SortAlbumsDialogBinding.inflate(inflater, container, false)
        return binding.getRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is never removed, so the sheet is re-expanded after every global layout
        // pass and not only the first.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                expandBottomSheet()
            }
        })

        val app = EvneMexApp.requireInstance()
        val prefs = app.getSharedPreferences(
            "AppPreferences", Context.MODE_PRIVATE
        )

        // Both reads fall back to 1 when no value is stored, and the non-null assertions throw if
        // fromValue gives null for the stored integer.
        val sort_storedAlbumSortField =
            AlbumSortField.fromValue(
                prefs.getInt(
                    "KEY_ALBUMS_SORT_FIELD",
                    1
                )
            )!!
        val sort_storedAlbumsSortOrder =
            SortOrder.fromValue(
                prefs.getInt(
                    "KEY_ALBUMS_SORT_ORDER",
                    1
                )
            )!!

// Load the sort settings into the UI
        val selectedSortByField = when (sort_storedAlbumSortField) {
            AlbumSortField.Name -> 0
            AlbumSortField.DateCreated -> 1
            AlbumSortField.MostRecentAddedItemDate -> 2
        }
        binding.fieldSortSegmentedControl.setSelectedSegment(selectedSortByField)
        val selectedOrderOfSort = when (sort_storedAlbumsSortOrder) {
            SortOrder.Ascending -> 0
            SortOrder.Descending -> 1
        }
        binding.orderSortSegmentControl.setSelectedSegment(selectedOrderOfSort)

        // The lambda captures the values read above, so every tap compares against the pair loaded
        // when the view was created.
        binding.applySortButton.setOnClickListener { v ->
            this.applySortSettings(
                sort_storedAlbumSortField,
                sort_storedAlbumsSortOrder, prefs, v
            )
        }
    }
}
