package tasks

import android.app.Activity
import android.os.AsyncTask
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.vault.ActivityResultCallback
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import model.MediaItem
import model.PhotoItem
import model.VideoItem
import java.lang.ref.WeakReference

/**
 * Moves the given photos and videos into another album (their rows get the new album id), then
 * closes the picker sheet that started it and reports 1006 to the screen that opened the sheet.
 */
class MoveMediaTask(
    private val albumId: Long,
    private val albumName: String,
    private val items: Array<MediaItem>,
    sheet: DialogFragment?
) : AsyncTask<Void, Void, Int>() {
    private val sheetRef = WeakReference(sheet)

    override fun doInBackground(vararg params: Void?): Int {
        val db = AppDatabase.getDatabase(EvneMexApp.requireInstance())
        val photoIds = items.filterIsInstance<PhotoItem>().map { it.id }
        val videoIds = items.filterIsInstance<VideoItem>().map { it.id }
        if (photoIds.isNotEmpty()) db.photoDao.moveToAlbum(albumId, photoIds)
        if (videoIds.isNotEmpty()) db.videoDao.moveToAlbum(albumId, videoIds)
        return photoIds.size + videoIds.size
    }

    override fun onPostExecute(count: Int) {
        Toast.makeText(EvneMexApp.requireInstance(), "Moved $count to $albumName", Toast.LENGTH_SHORT).show()
        sheetRef.get()?.let {
            if (it.isAdded) {
                (it.parentFragment as? ActivityResultCallback)?.onActivityResult2(1006, Activity.RESULT_OK, null)
                it.dismissAllowingStateLoss()
            }
        }
    }
}
