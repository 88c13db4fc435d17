/*
 * Pulls the signed-in user's Firestore album documents into the local database. doWork reads a
 * starting USN from its input. When that USN is 0, it applies the main album first, then
 * syncAlbumsFromUsn pages through newer documents 100 at a time. applyAlbumSnapshot inserts
 * unknown albums, deletes those flagged is_delete and updates only older local copies. It returns
 * the last USN it saw, and the next page starts after that USN.
 */
package com.evnemex.workers.private_cloud.sync

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R
import model.Album
import model.CloudStatus
import java.util.Date
import java.util.UUID

class HandleDownloadAlbumWorkers(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val database: AppDatabase = AppDatabase.getDatabase(applicationContext)

    /**
     * Documents are read in query order, and the result is the last USN read, or -1 for an empty
     * page, which stops the paging loop. A document whose handling throws is reported to
     * Crashlytics and skipped, and a missing USN field leaves the previous document's USN as the
     * result.
     */
    private fun applyAlbumSnapshot(snapshot: QuerySnapshot): Long {
        var infoRetrieveFromUSN = -1L
        for (albumSnapshot in snapshot) {
            try {
                infoRetrieveFromUSN = albumSnapshot.getLong("USN")!!
                val albumId = albumSnapshot.id
                val local = database.albumDao.findByUuid(albumId)
                val pwdBytes = albumSnapshot.getBlob("KEY_ALBUM_HASHED_PASSWORD")?.toBytes()
                val localUsn = local?.usn

                // With no local row, a deletion marker is ignored. Otherwise a new row gets id 0,
                // the server USN and fallbacks for missing fields: a random UUID, not-main, the
                // unknown-name string and the current time.
                if (localUsn == null) {
                    if (albumSnapshot.contains("is_delete")) continue
                    val album = Album(
                        id = 0,
                        albumUuid = albumSnapshot.getString("KEY_ALBUM_UUID") ?: UUID.randomUUID().toString(),
                        isMainAlbum = albumSnapshot.getBoolean("KEY_ALBUM_IS_MAIN") ?: false,
                        0,
                        name = albumSnapshot.getString("KEY_ALBUM_NAME") ?: applicationContext.getString(R.string.unknown),
                        hashedPassword = pwdBytes,
                        0,
                        0,
                        creationDate = albumSnapshot.getDate("KEY_ALBUM_CREATION_DATE") ?: Date(),
                        usn = infoRetrieveFromUSN,
                        cloudStatus = CloudStatus.SYNCED
                    )
                    AppDatabase.getDatabase(applicationContext).albumDao.insertAlbum(album)
                } else {
                    // A known album flagged is_delete is removed whatever its USN.
                    if (albumSnapshot.contains("is_delete")) {
                        database.albumDao.deleteByUuid(albumId)
                        continue
                    }
                    // Only apply server changes that are newer than the local copy
                    if (localUsn != infoRetrieveFromUSN && infoRetrieveFromUSN > localUsn) {
                        // For example, local USN 12 and server USN 15 rewrite the row under its
                        // existing local id, while a server USN of 12 or lower leaves the row
                        // untouched.
                        val album = Album(
                            id = local!!.id,
                            albumUuid = albumSnapshot.getString("KEY_ALBUM_UUID") ?: UUID.randomUUID().toString(),
                            isMainAlbum = albumSnapshot.getBoolean("KEY_ALBUM_IS_MAIN") ?: false,
                            0,
                            name = albumSnapshot.getString("KEY_ALBUM_NAME") ?: applicationContext.getString(R.string.unknown),
                            hashedPassword = pwdBytes,
                            0,
                            0,
                            creationDate = albumSnapshot.getDate("KEY_ALBUM_CREATION_DATE") ?: Date(),
                            usn = infoRetrieveFromUSN,
                            cloudStatus = CloudStatus.SYNCED,
                            // The server keeps no sort choice, so the local one stays.
                            sortField = local.sortField,
                            sortOrder = local.sortOrder
                        )
                        database.albumDao.update(album)
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return infoRetrieveFromUSN
    }

    // Fetches albums in chunks ordered by USN until no newer entries remain
    private fun syncAlbumsFromUsn(syncFromUsn: Long) {
        var infoRetrieveFromUSN = syncFromUsn
        // A start of -1 fetches nothing. If the first page ends at USN 140, the next query asks
        // for USN above 140, and an empty page returns -1 and ends the loop.
        while (infoRetrieveFromUSN != -1L) {
            val query = firestore
                .collection("users/%s/albums".format(auth.uid))
                .whereGreaterThan("USN", infoRetrieveFromUSN)
                .orderBy("USN")
                .limit(100)
            // Tasks.await blocks this worker thread, and a failed query throws out to doWork.
            infoRetrieveFromUSN = applyAlbumSnapshot(Tasks.await(query.get()))
        }
    }

    /**
     * Matches main-album documents by flag regardless of USN, and the returned USN is discarded.
     */
    private fun syncMainAlbum() {
        val query = firestore
            .collection("users/%s/albums".format(auth.uid))
            .whereEqualTo("KEY_ALBUM_IS_MAIN", true)
        applyAlbumSnapshot(Tasks.await(query.get()))
    }

    override fun doWork(): Result {
        val syncFromUsn = inputData.getLong("KEY_SYNC_FROM_USN", -1L)
        return try {
            // A start of 0 applies the main album before the paged pass. A failed query ends the
            // work as failure.
            if (syncFromUsn == 0L) syncMainAlbum()
            syncAlbumsFromUsn(syncFromUsn)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
