/*
 * Runs an in-app camera screen that stores each photo or video it takes in the vault and can queue
 * a cloud upload for it. Camera callbacks on the main thread hand the captured bytes or the
 * temporary video file to coroutines. Those coroutines write the media on the IO dispatcher,
 * insert a database row and, when the preferences allow, enqueue a WorkManager upload keyed by the
 * new row id. onCreate must assign masterJob before setupCamera registers the listener that
 * launches saves, because every launch goes through coroutineContext. A horizontal snapping list
 * picks picture or video mode, and the shutter, flash, zoom and facing controls adjust to what the
 * opened camera supports.
 */
package com.evnemex.activities

import app.ui.adapters.CameraModeAdapter
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.Chronometer
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker
import app.vault.AppConstants
import app.secure.FileDecryptor
import app.secure.ImageExporter
import app.secure.VideoImageSource
import decorations.CenterPaddingDecoration
import model.PhotoItem
import model.VideoItem
import utils.RecyclerUtils
import app.viewbinding.ActivityMyCameraBinding
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity is its own CoroutineScope, so every launch here runs on the main thread as a child
 * of masterJob.
 */
class MyCameraActivity : AppCompatActivity(), CoroutineScope {

    companion object {
        /**
         * Both permissions must be granted before the camera is set up; the same array is passed
         * to requestPermissions.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * Passing the companion CoroutineExceptionHandler as the key lets launch recognise the element
     * as the exception handler for the photo coroutine.
     */
    private val photoErrorHandler: CoroutineExceptionHandler = SavePhotoErrorHandler(CoroutineExceptionHandler, this)
    private val videoErrorHandler: CoroutineExceptionHandler = SaveVideoErrorHandler(CoroutineExceptionHandler, this)
    /**
     * Reading this before onCreate assigns masterJob throws, so launch is valid only after a key
     * was found in onCreate.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob
    /**
     * The SupervisorJob lets one failed save end without cancelling masterJob, so later saves can
     * still be launched.
     */
    private lateinit var masterJob: Job
    /**
     * Holds the last flash mode chosen in picture mode, so it can be restored each time
     * onCameraOpened runs in picture mode; null means none was chosen yet.
     */
    private var savedPhotoFlash: Flash? = null
    /**
     * Milliseconds the zoom indicator stays visible after the last zoom change.
     */
    private val hideDelayMillis = 3000
    private lateinit var binding: ActivityMyCameraBinding
    /**
     * A single Runnable instance is needed so removeCallbacks can cancel the pending hide before a
     * new one is posted.
     */
    private val hideOverlayRunnable = Runnable { this@MyCameraActivity.hideZoomIndicator() }

    /**
     * Stays -1 when the launching intent carries no albumId extra, and is copied into every
     * inserted photo and video row.
     */
    private var albumId: Int = -1

    /**
     * Returns true only when every permission in REQUIRED_PERMISSIONS is granted; if either one is
     * missing the result is false.
     */
    private fun hasCameraPermission(): Boolean {
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The tick listener is set before start, so every tick redraws the text in the format built by
     * onChronometerTick.
     */
    private fun startChronometer() {
        binding.recordingTimer.onChronometerTickListener =
            Chronometer.OnChronometerTickListener { onChronometerTick(it) }

        // when camera starts recording
        binding.recordingTimer.base = SystemClock.elapsedRealtime()
        // Resetting base to now makes each recording count up from zero.
        binding.recordingTimer.visibility = View.VISIBLE
        binding.recordingTimer.start()
    }

    /**
     * Splits elapsed milliseconds into hours, minutes and seconds, each padded to two digits; for
     * example 3,725,000 ms gives hour 1, minute 2 and seconds 5, shown as 01:02:05.
     */
    private fun onChronometerTick(chronometer: Chronometer) {
        val time = SystemClock.elapsedRealtime() - chronometer.base
        val hour = (time / 3600000).toInt()
        val minute = ((time - (hour * 3600000L)) / 60000).toInt()
        val seconds = (time - (hour * 3600000L) - (minute * 60000L)).toInt() / 1000
        val hours = if (hour < 10) """0$hour""" else hour.toString()
        val minutes = if (minute < 10) """0$minute""" else minute.toString()
        val second = if (seconds < 10) """0$seconds""" else seconds.toString()
        chronometer.text = """$hours:$minutes:$second"""
    }

    /**
     * Maps the seek bar to the camera zoom and keeps the zoom indicator visible while the user
     * drags it.
     */
    private val zoomSeekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar, progress: Int,
            fromUser: Boolean
        ) {
            // onZoomChanged sets progress from code, which calls back here with fromUser false;
            // the check stops that call from writing the zoom back to the camera in a loop.
            if (fromUser) {
                binding.zoomIndicator.visibility = View.VISIBLE
                binding.zoomIndicator.removeCallbacks(hideOverlayRunnable)
                binding.zoomIndicator.postDelayed(
                    hideOverlayRunnable,
                    hideDelayMillis.toLong()
                )
                // Progress is divided by 100, so progress 50 sets zoom to 0.5.
                binding.cameraView.zoom = (progress / 100f)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Launches the photo save under photoErrorHandler, which records the failure and shows a
     * Snackbar.
     */
    private fun launchSavePhotoTask(byteArray: ByteArray) {
        launch(photoErrorHandler) {
            savePhotoToVault(byteArray)
            // The analytics event is logged only after savePhotoToVault returns, because an
            // exception thrown by the save skips these lines.
            val bundle = Bundle()
            bundle.putString("value", "take_picture")
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this@MyCameraActivity)
            firebaseAnalytics.logEvent("use_camera", bundle)
        }
    }

    /**
     * Shows the saving indicator for the whole video save; onBackPressed reads its visibility to
     * decide whether leaving is allowed.
     */
    private fun launchSaveVideoTask(videoFile: File) {
        launch(videoErrorHandler) {
            binding.savingIndicator.progressView.visibility = View.VISIBLE
            try {
                saveVideoToVault(videoFile)
            } finally {
                // The temporary recording is deleted whether the save succeeded, failed or was
                // cancelled.
                videoFile.delete()
                // hidden after a failed save too, or Back would stay blocked
                binding.savingIndicator.progressView.visibility = View.GONE
            }
        }
    }

    /**
     * Requests sticky immersive fullscreen while keeping the layout stable, so the preview fills
     * the screen without jumping.
     */
    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun onModePositionChanged(position: Int) {
        binding.modeRecycler.smoothScrollToPosition(position)
    }

    /**
     * Runs from a posted Runnable, so the list is already laid out and its width is measured; the
     * decoration gets half of that width.
     */
    private fun addCenterPaddingDecoration() {
        binding.modeRecycler.addItemDecoration(
            CenterPaddingDecoration(
                binding.modeRecycler.width / 2
            )
        )
    }

    /**
     * In picture mode a tap takes a photo unless a video is recording; in video mode the same tap
     * starts a recording or stops the one in progress.
     */
    private fun onShutterClicked(view: View) {
        if (binding.cameraView.mode == Mode.PICTURE) {
            if (!binding.cameraView.isTakingVideo) {
                binding.cameraView.takePicture()
            }
        } else {
            if (!binding.cameraView.isTakingVideo) {
                // Every recording goes to the same cache file name; launchSaveVideoTask deletes it
                // once the save finishes.
                val tmpVidFile = File(cacheDir, "tmp_vid.mp4")
                binding.cameraView.takeVideo(tmpVidFile)
            } else {
                binding.cameraView.stopVideo()
            }
        }
    }

    /**
     * Writes the JPEG bytes under a random UUID name, inserts a PhotoItem and then may enqueue an
     * upload, all on the IO dispatcher.
     */
    private suspend fun savePhotoToVault(byteArray: ByteArray) {
        withContext(Dispatchers.IO) {
            val uuid: String = UUID.randomUUID().toString()
            val fileName = String.format("%s.%s", uuid, "jpg")
            // Each catch clause below logs the error, deletes any partly written file and
            // rethrows, so photoErrorHandler still reports the failure.
            val photoFile = ImageExporter(fileName)
            try {
                photoFile.writeBytes(byteArray)
            } catch (e: KeyChainException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (photoFile.exists()) {
                    photoFile.delete()
                }
                throw e
            } catch (e: CryptoInitializationException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (photoFile.exists()) {
                    photoFile.delete()
                }
                throw e
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (photoFile.exists()) {
                    photoFile.delete()
                }
                throw e
            }

            val date = Date()
            // Both date fields get the same Date instance; the path joins
            // AppConstants.externalPublicDir with the name from photoFile.getFileName().
            val photoItem = PhotoItem(
                0,
                date,
                albumId,
                fileName,
                "image/jpeg",
                date,
                File(AppConstants.externalPublicDir, photoFile.getFileName()).absolutePath,
                null,
                photoFile.getFileName(),
                AppConstants.publicDirName
            )
            // The row id returned here names the unique upload work and goes into its input data.
            val photoId = AppDatabase.getDatabase(this@MyCameraActivity).photoDao.insertPhoto(photoItem)
            val sharedPreferences =
                applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            // Defaults to true, so an upload waits for an unmetered network unless this preference
            // was set to false.
            val syncWifiOnly = sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)
            // An upload is queued only when the private cloud preference is on and isUnlocked
            // is false.
            if (sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
                && !EvneMexApp.requireInstance().isUnlocked
            ) {
                // The tags let other code find or cancel this upload as cloud work, media work,
                // photo work, sync work, or by the photo's row id.
                val uploadWorkRequest = OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                    .addTag("KEY_UPLOAD_PHOTO_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag(photoId.toString())
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(if (syncWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder().putLong("KEY_PHOTO_ID", photoId)
                            .build()
                    )
                    .build()
                // The unique name contains the photo id, so with KEEP a second request for the
                // same id is dropped while the first one is still pending.
                WorkManager.getInstance(this@MyCameraActivity).enqueueUniqueWork(
                    String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", photoId.toString()),
                    ExistingWorkPolicy.KEEP, //Continue with existing OneTimeWork request
                    uploadWorkRequest
                )
            }
        }
    }

    /**
     * Encrypts the recorded file into the vault, writes a thumbnail, reads the duration, and then
     * inserts a VideoItem and may queue an upload.
     */
    private suspend fun saveVideoToVault(videoFile: File) =
        withContext(Dispatchers.IO) {
            val uuid: String = UUID.randomUUID().toString()
            // The extension is taken from the source path, so tmp_vid.mp4 gives mp4, which
            // MimeTypeMap maps to video/mp4, and the vault name becomes a UUID followed by .mp4.
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(videoFile.absolutePath)
            val mimeType: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
            val fileName = String.format("%s.%s", uuid, fileExtension)
            val vaultVideoFile = FileDecryptor(fileName)
            try {
                // The scope of withContext is passed in, so encryptFromFile can see when the
                // coroutine is cancelled.
                vaultVideoFile.encryptFromFile(videoFile, this)
            } catch (e: KeyChainException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (vaultVideoFile.exists()) {
                    vaultVideoFile.delete()
                }
                throw e
            } catch (e: CryptoInitializationException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (vaultVideoFile.exists()) {
                    vaultVideoFile.delete()
                }
                throw e
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (vaultVideoFile.exists()) {
                    vaultVideoFile.delete()
                }
                throw e
            } catch (e: CancellationException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (vaultVideoFile.exists()) {
                    vaultVideoFile.delete()
                }
                throw e
            }

            // The retriever reads the source file, which still exists here, and is released in the
            // finally block below on every path.
            val metaRetriever = MediaMetadataRetriever()
            metaRetriever.setDataSource(this@MyCameraActivity, Uri.fromFile(videoFile))
            val thumbnailFile = VideoImageSource(fileName)
            var duration: String? = null
            try {
                // The thumbnail comes from the frame returned by frameAtTime; if writing it fails,
                // both the thumbnail and the vault video are deleted before the rethrow.
                thumbnailFile.writeThumbnail(metaRetriever.frameAtTime!!)
                duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            } catch (e: KeyChainException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete()
                }
                vaultVideoFile.delete()
                throw e
            } catch (e: CryptoInitializationException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete()
                }
                vaultVideoFile.delete()
                throw e
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete()
                }
                vaultVideoFile.delete()
                throw e
            } finally {
                metaRetriever.release()
            }

            // With no duration metadata no row is inserted and no upload is queued; inside apply,
            // this is the duration string, for example 4520, read later as 4520 ms.
            duration?.apply {
                val date = Date()
                // Unlike the photo row, the MIME type here can be null when the extension is not
                // known to MimeTypeMap.
                val videoItem = VideoItem(
                    0,
                    date,
                    albumId,
                    fileName,
                    mimeType,
                    date,
                    File(AppConstants.externalPublicDir, vaultVideoFile.getFileName()).absolutePath,
                    null,
                    vaultVideoFile.getFileName(),
                    AppConstants.publicDirName,
                    this.toLong()
                )
                // As for photos, the returned id names the unique work, tags it and is passed as
                // KEY_VIDEO_ID.
                val videoId =
                    AppDatabase.getDatabase(this@MyCameraActivity).videoDao.insertVideo(videoItem)

                val sharedPreferences =
                    applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                // Same rule as for photos: when the preference is missing, the upload waits for an
                // unmetered network.
                val syncWifiOnly =
                    sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)
                if (sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
                    && !EvneMexApp.requireInstance().isUnlocked
                ) {
                    // The tags match the photo request except KEY_UPLOAD_VIDEO_WORK, so video
                    // uploads can be handled as their own group.
                    val uploadWorkRequest = OneTimeWorkRequest.Builder(UploadVideoContentWorker::class.java)
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_UPLOAD_MEDIA_WORK")
                        .addTag("KEY_UPLOAD_VIDEO_WORK")
                        .addTag("KEY_MEDIA_SYNC_WORK")
                        .addTag(videoId.toString())
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(if (syncWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                                .build()
                        )
                        .setInputData(
                            Data.Builder().putLong("KEY_VIDEO_ID", videoId)
                                .build()
                        )
                        .build()
                    // KEEP leaves an existing pending upload with the same video id in place.
                    WorkManager.getInstance(this@MyCameraActivity).enqueueUniqueWork(
                        String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", videoId.toString()),
                        ExistingWorkPolicy.KEEP, //Continue with existing OneTimeWork request
                        uploadWorkRequest
                    )
                }
            }
        }

    /**
     * Sets the camera flash and the button icon together, so the icon always shows the mode that
     * was last applied.
     */
    private fun updateFlashMode(flash: Flash) {
        when (flash) {
            Flash.AUTO -> {
                binding.cameraView.flash = Flash.AUTO
                binding.flashButton.setImageResource(R.drawable.ic_noun_flash_auto)
            }
            Flash.ON -> {
                binding.cameraView.flash = Flash.ON
                binding.flashButton.setImageResource(R.drawable.ic_noun_flash_on)
            }
            Flash.TORCH -> {
                binding.cameraView.flash = Flash.TORCH
                binding.flashButton.setImageResource(R.drawable.ic_noun_torch)
            }
            Flash.OFF -> {
                binding.cameraView.flash = Flash.OFF
                binding.flashButton.setImageResource(R.drawable.ic_noun_flash_off)
            }
        }
    }

    /**
     * Facing comes from this activity's preferences, stored with getFacing().toString() and read
     * back with Facing.valueOf, and defaults to BACK when nothing was saved.
     */
    private fun setupCamera() {
        val facing = getPreferences(Context.MODE_PRIVATE).getString(
            "DEFAULT_CAMERA_FACING_KEY_NAME",
            Facing.BACK.name
        ).run { Facing.valueOf(checkNotNull(this)) }
        binding.cameraView.facing = facing
        binding.effectButton.setImageResource(R.drawable.camera_pic_effect)
        binding.recordingTimer.visibility = View.INVISIBLE
        binding.recordingTimer.text = "00:00:00"
        // The listener is added before setLifecycleOwner, so it is in place before the camera
        // opens and sends its callbacks.
        binding.cameraView.addCameraListener(object : CameraListener() {
            override fun onCameraOpened(options: CameraOptions) {
                super.onCameraOpened(options)
                // The seek bar is wired only when the camera supports zoom; otherwise dragging it
                // changes nothing.
                if (options.isZoomSupported) {
                    binding.zoomSeekBar.setOnSeekBarChangeListener(zoomSeekListener)
                }

                // video mode
                if (binding.cameraView.mode == Mode.VIDEO) {
                    // Video mode always starts with the flash off and ignores savedPhotoFlash.
                    binding.effectButton.setImageResource(R.drawable.camera_vid_effect)
                    updateFlashMode(Flash.OFF)
                    binding.recordingTimer.visibility = View.VISIBLE
                }
                // picture mode
                else {
                    binding.effectButton.setImageResource(R.drawable.camera_pic_effect)
                    binding.recordingTimer.visibility = View.INVISIBLE
                    savedPhotoFlash?.let { updateFlashMode(it) } ?: updateFlashMode(Flash.OFF)
                }
                // Setup Camera Switch
                if (options.supportedFacing.size == 2) {
                    // The switch button is shown only when exactly two facings are supported.
                    binding.switchCameraButton.visibility = View.VISIBLE
                    val rotateAnim = AnimationUtils.loadAnimation(
                        this@MyCameraActivity,
                        R.anim.rotate_anim
                    )
                    // After toggleFacing the new facing is saved, so setupCamera opens the same
                    // camera on the next launch.
                    binding.switchCameraButton.setOnClickListener {
                        it.startAnimation(rotateAnim)
                        binding.cameraView.toggleFacing()
                        //Save Selected Camera Facing
                        val sharedPref = getPreferences(Context.MODE_PRIVATE)
                        with(sharedPref.edit()) {
                            putString(
                                "DEFAULT_CAMERA_FACING_KEY_NAME",
                                binding.cameraView.getFacing().toString()
                            )
                            apply()
                        }
                    }
                } else {
                    binding.switchCameraButton.visibility = View.INVISIBLE
                }

                // The flash button is offered only when TORCH is supported, because both cycles
                // below use it.
                if (options.supportedFlash.contains(Flash.TORCH)) {
                    binding.flashButton.visibility = View.VISIBLE
                    binding.flashButton.setOnClickListener {
                        if (binding.cameraView.mode == Mode.PICTURE) {
                            // Picture mode cycles OFF, AUTO, ON, TORCH and back to OFF, and the
                            // choice is saved for later restoring.
                            val flash = when (binding.cameraView.flash) {
                                Flash.OFF -> Flash.AUTO
                                Flash.AUTO -> Flash.ON
                                Flash.ON -> Flash.TORCH
                                Flash.TORCH -> Flash.OFF
                            }
                            updateFlashMode(flash)
                            savedPhotoFlash = flash
                        } else if (binding.cameraView.mode == Mode.VIDEO) {
                            // Video mode switches only between OFF and TORCH; any other mode found
                            // here goes to OFF.
                            when (binding.cameraView.flash) {
                                Flash.OFF -> {
                                    updateFlashMode(Flash.TORCH)
                                }
                                Flash.TORCH -> {
                                    updateFlashMode(Flash.OFF)
                                }
                                else -> {
                                    updateFlashMode(Flash.OFF)
                                }
                            }
                        }
                    }
                } else {
                    binding.flashButton.visibility = View.INVISIBLE
                }
            }

            override fun onPictureTaken(result: PictureResult) {
                super.onPictureTaken(result)
                binding.shutterFlash.visibility = View.VISIBLE
                // The shutter overlay is shown for 60 ms as visual feedback, while the save starts
                // at once.
                binding.shutterFlash.postDelayed({ hideShutterFlash() }, 60L)
                launchSavePhotoTask(result.data)
            }

            // Resets the recording UI and shows the mode list and switch button again, which
            // onVideoRecordingStart hid.
            override fun onVideoRecordingEnd() {
                super.onVideoRecordingEnd()
                binding.effectButton.setImageResource(R.drawable.camera_vid_effect)
                binding.recordingTimer.stop()
                binding.recordingTimer.visibility = View.INVISIBLE
                binding.recordingTimer.text = "00:00:00"
                binding.modeRecycler.visibility = View.VISIBLE
                binding.switchCameraButton.visibility = View.VISIBLE
            }

            // The mode list and facing switch are hidden during a recording, so neither can change
            // while a video is recording.
            override fun onVideoRecordingStart() {
                super.onVideoRecordingStart()
                binding.modeRecycler.visibility = View.INVISIBLE
                binding.switchCameraButton.visibility = View.INVISIBLE
                binding.effectButton.setImageResource(R.drawable.camera_vid_recording_effect)
                startChronometer()
            }

            // The file reported in the result is passed to the save; it is the cache file given to
            // takeVideo.
            override fun onVideoTaken(result: VideoResult) {
                launchSaveVideoTask(result.file)
            }

            override fun onZoomChanged(
                newValue: Float,
                bounds: FloatArray,
                fingers: Array<PointF>?
            ) {
                super.onZoomChanged(newValue, bounds, fingers)
                binding.zoomIndicator.visibility = View.VISIBLE
                binding.zoomIndicator.removeCallbacks(hideOverlayRunnable)
                binding.zoomIndicator.postDelayed(
                    hideOverlayRunnable,
                    hideDelayMillis.toLong()
                )
                // Keeps the seek bar in step with pinch zoom, for example 0.37 becomes progress
                // 37; this call passes fromUser false.
                binding.zoomSeekBar.progress = (newValue * 100).roundToInt()
            }
        })
        // From here the library opens and closes the camera along with this activity's lifecycle.
        binding.cameraView.setLifecycleOwner(this)
    }

    private fun hideZoomIndicator() {
        binding.zoomIndicator.visibility = View.GONE
    }

    private fun hideShutterFlash() {
        binding.shutterFlash.visibility = View.GONE
    }

    override fun onBackPressed() {
        // Without an encryption key onCreate never inflated the binding, so Back falls straight
        // through to the default.
        if (!::binding.isInitialized) {
            super.onBackPressed()
            return
        }
        binding.cameraView?.apply {
            // During a recording Back stops the video and stays on this screen.
            if (isTakingVideo) {
                stopVideo()
            } else {
                // While a video save shows its indicator, Back does nothing.
                if (binding.savingIndicator.progressView.visibility == View.GONE) {
                    super.onBackPressed()
                }
            }
        }
    }

    /**
     * Without an encryption key only the base onCreate runs with a null state: no layout, job or
     * camera is set up.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        val key = EvneMexApp.requireInstance().getEncryptionKey(false)
        if (key == null) {
            super.onCreate(null)
        } else {
            super.onCreate(savedInstanceState)
            val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            val allowScreenshots = sharedPreferences.getBoolean("allow_screenshots_pref", false)
            // Screenshots and recents previews are blocked unless allow_screenshots_pref is true;
            // the preference defaults to false.
            if (!allowScreenshots) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
            binding = ActivityMyCameraBinding.inflate(layoutInflater)
            setContentView(binding.root)
            // Assigned before setupCamera, since the camera callbacks launch coroutines through
            // coroutineContext.
            masterJob = SupervisorJob()
            albumId = intent.getIntExtra("albumId", -1)
            // Request code 10 must match the check in onRequestPermissionsResult.
            if (hasCameraPermission()) {
                setupCamera()
            } else {
                ActivityCompat.requestPermissions(
                    this, REQUIRED_PERMISSIONS, 10
                )
            }
            binding.modeRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            RecyclerUtils.setup(binding.modeRecycler, 1)
            val snapHelper: SnapHelper = LinearSnapHelper()
            snapHelper.attachToRecyclerView(binding.modeRecycler)

            val modeAdapter = CameraModeAdapter()
            modeAdapter.setListener { position -> onModePositionChanged(position) }
            // Posted so that the decoration is added after layout, when the list width is known.
            binding.modeRecycler.post { addCenterPaddingDecoration() }
            binding.modeRecycler.adapter = modeAdapter
            binding.modeRecycler.setHasFixedSize(true)
            binding.modeRecycler.isNestedScrollingEnabled = false
            // A local flag captured by the listener below, so it is shared across all of its
            // scroll callbacks.
            var firstScroll = true
            // Tracks the snapped item, greys the previous label, highlights the current one and
            // switches the camera mode.
            binding.modeRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                private var lastPosition = 0
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // On the first callback only the label at position 1 is greyed out; later
                    // callbacks follow the snapped view.
                    if (firstScroll) {
                        val firstView =
                            binding.modeRecycler.layoutManager!!.findViewByPosition(
                                1
                            )!!
                        val cameraModeTxt = firstView.findViewById<TextView>(R.id.camera_mode_txt)
                        cameraModeTxt.setTextColor(
                            ContextCompat.getColor(
                                this@MyCameraActivity,
                                R.color.cam_text_light_disabled
                            )
                        )
                        firstScroll = false
                    } else {
                        // The snapped view gives the current position; nothing changes until that
                        // position differs from lastPosition.
                        val currentView = snapHelper.findSnapView(binding.modeRecycler.layoutManager)
                        val position = binding.modeRecycler.getChildAdapterPosition(currentView!!)
                        if (lastPosition != position) {
                            val lastView = binding.modeRecycler.layoutManager!!.findViewByPosition(
                                lastPosition
                            )
                            val lastTxt = lastView?.findViewById<TextView>(R.id.camera_mode_txt)
                            lastTxt?.setTextColor(
                                ContextCompat.getColor(
                                    this@MyCameraActivity,
                                    R.color.cam_text_light_disabled
                                )
                            )
                            val currentTxt = currentView.findViewById<TextView>(R.id.camera_mode_txt)
                            currentTxt.setTextColor(
                                ContextCompat.getColor(
                                    this@MyCameraActivity,
                                    R.color.cam_text_light_enabled
                                )
                            )
                            lastPosition = position
                            // Position 0 selects PICTURE and 1 selects VIDEO; any other position
                            // leaves the mode as it was.
                            when (lastPosition) {
                                0 -> {
                                    binding.cameraView.mode = Mode.PICTURE
                                }
                                1 -> {
                                    binding.cameraView.mode = Mode.VIDEO
                                }
                            }
                        }
                    }
                }
            })
            // The effect button works as the shutter in both modes.
            binding.effectButton.setOnClickListener { onShutterClicked(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops any unfinished save. The video save deletes its partial file on
        // cancellation. Without a key onCreate set up no job, so there is none to cancel.
        if (::masterJob.isInitialized) {
            masterJob.cancel()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without both permissions the screen shows a toast and closes instead of opening the
        // camera.
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                setupCamera()
            } else {
                Toast.makeText(this, "Camera permission denied.", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * Reapplies the fullscreen flags whenever the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Used as the exception handler for photo save coroutines; it records the error and shows a
     * Snackbar on the activity's content view.
     */
    class SavePhotoErrorHandler(
        key: CoroutineContext.Key<*>,
        private val activity: MyCameraActivity
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext, exception: Throwable
        ) {
            FirebaseCrashlytics.getInstance().recordException(exception)
            val contentView = activity.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, R.string.failed_saving_photo, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Does the same for video saves with the video failure message; it runs after the finally
     * block in launchSaveVideoTask has already hidden the indicator.
     */
    class SaveVideoErrorHandler(
        key: CoroutineContext.Key<*>,
        private val activity: MyCameraActivity
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            FirebaseCrashlytics.getInstance().recordException(exception)
            val contentView = activity.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, R.string.failed_saving_video, Snackbar.LENGTH_LONG).show()
        }
    }

}
