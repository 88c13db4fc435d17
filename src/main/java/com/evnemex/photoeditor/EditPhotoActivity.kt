/*
 * Lets the user draw, add text and emoji, apply filters and crop a stored photo, then writes the
 * result back as an "edited_" copy. The photo arrives as a PhotoItem in the intent extras, and its
 * file name drives an ImageExporter that both loads the picture into the editor view and later
 * receives the encrypted output. Editor, sheet and crop callbacks update three flags
 * (hasAddedViews, imageUri and isPhotoReverted), and these decide whether Back prompts and which
 * save path runs. Saving either points the database record back at the original file, or flattens
 * the editor into a cache PNG, passes it to the exporter and renames the record. Either save path
 * may queue a WorkManager upload before the activity finishes. Revert recreates the activity with
 * a saved flag that makes it reload under the name without the "edited_" prefix.
 */
package com.evnemex.photoeditor

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toFile
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import base.BaseActivity
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import com.evnemex.workers.private_cloud.upload.UploadPhotoMetadataWorker
import com.theartofdev.edmodo.cropper.CropImage
import filters.FilterAdapter
import filters.FilterListener
import app.secure.ImageExporter
import com.evnemex.extensions.glide.ImageLoader
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.SaveSettings
import ja.burhanrashid52.photoeditor.TextStyleBuilder
import ja.burhanrashid52.photoeditor.ViewType
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import model.PhotoItem
import viewbinding.ActivityEditPhotoBinding

/**
 * Implements the editor, sheet and filter listener interfaces so those components call straight
 * back into this activity. Its coroutine scope runs on the IO dispatcher under a job that is
 * cancelled in onDestroy.
 */
class EditPhotoActivity : BaseActivity(), OnPhotoEditorListener,
    View.OnClickListener, CoroutineScope, PropertiesSheet.PropertyListener, EmojiPickerSheet.EmojiSelectListener,
    FilterListener {
    /**
     * Created in onCreate and cancelled in onDestroy, so it must be set before coroutineContext is
     * read.
     */
    private lateinit var job: Job
    private lateinit var mPhotoEditor: PhotoEditor
    private lateinit var mProperties: PropertiesSheet
    private lateinit var mEmojis: EmojiPickerSheet
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var photoMediaItem: PhotoItem
    /**
     * Name used to load and save the photo. After a revert it is the record's name with its first
     * seven characters removed.
     */
    private lateinit var photoFileName: String
    private lateinit var binding: ActivityEditPhotoBinding
    /**
     * While true, Back closes the filter panel instead of leaving.
     */
    private var isFilterVisible = false
    private val constraintSet = ConstraintSet()
    private var hasAddedViews = false
    /**
     * Set only in onCreateOptionsMenu, when the current name starts with "edited_" and the
     * original file still exists. Later handlers read it to hide or reshow the revert item.
     */
    private var isRevertOptionEnabled = false
    /**
     * Survives recreate() through onSaveInstanceState. While true, saving with no drawn views and
     * no crop only resets the file name.
     */
    private var isPhotoReverted = false
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Uri of the last crop result. Non-null means there is an unsaved crop; saveImage deletes its
     * file and clears it after a successful save.
     */
    var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()

        binding = ActivityEditPhotoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The extras must hold a PhotoItem, or the !! and the cast throw during creation.
        photoMediaItem = intent.extras!!.getParcelable<Parcelable>("photoMediaItem")!! as PhotoItem
        // A non-null bundle means the activity is being rebuilt, for example after
        // revertToOriginal calls recreate().
        if (savedInstanceState != null) {
            isPhotoReverted = savedInstanceState.getBoolean("was_photo_reverted", false)
            // substring(7) drops the seven characters of "edited_", for example "edited_IMG1.jpg"
            // becomes "IMG1.jpg". The stored record still holds the edited name until a save runs.
            photoFileName = if (isPhotoReverted) {
                photoMediaItem.fileName!!.substring(7) // edited_
            } else {
                photoMediaItem.fileName!!
            }
        } else {
            photoFileName = photoMediaItem.fileName!!
        }
        setClickListeners()
        // Shows an image passed as intent data, if any. The Glide load below targets the same view
        // and replaces it once it finishes.
        loadIntentImage(binding.photoEditorView.source)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        mProperties = PropertiesSheet()
        mEmojis = EmojiPickerSheet()
        mEmojis.setListener(this)
        mProperties.setListener(this)
        binding.filterRecyclerView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter receives the same file name, so filter thumbnails follow the reverted name
        // too.
        filterAdapter = FilterAdapter(this, photoFileName)
        binding.filterRecyclerView.adapter = filterAdapter
        mPhotoEditor = PhotoEditor.Builder(this, binding.photoEditorView)
            .setPinchTextScalable(true)
            .build()
        mPhotoEditor.setOnPhotoEditorListener(this)
        // Disk caching is off, so every load reads the file as it is now. This matters because
        // saves overwrite and reverts switch the file under the same view.
        val imageExporter = ImageExporter(photoFileName)
        ImageLoader.with(this)
            .load(imageExporter)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .error(R.drawable.ic_clear)
            .dontAnimate()
            .into(binding.photoEditorView.source)
    }

    private fun loadIntentImage(imageView: ImageView) {
        intent?.let {
            // Only intents whose MIME type starts with "image/" have their data Uri shown.
            if (it.type?.startsWith("image/") == true) {
                it.data?.let {
                    imageView.setImageURI(it)
                }
            }
        }
    }

    private fun setClickListeners() {
        binding.imgUndo.setOnClickListener(this)
        binding.imgCropper.setOnClickListener(this)
        binding.imgEmoji.setOnClickListener(this)
        binding.imgFilter.setOnClickListener(this)
        binding.imgPencil.setOnClickListener(this)
        binding.imgText.setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_photo, menu)
        // Revert is offered only for an edited copy whose original file still exists. The save
        // item stays hidden until some change is made.
        if (photoFileName.startsWith("edited_")) {
            val originalPhotoFileName = photoFileName.substring(7)
            val originalPhotoExporter = ImageExporter(originalPhotoFileName)
            if (originalPhotoExporter.exists()) {
                menu.findItem(R.id.revert).isVisible = true
                menu.findItem(R.id.save).isVisible = false
                isRevertOptionEnabled = true
            }
        }
        // After a revert the save item is shown, so the user can keep the original as the stored
        // version.
        if (isPhotoReverted) {
            menu.findItem(R.id.save).isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.revert -> {
                revertToOriginal()
                true
            }
            R.id.save -> {
                saveImage()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // recreate whole activity and set isReverted to true
    private fun revertToOriginal() {
        isPhotoReverted = true
        recreate()
    }

    /**
     * Picks one of two paths. A revert with no drawn views and no crop only rewrites the database
     * name. Anything else flattens the editor into a PNG and stores it as the edited copy.
     */
    private fun saveImage() {
        if (mPhotoEditor.isCacheEmpty && imageUri == null && isPhotoReverted) {
            // Nothing was drawn or cropped: only the stored file name goes back to the original
            runBlocking {
                launch {
                    AppDatabase.getDatabase(this@EditPhotoActivity).photoDao
                        .setFileName(photoMediaItem.id, photoFileName)
                }.join()
                val outputPhotoName = "edited_${photoFileName}"
                val imageExporter = ImageExporter(outputPhotoName)
                // The edited copy is removed because the record now refers to the original name.
                imageExporter.delete()
                val evneMexApp = EvneMexApp.requireInstance()
                val evneMexSharedPref = evneMexApp.getSharedPreferences("AppPreferences", MODE_PRIVATE)
                val cloudFeatureTurnedOn =
                    evneMexSharedPref.getBoolean(
                        "KEY_PRIVATE_CLOUD_ENABLED",
                        false
                    )
                // Metadata upload is queued only when the cloud setting is on and isUnlocked
                // is false; it needs any connection, whatever the Wi-Fi-only setting.
                if (cloudFeatureTurnedOn && !evneMexApp.isUnlocked) {
                    val uploadPhotoMetadataWork: OneTimeWorkRequest =
                        OneTimeWorkRequestBuilder<UploadPhotoMetadataWorker>()
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_UPLOAD_PHOTO_METADATA_WORKER_TAG")
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .setInputData(
                                Data.Builder().putLong("KEY_PHOTO_ID", photoMediaItem.id).build()
                            )
                            .build()
                    WorkManager.getInstance(evneMexApp)
                        .beginWith(uploadPhotoMetadataWork)
                        .enqueue()
                }
                // Called whether or not an upload was queued.
                finish()
            }
        } else {
            showLoading("Saving...")
            // The same cache path is reused on every save. createNewFile returns false when the
            // file already exists, and the editor writes over it.
            val file = File(cacheDir, "edited_photo.png")
            try {
                file.createNewFile()

                // setClearViewsEnabled clears the added text, emoji and drawing views from the
                // editor after they are flattened into the saved file.
                val saveSettings = SaveSettings.Builder()
                    .setClearViewsEnabled(true)
                    .setTransparencyEnabled(true)
                    .build()

                mPhotoEditor.saveAsFile(file.absolutePath, saveSettings, object : PhotoEditor.OnSaveListener {
                    override fun onSuccess(imagePath: String) {
                        // The crop output is now part of the flattened image, so its cache file is
                        // deleted and the crop state is cleared.
                        imageUri?.toFile()?.let {
                            it.delete()
                        }
                        imageUri = null
                        val imageFileUri = Uri.fromFile(File(imagePath))
                        // The edited name is derived only once. "IMG1.jpg" becomes
                        // "edited_IMG1.jpg", and an already edited name is kept, so the export
                        // overwrites the existing copy.
                        val editedPhotoName = if (photoFileName.startsWith("edited_")) {
                            photoFileName
                        } else {
                            "edited_${photoFileName}"
                        }
                        val imageExporter = ImageExporter(editedPhotoName)
                        // Blocks until the export, rename and temp-file deletion finish, so the
                        // upload and finish() below only run once the data is in place.
                        runBlocking {
                            val exportJob = launch {
                                withContext(Dispatchers.IO) {
                                    val fis = contentResolver.openInputStream(imageFileUri)!!
                                    // use() closes the stream even if encrypt throws. overwrite =
                                    // true replaces any earlier edited copy with the same name.
                                    fis.use { imageExporter.encrypt(it, null, overwrite = true) }
                                    AppDatabase.getDatabase(this@EditPhotoActivity).photoDao
                                        .setFileName(photoMediaItem.id, editedPhotoName)
                                    imageFileUri.toFile().delete()
                                }
                            }
                            exportJob.join()
                            hideLoading()
                            val evneMexApp = EvneMexApp.requireInstance()
                            val evneMexSharedPref = evneMexApp.getSharedPreferences("AppPreferences", MODE_PRIVATE)
                            // Defaults to true, so uploads wait for an unmetered network unless
                            // the user turned the setting off.
                            val syncOverWiFiOnly = evneMexSharedPref.getBoolean(
                                "KEY_SYNC_OVER_WIFI_ONLY",
                                true
                            )
                            val cloudFeatureTurnedOn =
                                evneMexSharedPref.getBoolean(
                                    "KEY_PRIVATE_CLOUD_ENABLED",
                                    false
                                )
                            // The content upload follows the same gate as the metadata upload in
                            // the other branch, but its network type depends on the Wi-Fi setting.
                            if (cloudFeatureTurnedOn && !evneMexApp.isUnlocked) {
                                val uploadPhotoWork: OneTimeWorkRequest =
                                    OneTimeWorkRequestBuilder<UploadPhotoContentFileWorker>()
                                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                                        .addTag("KEY_UPLOAD_MEDIA_WORK")
                                        .addTag("KEY_UPLOAD_PHOTO_WORK")
                                        .addTag("KEY_MEDIA_SYNC_WORK")
                                        .addTag(photoMediaItem.id.toString())
                                        .setConstraints(
                                            Constraints.Builder()
                                                .setRequiredNetworkType(
                                                    if (syncOverWiFiOnly) {
                                                        NetworkType.UNMETERED
                                                    } else {
                                                        NetworkType.CONNECTED
                                                    }
                                                )
                                                .build()
                                        )
                                        .setInputData(
                                            Data.Builder().putLong("KEY_PHOTO_ID", photoMediaItem.id)
                                                .build()
                                        )
                                        .build()
                                // The unique name is built per photo, for example id 42 gives
                                // "KEY_UNIQUE_UPLOAD_PHOTO_WORK_42". REPLACE cancels any pending
                                // upload for the same photo, so repeated saves queue only one
                                // upload.
                                WorkManager.getInstance(this@EditPhotoActivity)
                                    .enqueueUniqueWork(
                                        String.format(
                                            "KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s",
                                            photoMediaItem.id.toString()
                                        ),
                                        ExistingWorkPolicy.REPLACE,
                                        uploadPhotoWork
                                    )
                            }
                            val bundle = Bundle()
                            bundle.putString("content", "success")
                            FirebaseAnalytics.getInstance(this@EditPhotoActivity)
                                .logEvent("edited_photo", bundle)
                            finish()
                        }
                    }

                    // The activity stays open, so the user can try again or discard.
                    override fun onFailure(exception: Exception) {
                        hideLoading()
                        showMessage("Failed to save Photo")
                    }
                })
            } catch (e: IOException) {
                e.printStackTrace()
                hideLoading()
                showMessage(e.message!!)
            }
        }
    }

    /**
     * Flattens the current edits into a cache PNG and opens CropPhotoActivity on it. The cropped
     * result comes back through onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun startCrop() {
        showLoading("Loading...")
        val file = File(cacheDir, "photo_to_crop.png")
        try {

            val saveSettings = SaveSettings.Builder()
                .setClearViewsEnabled(true)
                .setTransparencyEnabled(true)
                .build()

            mPhotoEditor.saveAsFile(file.absolutePath, saveSettings, object : PhotoEditor.OnSaveListener {
                override fun onSuccess(imagePath: String) {
                    hideLoading()
                    CropImage.activity(Uri.fromFile(File(imagePath)))
                        .setInitialCropWindowPaddingRatio(0f)
                        .start(this@EditPhotoActivity, CropPhotoActivity::class.java)
                }

                override fun onFailure(exception: Exception) {
                    hideLoading()
                    showMessage("Failed to load image for cropping")
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
            hideLoading()
            showMessage(e.message!!)
        }
    }

    /**
     * Slides the filter list by re-anchoring its constraints. When shown, both edges are pinned to
     * the parent so the list fills the width. When hidden, its start is pinned to the parent's end
     * with no end constraint, so it sits just past the right edge.
     */
    private fun setFilterPanelVisible(isVisible: Boolean) {
        isFilterVisible = isVisible
        constraintSet.clone(binding.filterPanel)
        if (isVisible) {
            constraintSet.clear(binding.filterRecyclerView.id, ConstraintSet.START)
            constraintSet.connect(
                binding.filterRecyclerView.id, ConstraintSet.START,
                ConstraintSet.PARENT_ID, ConstraintSet.START
            )
            constraintSet.connect(
                binding.filterRecyclerView.id, ConstraintSet.END,
                ConstraintSet.PARENT_ID, ConstraintSet.END
            )
        } else {
            constraintSet.connect(
                binding.filterRecyclerView.id, ConstraintSet.START,
                ConstraintSet.PARENT_ID, ConstraintSet.END
            )
            constraintSet.clear(binding.filterRecyclerView.id, ConstraintSet.END)
        }
        val changeBounds = ChangeBounds()
        changeBounds.duration = 350
        changeBounds.interpolator = AnticipateOvershootInterpolator(1.0f)
        // beginDelayedTransition must run before applyTo, or the constraint change jumps instead
        // of animating over 350 ms.
        TransitionManager.beginDelayedTransition(binding.filterPanel, changeBounds)
        constraintSet.applyTo(binding.filterPanel)
    }

    // asks whether to save the changes, keep editing or discard them
    private fun showSaveDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.msg_save_image))
        builder.setPositiveButton("Save") { _: DialogInterface?, _: Int -> saveImage() }
        builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.setNeutralButton("Discard") { _: DialogInterface?, _: Int -> finish() }
        builder.create().show()
    }

    /**
     * Opens the text dialog filled with the tapped view's text and color. On confirm, that same
     * view's text and color are replaced.
     */
    override fun onEditTextChangeListener(rootView: View, text: String, colorCode: Int) {
        text?.let {
            TextEditorDialog.newInstance(this, it, colorCode).setOnDoneListener(
                fun(inputText: String, addedWithColor: Int) {
                    val styleBuilder = TextStyleBuilder()
                    styleBuilder.withTextColor(addedWithColor)
                    if (rootView != null) {
                        mPhotoEditor.editText(rootView, inputText, styleBuilder)
                    }
                }
            )
        }
    }

    /**
     * Touches on the base image need no handling here.
     */
    override fun onTouchSourceImage(event: MotionEvent) {

    }

    /**
     * The properties sheet reports an Int, which the editor takes as a Float brush size.
     */
    override fun onBrushSizeChanged(size: Int) {
        mPhotoEditor.brushSize = size.toFloat()
    }

    override fun onColorChanged(color: Int) {
        mPhotoEditor.brushColor = color
    }

    override fun onFilterSelected(photoFilter: PhotoFilter) {
        mPhotoEditor.setFilterEffect(photoFilter)
    }

    override fun onStartViewChangeListener(viewType: ViewType) {
        Log.d(TAG, "onStartViewChangeListener() called with: viewType = [$viewType]")
    }

    override fun onStopViewChangeListener(viewType: ViewType) {
        Log.d(TAG, "onStopViewChangeListener() called with: viewType = [$viewType]")
    }

    override fun onOpacityChanged(opacity: Int) {
        mPhotoEditor.setOpacity(opacity)
    }

    /**
     * A null emoji throws here instead of reaching the editor.
     */
    override fun onEmojiSelected(emoji: String?) {
        mPhotoEditor.addEmoji(emoji!!)
    }

    /**
     * Handles only the crop request. A cancelled crop falls through both result cases and leaves
     * everything as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      when (requestCode) {
          CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
              val result = CropImage.getActivityResult(data)
              when(resultCode) {
                  RESULT_OK -> {
                      val cropResultUri = result.getUri()
                      // Storing the Uri makes Back prompt and sends saveImage down the flattening
                      // path. The cropped picture replaces the editor source, so later edits apply
                      // to it.
                      imageUri = cropResultUri
                      ImageLoader.with(this)
                          .load(cropResultUri)
                          .diskCacheStrategy(DiskCacheStrategy.NONE)
                          .error(R.drawable.ic_clear)
                          .dontAnimate()
                          .into(binding.photoEditorView.source)
                      // A crop counts as a change, so save is shown and revert is hidden, as in
                      // onAddViewListener.
                      binding.toolbar.menu.findItem(R.id.save).isVisible = true
                      if (isRevertOptionEnabled) {
                          binding.toolbar.menu.findItem(R.id.revert).isVisible = false
                      }
                  }
                  // The error is reported to Crashlytics and shown briefly; the previous image
                  // stays in place.
                  CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                      val error = result.getError()
                      FirebaseCrashlytics.getInstance().recordException(error)
                      Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                  }
              }
          }
      }
    }

    /**
     * Back first closes an open filter panel. Only on the next press does it leave or ask to save.
     */
    override fun onBackPressed() {
        if (isFilterVisible) {
            setFilterPanelVisible(false)
        } else {
            // Leaves without asking only when hasAddedViews is false, no crop result is held and the
            // photo was not reverted.
            if (!hasAddedViews && imageUri == null && !isPhotoReverted) {
                super.onBackPressed()
            } else {
                showSaveDialog()
            }
        }
    }

    /**
     * Dispatches the toolbar icon clicks registered in setClickListeners.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imgUndo -> {
                mPhotoEditor.undo()
            }
            R.id.imgCropper -> {
                startCrop()
            }
            R.id.imgEmoji -> {
                mEmojis.show(supportFragmentManager, mEmojis.tag)
            }
            R.id.imgFilter -> {
                setFilterPanelVisible(!isFilterVisible)
            }
            // Brush mode is switched on before the sheet opens, so size, color and opacity changes
            // apply to the new strokes.
            R.id.imgPencil -> {
                mPhotoEditor.setBrushDrawingMode(true)
                mProperties.show(supportFragmentManager, mProperties.tag)
            }
            R.id.imgText -> {
                // Unlike onEditTextChangeListener, this adds a new text view with the chosen
                // color.
                TextEditorDialog.newInstance(this).setOnDoneListener(
                    fun(inputText: String, color: Int) {
                        val styleBuilder = TextStyleBuilder()
                        styleBuilder.withTextColor(color)
                        mPhotoEditor.addText(inputText, styleBuilder)
                    }
                )
            }
        }
    }

    /**
     * Cancels any coroutine still running under this activity's job.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Lets revertToOriginal pass its flag to the recreated activity, which reads it in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("was_photo_reverted", isPhotoReverted)
    }

    /**
     * Any added view makes undo available and shows save. Revert is hidden while edits exist.
     */
    override fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int) {
        Log.d(TAG, "onAddViewListener() called with: viewType = [$viewType], numberOfAddedViews = [$numberOfAddedViews]")
        binding.imgUndo.visibility = View.VISIBLE
        binding.toolbar.menu.findItem(R.id.save).isVisible = true
        // a drawing, text or emoji is a change: Back now asks first
        hasAddedViews = true
        if (isRevertOptionEnabled) {
            binding.toolbar.menu.findItem(R.id.revert).isVisible = false
        }
    }

    /**
     * Restores the clean state only when the count reaches 0 and no crop is held. For example,
     * after adding two texts and undoing twice, the count goes 1 then 0, and only at 0 are undo,
     * save and hasAddedViews reset. Save stays visible after a revert, since the revert itself
     * still needs saving.
     */
    override fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int) {
        Log.d(TAG, "onRemoveViewListener() called with: viewType = [$viewType], numberOfAddedViews = [$numberOfAddedViews]")
        if (numberOfAddedViews == 0) {
            binding.imgUndo.visibility = View.GONE
        }
        if (numberOfAddedViews == 0 && imageUri == null) {
            if (!isPhotoReverted) {
                binding.toolbar.menu.findItem(R.id.save).isVisible = false
            }
            if (isRevertOptionEnabled) {
                binding.toolbar.menu.findItem(R.id.revert).isVisible = true
            }
            hasAddedViews = false
        } else {
            hasAddedViews = true
        }
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = EditPhotoActivity::class.java.simpleName
    }
}
