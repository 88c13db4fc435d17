/*
 * Uploads one local album to its Firestore document, keyed by the album UUID, then calls the
 * handleUSN callable with the document path and parses the returned USN as a number. If the
 * returned USN is exactly one above the USN kept in shared preferences, it replaces that value.
 * Otherwise an incremental sync is scheduled from the kept value. The album row is then marked
 * synced with the server USN. Any exception, including a missing album row, is reported to
 * Crashlytics and returns failure.
 */
package com.evnemex.workers.private_cloud.upload

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase

class UploadAlbumDataWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val functions = FirebaseFunctions.getInstance()

    override fun doWork(): Result {
        return try {
            val albumId = inputData.getLong("KEY_ALBUM_ID", -1L)
            val localAlbum = AppDatabase.getDatabase(applicationContext).albumDao.findById(albumId)!!
            val uuid = localAlbum.albumUuid
            val isMain = localAlbum.isMainAlbum
            val name = localAlbum.name
            val pwdBytes = localAlbum.hashedPassword
            val creationDate = localAlbum.creationDate

            val firestore = FirebaseFirestore.getInstance()
            // The password hash is sent as a Firestore Blob, or null when the album has none, and
            // no USN is written here.
            val data = hashMapOf<String, Any?>(
                "KEY_ALBUM_IS_MAIN" to isMain,
                "KEY_ALBUM_NAME" to name,
                "KEY_ALBUM_HASHED_PASSWORD" to pwdBytes?.let { Blob.fromBytes(it) },
                "KEY_ALBUM_CREATION_DATE" to creationDate,
                "KEY_ALBUM_UUID" to uuid
            )
            val doc = firestore.collection("users/%s/albums".format(FirebaseAuth.getInstance().uid)).document(uuid)
            Tasks.await(doc.set(data))
            val functionParam = HashMap<String, String>()
            functionParam["doc_url"] = doc.path
            val serverUsn = Tasks.await(functions.getHttpsCallable("handleUSN").call(functionParam)).data.toString().toLong()

            val preferences = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            // Locking on the application context serializes this read-compare-write across workers
            // in the process. Example: kept 41 with server 42 stores 42, but server 45 means 42 to
            // 44 came from elsewhere, so a sync from 41 is scheduled and 41 stays.
            synchronized(applicationContext) {
                val currentUsn = preferences.getLong("KEY_CURRENT_USN", 0L)
                if (currentUsn + 1 == serverUsn) {
                    // commit writes synchronously, so the value is saved before the lock is
                    // released.
                    preferences.edit().putLong("KEY_CURRENT_USN", serverUsn).commit()
                } else {
                    EvneMexApp.requireInstance().scheduleIncrementalSync(currentUsn)
                }
            }
            AppDatabase.getDatabase(applicationContext).albumDao.markAlbumSynced(albumId, serverUsn)
            Result.success()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Result.failure()
        }
    }
}
