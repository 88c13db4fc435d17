package app.album.data

import androidx.lifecycle.LiveData
import model.CloudStatus
import model.PhotoItem

interface PhotoDao {

    /**
     * Only renameFolder suspends; every other call here blocks its caller.
     */
    fun insertFolder(photo: PhotoItem)

    suspend fun renameFolder(id: Long, name: String)

    fun deleteFolder(id: Long)

    fun getFolderId(id: PhotoItem): Long

    /**
     * Nullable, so callers must handle a folder with no parent id.
     */
    fun getFolderParent(id: Long): Long?

    fun findFolder(id: Long): PhotoItem?

    fun getFoldersLive(albumId: Int): LiveData<List<PhotoItem>>

    fun getFoldersByAlbum(albumId: Int): List<PhotoItem>

    fun getFolderTotal(): LiveData<Int>

    fun updateFolderData(id: Long, data: CloudStatus)

    fun getFolderIds(): List<Long>

    fun clearFolders()

    fun findFolderByName(name: String): PhotoItem?

    fun setFolderName(id: Long, name: String)

    /**
     * Count takes Int?, so it may be stored as null rather than zero.
     */
    fun setFolderCount(id: Long, count: Int?)

    fun setFolderIds(id: Long, ids: List<Long>)

    fun getFolderCountLive(): LiveData<Int>

    fun getFolderCount(): LiveData<Int>

    fun updateFolder(id: Long, name: String, parentId: Long, path: String)

    fun moveFolder(id: Long, parentId: Long, path: String)

    fun countInFolder(folderId: Long): Int

    /**
     * Arguments are folder then item, the reverse of VideoDao.linkItem.
     */
    fun linkFolder(folderId: Long, itemId: Long)

}
