/*
 * Queues one background job per picked gallery item to copy it into an album, and exposes the
 * progress of that album's import. Items are sorted by creation date, turned into photo or video
 * worker requests and enqueued together under a per-album unique name. Because of that name, a new
 * import into the same album replaces an unfinished one. cancelImport and workInfoLiveData use
 * that same name. An analytics event records the photo and video counts.
 */
package app.gallery.imports

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.workers.SavePhotoFromGalleryWorker
import com.evnemex.workers.SaveVideoFromGalleryWorker
import app.vault.AppConstants

class ImportWorkViewModel(private val albumId: Int) : ViewModel() {

  private val workManager = WorkManager.getInstance(EvneMexApp.requireInstance())
  /**
   * Imports into different albums run independently, while a second import into the same album
   * meets the REPLACE policy below.
   */
  private val uniqueWorkName = "UNIQUE_IMPORT_ITEMS_WORK_NAME.$albumId"
  /**
   * Emits the state of every request enqueued under this album's name, for example to show
   * progress.
   */
  val workInfoLiveData = workManager.getWorkInfosForUniqueWorkLiveData(uniqueWorkName)

  private fun buildPhotoInputData(
    uri: Uri?,
    albumId: Int,
    dateAdded: Long,
    dateCreatedInMs: Long,
    originalPath: String?,
    originalDisplayName: String?,
    originalBucketName: String?
  ): Data {
    val builder = Data.Builder()

    // A null uri yields empty Data, so the worker gets none of these keys.
    uri?.run {
      builder.putString("KEY_IMAGE_URI", toString())
      builder.putInt("KEY_ALBUM_ID", albumId)
      builder.putLong("KEY_DATE_ADDED", dateAdded)
      builder.putLong("KEY_DATE_CREATED", dateCreatedInMs)
      builder.putString("KEY_ORIGINAL_PATH", originalPath)
      builder.putString("KEY_ORIGINAL_DISPLAY_NAME", originalDisplayName)
      builder.putString("KEY_ORIGINAL_BUCKET_NAME", originalBucketName)
    }
    return builder.build()
  }

  private fun buildVideoInputData(
    uri: Uri?,
    albumId: Int,
    dateAdded: Long,
    dateCreatedInMs: Long,
    originalPath: String?,
    originalDisplayName: String?,
    originalBucketName: String?
  ): Data {
    val builder = Data.Builder()

    // Uses the same keys as buildPhotoInputData, so both workers read one input layout.
    uri?.run {
      builder.putString("KEY_IMAGE_URI", toString())
      builder.putInt("KEY_ALBUM_ID", albumId)
      builder.putLong("KEY_DATE_ADDED", dateAdded)
      builder.putLong("KEY_DATE_CREATED", dateCreatedInMs)
      builder.putString("KEY_ORIGINAL_PATH", originalPath)
      builder.putString("KEY_ORIGINAL_DISPLAY_NAME", originalDisplayName)
      builder.putString("KEY_ORIGINAL_BUCKET_NAME", originalBucketName)
    }
    return builder.build()
  }

  fun cancelImport() {
    // Cancels every request still pending or running under this album's name.
    workManager.cancelUniqueWork(uniqueWorkName)
  }

  fun pruneWork() {
    // Clears finished work records for all work in WorkManager, not just this album's.
    workManager.pruneWork()
  }

  fun enqueueImport(uriItems: ArrayList<UriItem>) {
    // Sorts in place, so the caller's list is reordered too.
    uriItems.sortWith(DateCreatedComparator())

    // Create WorkRequest objects from uris
    var videoItemCount = 0
    val requests = uriItems.map { uriItem ->
      val currentTime = System.currentTimeMillis()

      val workRequest: OneTimeWorkRequest
      // Any item whose mime type does not contain "image" counts as video, and a null mime type
      // goes to the photo worker. For example, "video/mp4" goes to the video worker, while
      // "image/png" or null goes to the photo worker.
      if (uriItem.mimeType != null && !uriItem.mimeType.contains("image")) {
        videoItemCount++

        workRequest = OneTimeWorkRequestBuilder<SaveVideoFromGalleryWorker>()
          .addTag(uniqueWorkName)
          .setInputData(
            buildVideoInputData(
              uri = uriItem.uri,
              albumId = albumId,
              dateAdded = currentTime,
              dateCreatedInMs = uriItem.dateCreatedInMs ?: currentTime,
              originalPath = null,
              originalDisplayName = "",
              originalBucketName = AppConstants.publicDirName,
            )
          )
          .build()
      } else {
        workRequest = OneTimeWorkRequestBuilder<SavePhotoFromGalleryWorker>()
          .addTag(uniqueWorkName)
          .setInputData(
            buildPhotoInputData(
              uri = uriItem.uri,
              albumId = albumId,
              dateAdded = currentTime,
              dateCreatedInMs = uriItem.dateCreatedInMs ?: currentTime,
              originalPath = null,
              originalDisplayName = "",
              originalBucketName = AppConstants.publicDirName,
            )
          )
          .build()
      }
      workRequest
    }

    // Enqueue the work!
    workManager.beginUniqueWork(
      uniqueWorkName,
      ExistingWorkPolicy.REPLACE,
      requests
    ).enqueue()

    FirebaseAnalytics.getInstance(EvneMexApp.requireInstance())
      .logEvent(
        "import_items", Bundle().apply {
          // The photo count is derived: with 10 items of which 3 are video, pic_items_count is 7.
          putInt("pic_items_count", uriItems.size - videoItemCount)
          putInt("vid_items_count", videoItemCount)
        }
      )
  }

  /**
   * Comparator to sort by date in ascending order
   */
  private class DateCreatedComparator : Comparator<UriItem> {
    /**
     * compareValues ranks null below any date, so undated items sort first.
     */
    override fun compare(o1: UriItem?, o2: UriItem?) = compareValues(o1?.dateCreatedInMs, o2?.dateCreatedInMs)
  }
}
