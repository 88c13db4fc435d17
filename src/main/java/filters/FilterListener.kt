package filters

import ja.burhanrashid52.photoeditor.PhotoFilter

/** Told which filter the user picked in the editor's filter list. */
interface FilterListener {
    fun onFilterSelected(photoFilter: PhotoFilter)
}
