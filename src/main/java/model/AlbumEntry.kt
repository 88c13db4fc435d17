package model

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Result row of the album list queries in AlbumDaoImpl: the album (with its computed mediaCount
 * and most recent photo/video ids) and the rows those two ids point to (at most one each).
 */
class AlbumEntry(
    @Embedded val album: Album,
    @Relation(parentColumn = "mostRecentPicIdInAlbum", entityColumn = "ID")
    val recentPhotos: List<PhotoItem>,
    @Relation(parentColumn = "mostRecentVidIdInAlbum", entityColumn = "ID")
    val recentVideos: List<VideoItem>,
) {
    /** The album's cover: the more recently added of its newest photo and newest video, or null when it is empty. */
    val cover: MediaItem?
        get() = (recentPhotos + recentVideos).maxByOrNull { it.creationDate }
}
