/*
 * Merges an album's photo and video rows into one list, ordered by that album's own sort field and
 * sort order. getAlbumMedia passes both per-album LiveData sources to
 * CombinedLiveData.combineSources, and each combined result runs mergeAndSort. mergeAndSort joins
 * whichever lists are present, picks a key selector from album.sortField, and makes it ascending
 * or descending through comparatorFor. If the sort throws IllegalArgumentException, the exception
 * goes to Crashlytics and the list is sorted again by creationDate.
 */
package app.library

import androidx.lifecycle.LiveData
import app.vault.CombinedLiveData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.secure.FileDecryptor
import app.secure.ImageExporter
import java.io.File
import java.util.LinkedList
import model.Album
import model.MediaItem
import model.MediaSortField
import model.PhotoItem
import model.SortOrder
import model.VideoItem

class AlbumMediaRepository(
    private val photosRepository: PhotoMediaRepository,
    private val videosRepository: VideoMediaRepository
) {

    fun getAlbumMedia(album: Album): LiveData<List<MediaItem>> {
        return CombinedLiveData.combineSources(
            photosRepository.getPhotos(album.id),
            videosRepository.getVideos(album.id)
        ) { photos: List<PhotoItem>?, videos: List<VideoItem>? ->
            mergeAndSort(
                album,
                photos,
                videos
            )
        }
    }

    companion object {
        private fun mergeAndSort(
            album: Album,
            photos: List<PhotoItem>?,
            videos: List<VideoItem>?
        ): List<MediaItem> {
            // A null source adds nothing, so two nulls give an empty list. Photos are added before
            // videos, and the list sort is stable, so that order stays among items with equal
            // keys.
            val mediaItems = LinkedList<MediaItem>()

            if (photos != null)
                mediaItems.addAll(photos)

            if (videos != null)
                mediaItems.addAll(videos)

            val comparator: Comparator<MediaItem> = when (album.sortField) {
                // The key is the last path segment, so /x/y/IMG_2.jpg compares as IMG_2.jpg.
                // String ordering is case-sensitive, which puts Z.jpg before a.jpg.
                MediaSortField.Name -> comparatorFor(album) {
                    it.fileName?.let { path -> File(path).name }

                }

                // Column CreationDate (creationDate) is the date added; RealCreationDate the file's own date.
                MediaSortField.DateAdded -> comparatorFor(album, MediaItem::creationDate)
                MediaSortField.DateCreated -> comparatorFor(album, MediaItem::realCreationDate)
                // Items without a fileName get a null key and sort first when ascending.
                MediaSortField.FileSize -> comparatorFor(album) {
                    // The size comes from FileDecryptor for videos and from ImageExporter for
                    // every other item, and it is read again each time the comparator extracts a
                    // key.
                    it.fileName?.let { path ->
                        if (it is VideoItem) FileDecryptor(path).getFileSize() else ImageExporter(path).getFileSize()
                    }
                }
            }

            // This is set before sorting, so an exception recorded below carries the sort field
            // that was active.
            FirebaseCrashlytics.getInstance().setCustomKey("sort_field_name", album.sortField.name)
            try {
                mediaItems.sortWith(comparator)
            } catch (e: IllegalArgumentException) {
                // Fall back to sorting by date added when the chosen comparator fails
                FirebaseCrashlytics.getInstance().recordException(e)
                mediaItems.sortWith(comparatorFor(album, MediaItem::creationDate))
            }
            return mediaItems
        }

        /**
         * Any order other than SortOrder.Ascending sorts descending. A null key ranks lowest, so
         * it comes last when descending.
         */
        private fun <T> comparatorFor(
            album: Album,
            selector: (T) -> Comparable<*>?
        ): Comparator<T> = if (album.sortOrder == SortOrder.Ascending) {
            compareBy(selector)
        } else {
            compareByDescending(selector)
        }
    }
}
