/*
 * Shows an album's media items full screen in a dialog, one item per ViewPager page, with a
 * toolbar and an edit menu for editing, sharing, exporting, deleting and moving the current item.
 * The item list comes from an AlbumMediaItemsViewModel scoped to the parent fragment. Each new
 * list refills the pager adapter and restores the saved page index, which onPageSelected keeps
 * current. Slideshows post one of two runnables on a Handler and end on the last page, on a touch,
 * or on destroy. Share, export and delete run as tasks that draw into the same progress views, and
 * for non-premium users an interstitial is loaded when an action starts and shown from that
 * action's completion path.
 */
package app.gallery.video

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.gallery.imports.AlbumMediaItemsViewModel
import app.ui.adapters.AlbumPagerAdapter
import app.viewbinding.GalleryPagerBinding
import app.vault.ActivityResultCallback
import app.vault.AppUtils
import app.vault.DisplayUtils
import app.export.DeleteItemsTask
import app.export.ExportTask
import app.export.ShareItemsTask
import billing.BillingViewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.photoeditor.EditPhotoActivity
import com.evnemex.photoguard.R
import com.theartofdev.edmodo.cropper.CropImage
import dialogs.ExportMediaDialogFragment
import dialogs.MediaItemInfoDialog
import dialogs.MoveToAlbumSheet
import dialogs.SlideshowIntervalDialogFragment
import dialogs.SlideshowSettingsDialog
import app.livedata.PriceFlows
import app.gallery.factories.AlbumMediaItemsViewModelFactory
import app.secure.ImageExporter
import java.io.File
import java.util.HashSet
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Album
import model.MediaItem
import model.PhotoItem
import model.VideoItem
import app.files.UriFiles

/**
 * Dialog fragment that also serves as the pager adapter's listener, receives child dialog results
 * through onActivityResult2 under the companion's request codes, and acts as its own coroutine
 * scope for saving a cropped photo.
 */
class GalleryPagerDialogFragment : DialogFragment(), AlbumPagerAdapter.PagerDataListener, ActivityResultCallback, CoroutineScope {

    /**
     * Set in onCreateView and cleared in onDestroyView; most code reads it with !!, so any call
     * after the view is destroyed throws a NullPointerException.
     */
    private var binding : GalleryPagerBinding? = null

    /**
     * Parent job of every coroutine launched from this scope; created in onCreate and cancelled in
     * onDestroy, which also cancels an unfinished crop save.
     */
    private lateinit var masterJob: Job

    private lateinit var albumMediaItemsViewModel: AlbumMediaItemsViewModel

    private lateinit var adapter: AlbumPagerAdapter

    private lateinit var album: Album
    /**
     * Index of the page shown; taken from the "position" argument on first creation, updated by
     * onPageSelected, re-applied whenever the list changes, and read by the sequence slideshow to
     * detect the last page.
     */
    var position = 0

    private var slideshowRunning = false
    /**
     * Next index into randomizedIndicesList during a random slideshow; the interval below is read
     * from preferences just before a slideshow starts.
     */
    private var slideshowPosition = 0
    private var slideshowIntervalSec = 0

    /**
     * Built fresh for each random slideshow from the page indices 0 until count, then shuffled.
     */
    private lateinit var randomizedIndicesList: ArrayList<Int>

    /**
     * The running tasks are kept so onDestroy can cancel them.
     */
    private var deleteTask: DeleteItemsTask? = null
    private var exportTask: ExportTask? = null

    private var shareTask: ShareItemsTask? = null

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * both runnables run on that thread and may touch views.
     */
    private val handler = Handler()
    /**
     * Advances one page per tick with a smooth scroll and reschedules itself, ending through the
     * "ended" path when position reaches the last page. With 5 pages, a start on page 2 and a
     * 3-second interval, the first two ticks move to pages 3 and 4, and the third tick, at 9 s,
     * ends the slideshow.
     */
    private val sequenceRunnable: Runnable = object : Runnable {
        override fun run() {
            if (position == binding!!.viewPager.adapter!!.count - 1) {
                stopSlideshow(false)
            } else {
                binding!!.viewPager.setCurrentItem(position + 1, true)
                handler.postDelayed(this, (slideshowIntervalSec * 1000).toLong())
            }
        }
    }
    /**
     * Jumps to each shuffled index without animation, post-incrementing slideshowPosition. With 3
     * items shuffled to [2, 0, 1], the ticks show pages 2, 0 and 1, and the fourth tick finds
     * slideshowPosition equal to 3 and ends the slideshow.
     */
    private val randomRunnable: Runnable = object : Runnable {
        override fun run() {
            if (slideshowPosition == randomizedIndicesList.size) {
                stopSlideshow(false)
            } else {
                binding!!.viewPager.setCurrentItem(randomizedIndicesList[slideshowPosition++], false)
                handler.postDelayed(this, (slideshowIntervalSec * 1000).toLong())
            }
        }
    }

    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    private var interstitialAd: InterstitialAd? = null

    /**
     * Assigned in onActivityCreated; each ad unit id is passed to showInterstitialAd by one
     * action.
     */
    private lateinit var exportInterstitialAdUnitId: String
    private lateinit var deleteInterstitialAdUnitId: String
    private lateinit var moveInterstitialAdUnitId: String
    private lateinit var slideshowEndedInterstitialAdUnitId: String

    /**
     * Scoped to this fragment and built by its own factory; supplies the premium eligibility that
     * decides whether ads are requested.
     */
    private val viewModel: BillingViewModel by viewModels { BillingViewModel.BillingViewModelFactory() }

    /**
     * Non-null accessor for the binding; it throws when no view exists.
     */
    private fun getBinding(): GalleryPagerBinding {
        return binding!!
    }

    private fun onNavigationClicked(v: View) {
        dismiss()
    }

    private fun onDeleteClicked(v: View) {
        showDeleteDialog()
    }

    /**
     * Gives the sheet the album id and a one-element array holding the current item, then starts
     * loading the move interstitial, which is shown only when a MOVE_TO_ALBUM_REQUEST_CODE result
     * arrives with RESULT_OK.
     */
    private fun onMoveClicked(v: View) {
        val m = adapter.getItemAt(getBinding().viewPager.currentItem)
        val moveToAlbumSheet = MoveToAlbumSheet()

        val args = Bundle()
        args.putInt("albumId", album.id)
        args.putParcelableArray("selectedMedia", arrayOf(m))
        moveToAlbumSheet.arguments = args

        moveToAlbumSheet.show(childFragmentManager, null)

        showInterstitialAd(moveInterstitialAdUnitId)
    }

    /**
     * A touch-down during a slideshow goes through onItemsUpdated, which stops the slideshow as
     * user-interrupted and toggles the system UI. The event is then forwarded to the pager, and
     * the pager's result is returned.
     */
    private fun onPhotoTouched(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && slideshowRunning) {
            onItemsUpdated()
        }

        return getBinding().viewPager.onTouchEvent(event)
    }

    /**
     * A null or empty list dismisses the pager, since there is nothing left to show. Otherwise the
     * saved position is re-applied after the adapter is refilled. Setting the current item to the
     * page already shown does not fire onPageSelected, so the current page sets its toolbar here.
     */
    private fun onMediaListChanged(mL: List<MediaItem>?) {
        if (mL == null || mL.isEmpty()) {
            dismiss()
        } else {
            adapter.setItems(mL)
            adapter.notifyDataSetChanged()
            getBinding().viewPager.currentItem = position
            updateToolbar(getBinding().viewPager.currentItem, adapter.count)
        }
    }

    /**
     * Only reachable for photos, since updateToolbar hides the edit button for other item types;
     * the item travels to the editor as the "photoMediaItem" extra.
     */
    private fun onEditClicked(v: View) {
        val m = adapter.getItemAt(getBinding().viewPager.currentItem)

        val intent = Intent(requireContext(), EditPhotoActivity::class.java)
        intent.putExtra("photoMediaItem", m)

        startActivity(intent)
    }

    /**
     * Shares only the current page's item. The task draws into the same progress views used by
     * delete and export and is stored so onDestroy can cancel it.
     */
    private fun onShareClicked(v: View) {
        val m = adapter.getItemAt(getBinding().viewPager.currentItem)
        val shareItemsTask = ShareItemsTask(
            arrayOf(m),
            binding!!.progressLayout,
            binding!!.sharingTxt,
            binding!!.shareFilesTxt,
            binding!!.currentProgressItemTxt,
            binding!!.totalProgressItemTxt,
            activity
        )
        shareItemsTask.execute()
        shareTask = shareItemsTask
    }

    /**
     * Collects the directory the current item was originally imported from and offers it to
     * ExportMediaDialogFragment, so the set holds at most one path here. On Android 10 and later
     * the directory is kept only if it sits under DCIM, or under Movies for videos or Pictures for
     * photos; earlier versions keep any parent directory. An empty set is still passed when
     * nothing qualifies.
     */
    private fun onExportClicked(v: View) {
        val m = adapter.getItemAt(getBinding().viewPager.currentItem)
        val originalDirPathsWithoutDuplicates = HashSet<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val originalFilePath = m.originalPath
            if (originalFilePath != null) {
                val storageVolumeNames = MediaStore.getExternalVolumeNames(
                    EvneMexApp.requireInstance()
                )
                var storageVolumePath: String? = null
                var relativeOriginalDirPath: String? = null
                // Finds the first volume whose root occurs in the original path, compared
                // case-insensitively. The primary volume maps to the external storage directory
                // and any other volume to /storage/<volume name>; the + 1 in the substring drops
                // the separator after the root.
                for (svn in storageVolumeNames) {
                    storageVolumePath =
                        if (svn == "external_primary") Environment.getExternalStorageDirectory().absolutePath else "/storage/$svn"
                    if (originalFilePath.lowercase(Locale.ROOT).contains(storageVolumePath!!.lowercase(Locale.ROOT))) {
                        val relativeOriginalFilePath =
                            originalFilePath.substring(storageVolumePath!!.length + 1)
                        // For /storage/emulated/0/DCIM/Camera/a.jpg under a root of
                        // /storage/emulated/0, the relative path is DCIM/Camera/a.jpg and its
                        // parent is DCIM/Camera; a file directly in the root has no parent and is
                        // skipped.
                        relativeOriginalDirPath = File(relativeOriginalFilePath).parent
                        break
                    }
                }
                // storageVolumePath still holds the matched root here because the loop breaks on
                // the match; when nothing matches, relativeOriginalDirPath stays null and this
                // block is skipped.
                if (relativeOriginalDirPath != null) {
                    // contains() matches the folder name anywhere in the relative path, so
                    // DCIM/Camera qualifies for both photos and videos.
                    var validOriginalDirPath: Boolean =
                        m is VideoItem && (relativeOriginalDirPath.contains(Environment.DIRECTORY_DCIM) || relativeOriginalDirPath.contains(
                            Environment.DIRECTORY_MOVIES
                        ))
                    validOriginalDirPath =
                        validOriginalDirPath || m is PhotoItem && (relativeOriginalDirPath.contains(
                            Environment.DIRECTORY_DCIM
                        ) || relativeOriginalDirPath.contains(Environment.DIRECTORY_PICTURES))
                    if (validOriginalDirPath) {
                        // Rebuilds the absolute directory from the matched root, for example
                        // /storage/emulated/0/DCIM/Camera.
                        val originalDirPath =
                            File(storageVolumePath, relativeOriginalDirPath).absolutePath
                        originalDirPathsWithoutDuplicates.add(originalDirPath)
                    }
                }
            }
        } else {
            val originalFilePath = m.originalPath
            if (originalFilePath != null) {
                val originalDirPath = File(originalFilePath).parent
                if (originalDirPath != null) {
                    originalDirPathsWithoutDuplicates.add(originalDirPath)
                }
            }
        }

        val exportMediaDialogFragment = ExportMediaDialogFragment()
        val args = Bundle()
        args.putSerializable(
            "KEY_ORIGINAL_DIR_PATHS_NO_DUPLICATES",
            originalDirPathsWithoutDuplicates
        )
        exportMediaDialogFragment.arguments = args
        // Results under GALLERY_EXPORT_ORIGINAL_DIR_PATHS_REQUEST_CODE start the export in
        // onActivityResult2.
        exportMediaDialogFragment.show(childFragmentManager, null)

        // Loads the export interstitial now; onExportFinished shows it when no SD card prompt is
        // needed.
        showInterstitialAd(exportInterstitialAdUnitId)
    }

    /**
     * Returns early before the dialog exists. The hide flags remove the status and navigation bars
     * while the layout flags let content draw behind them, and hiding the toolbar and menu too
     * keeps them in step with the IMMERSIVE bit that isSystemUiHidden tests.
     */
    private fun hideSystemUi() {
        if (dialog == null) return

        dialog!!.window!!.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
        binding!!.pagerEditMenuLayout.visibility = View.GONE
        binding!!.toolbarLayout.visibility = View.GONE
    }

    /**
     * Keeps only the layout flags, so the bars return while content still lays out behind them;
     * that is why padding is recomputed to keep the toolbar and menu clear of the bars.
     */
    private fun showSystemUi() {
        if (dialog == null) return

        dialog!!.window!!.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        updateLayoutPadding()
        binding!!.pagerEditMenuLayout.visibility = View.VISIBLE
        binding!!.toolbarLayout.visibility = View.VISIBLE
    }

    // True while the immersive flag set by hideSystemUi() is active
    val isSystemUiHidden: Boolean
        get() = (dialog!!.window!!.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE) == View.SYSTEM_UI_FLAG_IMMERSIVE

    /**
     * Slows the page scroll animation sixfold and posts the first tick one interval ahead, so an
     * interval of 3 gives a 3000 ms delay. It also starts loading the slideshow interstitial now,
     * so that it can be ready when stopSlideshow(false) shows it at the natural end.
     */
    private fun startSlideshow(runnable: Runnable) {
        getBinding().viewPager.setScrollDurationFactor(6.0)
        slideshowRunning = true
        handler.postDelayed(runnable, (slideshowIntervalSec * 1000).toLong())
        Toast.makeText(
            EvneMexApp.requireInstance(),
            getString(R.string.starting_slideshow),
            Toast.LENGTH_LONG
        ).show()
        showInterstitialAd(slideshowEndedInterstitialAdUnitId)
    }

    /**
     * true means the user interrupted the slideshow and only a toast is shown; false means the end
     * was reached, and a loaded interstitial is shown. removeCallbacksAndMessages(null) drops
     * whichever runnable is pending.
     */
    private fun stopSlideshow(stopped: Boolean) {
        getBinding().viewPager.setScrollDurationFactor(1.0)
        handler.removeCallbacksAndMessages(null)
        slideshowRunning = false
        if (stopped) {
            Toast.makeText(
                EvneMexApp.requireInstance(),
                getString(R.string.slideshow_stopped),
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(EvneMexApp.requireInstance(), getString(R.string.slideshow_ended), Toast.LENGTH_LONG)
                .show()
            interstitialAd?.show(requireActivity())
        }
    }

    /**
     * Decides between showing and hiding by the IMMERSIVE bit, not by toolbar visibility.
     */
    private fun toggleSystemUi() {
        if (dialog == null) return

        if (isSystemUiHidden) {
            showSystemUi()
        } else {
            hideSystemUi()
        }
    }

    /**
     * Deletes only the current page's item. The callback may arrive after the view is gone, which
     * onDeleteFinished guards against.
     */
    private fun startDeleteTask() {
        val mediaItems = arrayOf<MediaItem>(adapter.getItemAt(getBinding().viewPager.currentItem))
        val deleteItemsTask = DeleteItemsTask(
            mediaItems,
            getBinding().progressLayout,
            getBinding().deletingTxt,
            getBinding().deleteFilesTxt,
            getBinding().currentProgressItemTxt,
            getBinding().totalProgressItemTxt
        ) { status -> onDeleteFinished(status) }
        deleteItemsTask.execute()
        deleteTask = deleteItemsTask
    }

    private fun onDeleteFinished(status: Boolean) {
        if (!isAdded) { // Will throw an IllegalStateException otherwise
            return
        }

        if (interstitialAd != null) {
            interstitialAd!!.show(requireActivity())
        }
    }

    /**
     * preserveFolder comes from the export dialog's choice and is passed unchanged to the task;
     * the callback's flag selects between the SD card prompt and the ad.
     */
    private fun startExportTask(preserveFolder: Boolean) {
        val mediaItems = arrayOf<MediaItem>(adapter.getItemAt(getBinding().viewPager.currentItem))
        val exportItemsTask = ExportTask(
            mediaItems,
            getBinding().progressLayout,
            getBinding().exportingTxt,
            getBinding().decryptFilesTxt,
            getBinding().currentProgressItemTxt,
            getBinding().totalProgressItemTxt,
            preserveFolder
        ) { showCopyToSdCard -> onExportFinished(showCopyToSdCard) }
        exportItemsTask.execute()
        exportTask = exportItemsTask
    }

    private fun onExportFinished(showCopyToSdCard: Boolean) {
        if (!isAdded) { // Will throw an IllegalStateException otherwise
            return
        }

        // A missing SD card write permission prompts the user to pick an SD card folder; otherwise a
        // loaded interstitial is shown.
        if (showCopyToSdCard) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle(getString(R.string.select_your_sd))
                .setMessage(getString(R.string.select_sd_card_description))
                .setPositiveButton(getString(R.string.select_sd)) { dialog, which ->
                    onSdCardSelected(
                        dialog,
                        which
                    )
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            if (interstitialAd != null) {
                interstitialAd!!.show(requireActivity())
            }
        }
    }

    /**
     * Opens the system folder-tree picker limited to local storage. The request is started on the
     * host activity, so its result is delivered to the activity rather than to this fragment.
     */
    private fun onSdCardSelected(dialog: DialogInterface, which: Int) {
        EvneMexApp.requireInstance().setResumeOnForeground(false)

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

        activity?.startActivityForResult(intent, SELECT_SD_CARD_REQUEST_CODE)
    }

    /**
     * The delete interstitial starts loading when the confirmation opens, even if the user then
     * cancels; it is shown only from onDeleteFinished.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.delete_item) + "?")
            .setMessage(R.string.cannot_be_undone)
            .setPositiveButton(R.string.delete) { dialog, which ->
                onDeleteConfirmed(
                    dialog,
                    which
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
        val confirmDeleteDialog = builder.create()
        confirmDeleteDialog.show()

        showInterstitialAd(deleteInterstitialAdUnitId)
    }

    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        startDeleteTask()
    }

    /**
     * Only loads an ad and never shows one. The premium eligibility result from
     * PriceFlows.observeOnce goes to onInterstitialLoaded, and the completion path of each action
     * shows whatever ad AdLoadCallback has stored. The call uses viewLifecycleOwner, so it needs a
     * live view.
     */
    private fun showInterstitialAd(adUnitId: String) {
        PriceFlows.observeOnce(
            viewModel.observePremiumEligibility(),
            viewLifecycleOwner
        ) { isPremium -> onInterstitialLoaded(adUnitId, isPremium) }
    }

    /**
     * Premium users get no ad request, so interstitialAd stays null and every show call is
     * skipped.
     */
    private fun onInterstitialLoaded(adUnitId: String, premium: Boolean) {
        if (premium) return

        InterstitialAd.load(
            requireContext(), adUnitId, AdRequest.Builder().build(), AdLoadCallback()
        )
    }

    /**
     * Portrait and tablet landscape share one layout: 64 dp top padding and a bottom padding of
     * the y value from DisplayUtils.getSize plus an 8 dp margin. Phones in landscape get 32 dp top
     * padding and also add the x value plus 8 dp as right padding on both the toolbar and the
     * menu.
     */
    private fun updateLayoutPadding() {
        val app = EvneMexApp.requireInstance()
        val margin = AppUtils.dpToPx(8, app)
        val windowSize = DisplayUtils.getSize(activity)
        val orientation = resources.configuration.orientation

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            binding!!.pagerEditMenuLayout.setPadding(
                0,
                AppUtils.dpToPx(64, app),
                0,
                windowSize.y + margin
            )
            binding!!.toolbarLayout.setPadding(0, 0, 0, 0)
        } else if (resources.getBoolean(R.bool.isTablet)) {
            binding!!.pagerEditMenuLayout.setPadding(
                0,
                AppUtils.dpToPx(64, app),
                0,
                windowSize.y + margin
            )
            binding!!.toolbarLayout.setPadding(0, 0, 0, 0)
        } else {
            binding!!.pagerEditMenuLayout.setPadding(
                0,
                AppUtils.dpToPx(32, app),
                windowSize.x + margin,
                windowSize.y + margin
            )
            binding!!.toolbarLayout.setPadding(0, 0, windowSize.x + margin, 0)
        }
    }

    /**
     * Shows the edit button only for photos and titles the toolbar with a 1-based counter, so
     * position 2 of 10 reads "3 / 10".
     */
    private fun updateToolbar(position: Int, totalItems: Int) {
        if (adapter.getItemAt(position) is PhotoItem) {
            binding!!.editImgView.visibility = View.VISIBLE
        } else {
            binding!!.editImgView.visibility = View.GONE
        }
        getBinding().toolbar.title = "%d / %d".format(position + 1, totalItems)
    }

    /**
     * Returns false even when an item is handled; the info dialog receives the current page's item
     * under KEY_MEDIA_ITEM.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.slideshow) {
            val dialog = SlideshowSettingsDialog()
            dialog.show(childFragmentManager, null)
        } else if (item.itemId == R.id.info) {
            val dialog = MediaItemInfoDialog()
            val args = Bundle()
            args.putParcelable(
                "KEY_MEDIA_ITEM",
                adapter.getItemAt(getBinding().viewPager.currentItem)
            )
            dialog.arguments = args
            dialog.show(childFragmentManager, null)
        }

        return false
    }

    /**
     * Zero dim leaves the screen behind the dialog undimmed. The no-title feature has to be
     * requested before the window's content is set, which is why it is done here, before the
     * dialog is returned.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.setDimAmount(0f)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    /**
     * Reached from onPhotoTouched on a touch-down during a slideshow and through the adapter's
     * listener interface; it stops a running slideshow as user-interrupted, then flips the system
     * UI.
     */
    override fun onItemsUpdated() {
        if (slideshowRunning) {
            stopSlideshow(true)
        }
        toggleSystemUi()
    }

    /**
     * Main-thread context tied to masterJob; reading it before onCreate throws because masterJob
     * is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob

    /**
     * Dispatches results from the child dialogs by request code.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            SLIDESHOW_SETTINGS_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val sp =
                        EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    // The interval defaults to 3 seconds and the order to Sequence; any other
                    // stored order starts no slideshow, although the system UI is still hidden
                    // below.
                    slideshowIntervalSec = sp.getInt("KEY_SLIDESHOW_INTERVAL_SEC", 3)

                    val slideshowOrder = sp.getString(
                        "KEY_SLIDESHOW_ORDER",
                        "Sequence"
                    )
                    if (slideshowOrder == "Sequence") {
                        startSlideshow(sequenceRunnable)
                    } else if (slideshowOrder == "Random") {
                        // Each page index appears exactly once in random order, read from
                        // slideshowPosition 0 onward.
                        randomizedIndicesList = ArrayList()
                        for (i in 0 until adapter.count) {
                            randomizedIndicesList.add(i)
                        }
                        randomizedIndicesList.shuffle()
                        slideshowPosition = 0
                        startSlideshow(randomRunnable)
                    }

                    // Hides the bars only if they are not already hidden, so the slideshow runs
                    // full screen.
                    if (!isSystemUiHidden) {
                        hideSystemUi()
                    }
                }

                // The slideshow settings dialog asks to edit the interval
                if (resultCode == 3) {
                    val dialog = SlideshowIntervalDialogFragment()
                    dialog.show(childFragmentManager, null)
                }
            }
            // After the interval is edited, the settings dialog opens again.
            SLIDESHOW_INTERVAL_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                val dialog = SlideshowSettingsDialog()
                dialog.show(childFragmentManager, null)
            }
            // 0 exports while keeping the original folder and 1 exports without it; any other
            // result code does nothing.
            GALLERY_EXPORT_ORIGINAL_DIR_PATHS_REQUEST_CODE -> when (resultCode) {
                0 -> {
                    startExportTask(true)
                }
                1 -> {
                    startExportTask(false)
                }
            }
            MOVE_TO_ALBUM_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Shows the move interstitial loaded when the sheet opened, if it has finished
                    // loading.
                    if (interstitialAd != null) {
                        interstitialAd!!.show(requireActivity())
                    }
                }
            }
        }
    }

    /**
     * Wires the views once the binding exists. The adapter is attached before the observer, so the
     * first list refills it, and showSystemUi at the end sets the initial padding.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        exportInterstitialAdUnitId = "YOUR_EXPORT_ITEMS_INTERSTITIAL_AD_UNIT_ID"
        deleteInterstitialAdUnitId = "YOUR_DELETE_ITEMS_INTERSTITIAL_AD_UNIT_ID"
        moveInterstitialAdUnitId = "YOUR_MOVE_ITEMS_INTERSTITIAL_AD_UNIT_ID"
        slideshowEndedInterstitialAdUnitId = "YOUR_SLIDESHOW_ENDED_INTERSTITIAL_AD_UNIT_ID"

        getBinding().toolbar.setOnMenuItemClickListener { item -> onMenuItemSelected(item) }
        getBinding().toolbar.inflateMenu(R.menu.dialog_pager_menu)
        getBinding().toolbar.setNavigationOnClickListener { v -> onNavigationClicked(v) }

        getBinding().viewPager.setScrollDurationFactor(1.0)
        getBinding().viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Keeps position in sync for the sequence slideshow and for the restore done in
            // onMediaListChanged.
            override fun onPageSelected(position: Int) {
                this@GalleryPagerDialogFragment.position = position
                updateToolbar(position, adapter.count)
            }
        })

        getBinding().editImgView.setOnClickListener { v -> onEditClicked(v) }
        getBinding().shareImgView.setOnClickListener { v -> onShareClicked(v) }
        getBinding().exportImgView.setOnClickListener { v -> onExportClicked(v) }
        getBinding().deleteImgView.setOnClickListener { v -> onDeleteClicked(v) }
        getBinding().moveToAlbumImgView.setOnClickListener { v -> onMoveClicked(v) }

        getBinding().viewPager.adapter = adapter
        getBinding().viewPager.setOnTouchListener { v, event -> onPhotoTouched(v, event) }

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, before the
        // binding is nulled.
        albumMediaItemsViewModel.albumMediaItems.observe(viewLifecycleOwner) { mL -> onMediaListChanged(mL) }

        showSystemUi()
    }

    /**
     * Saves a cropped image in place of the item on the page that is shown when the result
     * arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val photoItem =
                    adapter.getItemAt(getBinding().viewPager.currentItem)
                // The first edit of a.jpg stores it as edited_a.jpg; a name that already contains
                // "edited_" is kept, so later edits overwrite the same file.
                val editedPhotoName =
                    if (!photoItem.fileName!!.contains("edited_")) "edited_" + photoItem.fileName!! else photoItem.fileName!!
                val imageExporter = ImageExporter(editedPhotoName)
                // Runs on the IO dispatcher inside this fragment's scope, so onDestroy cancels it;
                // requireContext() throws if the fragment is detached before the work reaches it.
                launch {
                    withContext(Dispatchers.IO) {
                        val inputStream = requireContext().contentResolver
                            .openInputStream(resultUri)

                        // use closes the input stream once the encrypt call returns or throws.
                        inputStream!!.use { imageExporter.encrypt(it, null, true) }

                        AppDatabase.getDatabase(requireContext()).photoDao
                            .setFileName(photoItem.id, editedPhotoName)

                        // The first edit stores the photo under a new name; the old encrypted
                        // file is then removed so it is not left behind.
                        if (editedPhotoName != photoItem.fileName) {
                            ImageExporter(photoItem.fileName!!).delete()
                        }

                        // The crop output file is deleted after its contents have been saved.
                        val editedPhotoFile = UriFiles.fromUri(resultUri)
                        editedPhotoFile.delete()
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        masterJob = Job()

        // Keeps this instance across configuration changes, so position and the slideshow state
        // survive a rotation.
        retainInstance = true
        // Only a first creation takes the starting page from the "position" argument.
        if (savedInstanceState == null) {
            position = requireArguments().getInt("position")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val app = EvneMexApp.requireInstance()

        val preferences = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Unless screenshots are allowed in preferences, FLAG_SECURE is set on the host activity's
        // window, which blocks screenshots and blanks the content in recent-app previews.
        if (!preferences.getBoolean("allow_screenshots_pref", false)) {
            requireActivity().window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        binding = GalleryPagerBinding.inflate(inflater, container, false)
        val root = binding!!.root

        if (savedInstanceState == null) {
            position = requireArguments().getInt("position")
        }

        // The "album" argument is required; !! throws if the caller did not set it.
        album = requireArguments().getParcelable("album")!!
        adapter = AlbumPagerAdapter(childFragmentManager)

        // Scoped to the parent fragment, so the view model is shared with the parent and outlives
        // this dialog; requireParentFragment throws if the dialog is shown directly by an
        // activity. loadAlbum feeds the albumMediaItems that onActivityCreated observes.
        albumMediaItemsViewModel =
            ViewModelProvider(requireParentFragment(), AlbumMediaItemsViewModelFactory(app))
                .get(AlbumMediaItemsViewModel::class.java)
        albumMediaItemsViewModel.loadAlbum(album)

        return root
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the tasks keeps them from writing into views that no longer exist.
        if (exportTask != null) {
            exportTask!!.cancel(true)
        }
        if (deleteTask != null) {
            deleteTask!!.cancel(true)
        }
        if (shareTask != null) {
            shareTask!!.cancel(true)
        }
        if (slideshowRunning) {
            handler.removeCallbacksAndMessages(null)
        }

        // Removes temporary files with these fixed names if they exist.
        var tempFile = File(
            EvneMexApp.requireInstance().filesDir.absolutePath +
                    File.separator + "tmp_vid.mp4"
        )
        if (tempFile.exists()) {
            tempFile.delete()
        }

        tempFile = File(requireContext().cacheDir, "tmp_file.jpg")
        if (tempFile.exists()) {
            tempFile.delete()
        }

        masterJob.cancel()
    }

    override fun onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the dialog's view teardown
        // from being reported as a dismiss.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()

        // Runs each time the dialog becomes visible, so padding follows orientation changes.
        updateLayoutPadding()

        if (dialog != null) {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // When idle the bars become translucent and the controls are shown; a slideshow that
            // is still running, for example after returning from another screen, gets the hidden
            // UI again.
            if (!slideshowRunning) {
                dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                binding!!.pagerEditMenuLayout.visibility = View.VISIBLE
                binding!!.toolbarLayout.visibility = View.VISIBLE
            } else {
                hideSystemUi()
            }
        }
    }

    /**
     * Stores a loaded ad with a dismiss callback attached; clearing the field on dismissal keeps a
     * dismissed ad from being shown again.
     */
    inner class AdLoadCallback : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            super.onAdLoaded(ad)

            ad.fullScreenContentCallback = AdDismissCallback()
            interstitialAd = ad
        }

        inner class AdDismissCallback : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
            }
        }
    }

    companion object {
        /**
         * Distinct values keep the branches of onActivityResult2 apart.
         */
        private const val SLIDESHOW_SETTINGS_REQUEST_CODE = 1002
        private const val SLIDESHOW_INTERVAL_REQUEST_CODE = 1003
        private const val GALLERY_EXPORT_ORIGINAL_DIR_PATHS_REQUEST_CODE = 1004
        private const val MOVE_TO_ALBUM_REQUEST_CODE = 1006
        private const val SELECT_SD_CARD_REQUEST_CODE = 1009

        /**
         * Returns an instance with no arguments; "position" and "album" must be set before it is
         * shown, because onCreate and onCreateView read them with requireArguments.
         */
        fun newInstance(): GalleryPagerDialogFragment {
            return GalleryPagerDialogFragment()
        }
    }
}
