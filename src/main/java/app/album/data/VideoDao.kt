package app.album.data

import androidx.lifecycle.LiveData
import model.CloudStatus
import model.VideoItem

interface VideoDao {

    fun insertItem(photo: VideoItem)

    fun getItemId(id: VideoItem): Long

    fun deleteItem(id: Long)

    fun deleteAllItems()

    fun getItemIds(): List<Long>

    fun updateItemData(id: Long, data: CloudStatus)

    fun getItemsLive(albumId: Int): LiveData<List<VideoItem>>

    fun getItemsByAlbum(albumId: Int): List<VideoItem>

    fun getItemTotal(): LiveData<Int>

    fun getItemTotalLive(): LiveData<Int>

    /**
     * Nullable, so callers must handle an id with no stored size.
     */
    fun getItemSize(id: Long): Long?

    fun findItem(id: Long): VideoItem?

    fun findItemByName(name: String): VideoItem?

    fun setItemName(id: Long, name: String)

    fun setItemCount(id: Long, count: Int?)

    fun setItemIds(id: Long, ids: List<Long>)

    fun updateItem(id: Long, name: String, parentId: Long, path: String)

    fun moveItem(id: Long, folderId: Long, path: String)

    /**
     * Takes the video's id, then the USN to store (the same order as PhotoDao.markSynced).
     */
    fun linkItem(itemId: Long, folderId: Long)

    fun countItems(folderId: Long): Int

    fun clearItems()

    fun getItemCount(): LiveData<Int>

}
