/*
 * Shows one album's media in a selectable grid and runs the actions on it: importing through the
 * system photo picker, the private camera, export, share, delete, move and sort, with a shared
 * progress layout for long tasks. The album id from the arguments drives AlbumsViewModel, whose
 * album then loads its items through AlbumMediaItemsViewModel into GalleryAdapter. Imports run
 * from the picker through onUrisPicked, an eligibility check, an item count check that may open a
 * rewarded-ad dialog, and then ImportWorkViewModel work, whose WorkInfo list drives the progress
 * views. Banner and interstitial ads load only when the eligibility LiveData reports false.
 */
package albums

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.gallery.factories.AlbumMediaItemsViewModelFactory
import app.gallery.factories.ImportWorkViewModelFactory
import app.gallery.imports.AlbumMediaItemsViewModel
import app.gallery.imports.AlbumsViewModel
import app.gallery.imports.ImportWorkViewModel
import app.gallery.imports.PrivateCloudViewModel
import app.gallery.imports.UriItem
import model.Album
import model.MediaItem
import model.PhotoItem
import model.VideoItem
import app.export.DeleteItemsTask
import app.export.ExportTask
import app.export.ShareItemsTask
import app.livedata.PrivateCloudPref
import app.livedata.observeLiveData
import app.ui.adapters.GalleryAdapter
import app.ui.decorations.GridSpacingDecoration
import app.vault.ActivityResultCallback
import app.vault.AppConstants
import app.vault.AppUtils
import app.vault.RecoveryKeyCallback
import app.vault.createVaultRecoveryKeyAndSend
import app.viewbinding.GalleryBinding
import billing.BillingViewModel
import com.afollestad.dragselectrecyclerview.DragSelectTouchListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.evnemex.EvneMexApp
import com.evnemex.activities.MainNavActivity
import com.evnemex.activities.MyCameraActivity
import com.evnemex.activities.PrivateCloudActivity
import com.evnemex.photoguard.R
import com.evnemex.views.IrrLayout
import dialogs.MonetizationDialog
import dialogs.MoveToAlbumSheet
import dialogs.BottomSheetSortItemsDialogFragment
import dialogs.ExportMediaDialogFragment
import dialogs.SetupVaultRecoveryDialogFragment
import dialogs.VerifyEmailDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Besides being a fragment, it receives long-press and selection-count callbacks from
 * GalleryAdapter, the user's choice from MonetizationDialog, and forwarded activity results
 * through onActivityResult2. The host must be a MainNavActivity, because the toolbar is handed to
 * it by cast.
 */
class GalleryFragment : Fragment(),
    GalleryAdapter.GalleryListener,
    MonetizationDialog.MonetizationListener,
    ActivityResultCallback {

    /**
     * Read from the "albumId" argument in onCreateView, then used for the import work factory, the
     * album lookup, the camera intent and the move sheet.
     */
    private var albumId: Int = 0
    /**
     * Non-null only between onCreateView and onDestroyView, so every binding!! in an asynchronous
     * callback relies on the view still existing when it runs.
     */
    private var binding: GalleryBinding? = null
    private var irrLayout: IrrLayout? = null
    private var privateCloudActionImg: ImageView? = null
    private var albumImportViewModel: ImportWorkViewModel? = null
    private var exportAdUnitId: String? = null
    private var importAdUnitId: String? = null
    private var deleteAdUnitId: String? = null
    private var bannerAdUnitId: String? = null
    private var moveAdUnitId: String? = null
    /**
     * Set by loadRewardedAd once an ad loads and cleared on a load failure or on dismissal in
     * importUris; importUris imports directly whenever this is null.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Holds at most one loaded interstitial. Its full-screen callback clears the field as soon as
     * the ad shows, so each loaded ad is shown once, and the ?.show calls do nothing until another
     * one loads.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * The three tasks are kept in fields so that onDestroy can cancel any that are still running.
     */
    private var exportTask: ExportTask? = null
    private var shareTask: ShareItemsTask? = null
    private var deleteTask: DeleteItemsTask? = null
    /**
     * Obtained during construction from the application instance, so that instance must already
     * exist when the fragment is built.
     */
    private var analytics: FirebaseAnalytics =
        FirebaseAnalytics.getInstance(EvneMexApp.requireInstance())
    private var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Scoped to this fragment; its observePremiumEligibility LiveData decides whether ads are
     * loaded and whether imports go through the count check.
     */
    private val viewModel: BillingViewModel by viewModels { BillingViewModel.BillingViewModelFactory() }
    private var pickMultipleMedia: ActivityResultLauncher<PickVisualMediaRequest>? = null
    private var adapter: GalleryAdapter? = null
    private var dragSelectListener: DragSelectTouchListener? = null
    private var gridSpacingDecoration: GridSpacingDecoration? = null
    private var albumMediaViewModel: AlbumMediaItemsViewModel? = null
    /**
     * Reset when a rewarded ad starts showing, set by the reward listener, and read when the ad is
     * dismissed to decide whether to import.
     */
    private var rewardEarned = false
    private var albumsViewModel: AlbumsViewModel? = null
    private var privateCloudPref: PrivateCloudPref? = null
    private var bannerAdView: AdView? = null

    /**
     * The Activity Result API requires the launcher to be registered before the fragment is
     * created, and onAttach meets that. The picker passes the chosen URIs, or an empty list if the
     * user backs out, to onUrisPicked.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        pickMultipleMedia =
            registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris: List<Uri> ->
                this.onUrisPicked(
                    uris
                )
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = GalleryBinding.inflate(layoutInflater, container, false)
        val root = binding!!.root
        albumId = requireArguments().getInt("albumId")
        // The media cache directory is emptied each time the view is created, so files left in it
        // by earlier sessions do not survive into this one.
        AppUtils.clearDirectory(AppUtils.getMediaCacheDir())
        irrLayout = root.findViewById(R.id.mIrrLayout)
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancel(true) lets each task's worker thread be interrupted, so no task keeps running
        // against views of a fragment that no longer exists.
        if (exportTask != null) {
            exportTask!!.cancel(true)
        }
        if (shareTask != null) {
            shareTask!!.cancel(true)
        }
        if (deleteTask != null) {
            deleteTask!!.cancel(true)
        }
    }

    override fun onDestroyView() {
        // The banner is destroyed and released before the binding goes away;
        // configureToolbar(null) then undoes the toolbar that onAlbumChanged handed to the
        // activity.
        bannerAdView?.destroy()
        bannerAdView = null
        binding = null
        (activity as MainNavActivity).configureToolbar(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // A view receives key events through OnKeyListener only while it is focusable and focused,
        // so focus is requested again on every resume.
        requireView().setFocusableInTouchMode(true)
        requireView().requestFocus()
        requireView().setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            this.onBackKeyPressed(
                v,
                keyCode,
                event
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ad unit ids are assigned here, before any menu, dialog or banner code reads them
        // with !!.
        bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID"
        importAdUnitId = "YOUR_IMPORT_ITEMS_AD_UNIT_ID"
        deleteAdUnitId = "YOUR_DELETE_ITEMS_AD_UNIT_ID"
        moveAdUnitId = "YOUR_MOVE_ITEMS_AD_UNIT_ID"
        exportAdUnitId = "YOUR_EXPORT_ITEMS_AD_UNIT_ID"
        // The edit toolbar's navigation icon leaves selection mode, just as the back key does.
        binding!!.editToolbar.setNavigationOnClickListener { v: View -> this.onNavigationClick(v) }
        binding!!.editToolbar.setOnMenuItemClickListener { item: MenuItem ->
            this.onSelectionMenuItem(
                item
            )
        }
        binding!!.normalToolbar.inflateMenu(R.menu.gallery_grid_normal_menu)
        binding!!.normalToolbar.setOnMenuItemClickListener { item: MenuItem ->
            this.onMainMenuItem(
                item
            )
        }
        val isTab = resources.getBoolean(R.bool.isTablet)
        val orientation = requireActivity().resources.configuration.orientation
        // Portrait gives 3 columns on phones and 5 on tablets; landscape gives 5 and 7. A
        // landscape tablet therefore has a grid of 7 columns.
        val column =
            if (orientation == Configuration.ORIENTATION_PORTRAIT) if (isTab) 5 else 3 else if (isTab) 7 else 5
        binding!!.recyclerView.layoutManager = GridLayoutManager(activity, column)
        // 1.5dp converted to pixels and truncated: at density 2.0 it is 3px, at density 1.5 it is
        // 2.25, which becomes 2px.
        val spacingInPixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1.5f,
            resources.displayMetrics
        ).toInt()
        gridSpacingDecoration = GridSpacingDecoration(column, spacingInPixels, false)
        binding!!.recyclerView.addItemDecoration(gridSpacingDecoration!!)
        val animator = binding!!.recyclerView.itemAnimator
        if (animator is SimpleItemAnimator) {
            // Without change animations, a selection toggle rebinds the cell in place instead of
            // crossfading it.
            animator.supportsChangeAnimations = false
        }
        adapter = GalleryAdapter(this, this).apply {
            // RecyclerView only allows setHasStableIds before an adapter has observers, so it must
            // come before the adapter is attached on the next line.
            setHasStableIds(true)
        }
        binding!!.recyclerView.adapter = adapter
        // The listener stays idle until onItemLongPressed activates it at a position; from there,
        // dragging extends the selection through the adapter.
        dragSelectListener = DragSelectTouchListener.create(requireContext(), adapter!!, null)
        binding!!.recyclerView.addOnItemTouchListener(dragSelectListener!!)
        // The factory is keyed by albumId. Every change in the import work list reaches
        // onImportItemsChanged while the view is alive.
        albumImportViewModel = ViewModelProvider(this, ImportWorkViewModelFactory(albumId))
            .get(ImportWorkViewModel::class.java)
        albumImportViewModel!!.workInfoLiveData.observe(viewLifecycleOwner) { items: List<WorkInfo>? ->
            this.onImportItemsChanged(
                items
            )
        }
        val pref = EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // The two-step onboarding hint is shown only until the preference flag is set. The
        // coroutine is tied to the view lifecycle, so the one-second wait is abandoned if the view
        // is destroyed first.
        if (!pref.getBoolean("did_show_import_and_camera_features", false)) {
            viewLifecycleOwner.lifecycleScope.launch {
                delay(1000L)
                TapTargetSequence(requireActivity()).continueOnCancel(true).targets(
                    TapTarget.forView(
                        binding!!.normalToolbar.findViewById(R.id.gallery_menu_item),
                        getString(R.string.import_from_gallery),
                        getString(R.string.import_from_gallery_desc)
                    ).outerCircleColor(R.color.accent).outerCircleAlpha(0.96f)
                        .targetCircleColor(R.color.white)
                        .titleTextColor(R.color.white).titleTextSize(20)
                        .descriptionTextSize(16)
                        .descriptionTextColor(R.color.white)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF).dimColor(android.R.color.black)
                        .drawShadow(true).cancelable(true).tintTarget(true).transparentTarget(false)
                        .targetRadius(60),
                    TapTarget.forView(
                        binding!!.normalToolbar.findViewById(R.id.camera_menu_item),
                        getString(R.string.private_camera),
                        getString(R.string.private_camera_desc)
                    ).outerCircleColor(R.color.accent).outerCircleAlpha(0.96f)
                        .targetCircleColor(R.color.white)
                        .titleTextColor(R.color.white).titleTextSize(20)
                        .descriptionTextSize(16)
                        .descriptionTextColor(R.color.white)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF).dimColor(android.R.color.black)
                        .drawShadow(true).cancelable(true).tintTarget(true).transparentTarget(false)
                        .targetRadius(60)
                ).listener(object : TapTargetSequence.Listener {
                    override fun onSequenceFinish() {
                        // The flag is written only when the sequence finishes. A sequence that is
                        // left unfinished is therefore shown again the next time the view is
                        // created.
                        pref.edit().putBoolean("did_show_import_and_camera_features", true).apply()
                    }

                    override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {
                    }

                    override fun onSequenceCanceled(lastTarget: TapTarget) {
                    }
                }).start()
            }
        }
        // All albums are loaded, and then only the one matching albumId is observed; a null
        // emission is ignored by onAlbumChanged.
        albumsViewModel = ViewModelProvider(this).get(
            AlbumsViewModel::class.java
        )
        albumsViewModel!!.loadAlbums()
        albumsViewModel!!.getAlbum(albumId).observe(viewLifecycleOwner) { album: Album? ->
            this.onAlbumChanged(
                album
            )
        }
        // Reads the "KEY_PRIVATE_CLOUD_ENABLED" preference with false as default; a null value is
        // treated as disabled.
        privateCloudPref = PrivateCloudPref(pref, "KEY_PRIVATE_CLOUD_ENABLED", false)
        privateCloudPref!!.observe(viewLifecycleOwner) { enabled: Boolean? ->
            this.onPrivateCloudStateChanged(
                enabled == true
            )
        }
        // The first call may show the recovery prompt on its back-off schedule. The second call
        // subscribes to eligibility, which decides whether a banner is built.
        maybeShowVaultRecoveryDialog()
        observeRecoveryCheck()
    }

    override fun onItemLongPressed(position: Int) {
        // Starts drag selection at the pressed cell, so a long-press followed by a drag selects a
        // range.
        dragSelectListener!!.setIsActive(true, position)
    }

    override fun onSelectionChanged(selectionCount: Int) {
        // A count of zero means the last item was deselected, which closes selection mode
        // entirely.
        if (selectionCount == 0) {
            exitSelectionMode()
        } else {
            // exitSelectionMode clears the edit menu, so an empty menu marks the first selection
            // of a session. Only then are the toolbars swapped and the menu inflated, which keeps
            // repeated selections from inflating duplicate items.
            if (!binding!!.editToolbar.menu.hasVisibleItems()) {
                showSelectionToolbar()
                binding!!.editToolbar.inflateMenu(R.menu.gallery_grid_edit_menu)
            }
            binding!!.editToolbar.title = String.format("%s", selectionCount)
        }
    }

    /**
     * Builds a banner only when the eligibility value is false and the onboarding hint has already
     * been completed.
     */
    private fun onRecoveryState(enabled: Boolean) {
        if (!enabled) {
            viewLifecycleOwner.lifecycleScope.launch {
                if (EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("did_show_import_and_camera_features", false)
                ) {
                    // Any earlier banner is destroyed and the container emptied first, so repeated
                    // emissions leave exactly one live banner.
                    bannerAdView?.destroy()
                    bannerAdView = AdView(requireContext())
                    bannerAdView!!.adUnitId = bannerAdUnitId!!
                    binding!!.adViewContainer.removeAllViews()
                    binding!!.adViewContainer.addView(bannerAdView)
                    // The size is set before loadAd, which needs it. computeAdSize uses the
                    // container width if it has been laid out and the screen width otherwise.
                    bannerAdView!!.setAdSize(computeAdSize())
                    bannerAdView!!.loadAd(AdRequest.Builder().build())
                }
            }
        }
    }

    private fun observeRecoveryCheck() {
        // Each eligibility value that observeLiveData delivers is forwarded with !!, so a null
        // value would throw here.
        observeLiveData(viewModel.observePremiumEligibility(), viewLifecycleOwner) { enabled: Boolean? ->
            this.onRecoveryState(
                enabled!!
            )
        }
    }

    private fun showRecoveryPrompt() {
        SetupVaultRecoveryDialogFragment().show(childFragmentManager, null)
    }

    private fun onImportCountChecked(count: Int, uriItems: List<UriItem>) {
        // The count compared here is the private-cloud non-secured item count, not the number of
        // picked URIs. At 51 the monetization dialog is shown with the items in its arguments and
        // onMonetizationResult continues the import. At 50 or fewer the items are queued at once.
        if (count > 50) {
            val dialog = MonetizationDialog()
            val args = Bundle()
            val desc = resources.getString(R.string.watch_ad_import_items)
            args.putString("watchAdDesc", desc)
            args.putParcelableArrayList("uriItems", ArrayList(uriItems))
            dialog.arguments = args
            // The dialog cannot be dismissed by tapping outside, so the import only continues
            // through the dialog's own result.
            dialog.isCancelable = false
            dialog.show(childFragmentManager, null)
        } else {
            albumImportViewModel!!.enqueueImport(ArrayList(uriItems))
        }
    }

    private fun onBackKeyPressed(view: View, keyCode: Int, ev: KeyEvent): Boolean {
        // Only ACTION_UP is handled, so one press acts once. Returning false outside selection
        // mode lets normal back navigation proceed.
        if (ev.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (adapter!!.isSelectionMode()) {
                exitSelectionMode()
                return true
            }
        }
        return false
    }

    private fun onSelectionMenuItem(item: MenuItem): Boolean {
        if (item.itemId == R.id.export) {
            // Collects the distinct folders the selected items originally came from, for the
            // export dialog's option to restore them there.
            val originalPaths = HashSet<String?>()
            val selectedItems = adapter!!.selectedItems
            for (mediaItem in selectedItems) {
                // From Android Q on, the folder is rebuilt from the storage volume roots that
                // MediaStore reports; older versions take the file's parent directory as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val mediaPath = mediaItem.originalPath
                    if (mediaPath != null) {
                        var externalVolumeRoot: String? = null
                        var relativeMediaFilePath: String? = null
                        val storageVolumes: Set<String> =
                            MediaStore.getExternalVolumeNames(EvneMexApp.requireInstance())
                        // The primary volume maps to the external storage directory and every
                        // other volume maps to "/storage/<name>". The first root that
                        // case-insensitively occurs in the path wins.
                        for (volumeName in storageVolumes) {
                            externalVolumeRoot =
                                if (volumeName == "external_primary") Environment.getExternalStorageDirectory().absolutePath else "/storage/$volumeName"
                            if (mediaPath.lowercase().contains(externalVolumeRoot!!.lowercase())) {
                                // The root takes the casing found in the media path itself.
                                externalVolumeRoot = mediaPath.substring(0, externalVolumeRoot!!.length)
                                // For example, with a root of "/storage/emulated/0", the path
                                // "/storage/emulated/0/DCIM/Camera/a.jpg" becomes
                                // "DCIM/Camera/a.jpg", whose parent is "DCIM/Camera".
                                relativeMediaFilePath = File(
                                    mediaPath.substring(externalVolumeRoot!!.length + 1)
                                ).parent
                                break
                            }
                        }
                        // Only files that sit in the standard media folders keep their original directory
                        if (relativeMediaFilePath != null) {
                            // Videos are kept if their folder contains DCIM or Movies, and photos
                            // if it contains DCIM or Pictures. Continuing the example, a PhotoItem
                            // in "DCIM/Camera" adds "/storage/emulated/0/DCIM/Camera".
                            if ((mediaItem is VideoItem && relativeMediaFilePath.contains(
                                    Environment.DIRECTORY_DCIM
                                )) ||
                                (mediaItem is VideoItem && relativeMediaFilePath.contains(
                                    Environment.DIRECTORY_MOVIES
                                )) ||
                                (mediaItem is PhotoItem && relativeMediaFilePath.contains(
                                    Environment.DIRECTORY_DCIM
                                )) ||
                                (mediaItem is PhotoItem && relativeMediaFilePath.contains(
                                    Environment.DIRECTORY_PICTURES
                                ))
                            ) {
                                originalPaths.add(
                                    File(externalVolumeRoot, relativeMediaFilePath).absolutePath
                                )
                            }
                        }
                    }
                } else {
                    val mediaPath = mediaItem.originalPath
                    if (mediaPath != null) {
                        // Before Q, the parent directory is added unfiltered; the HashSet drops
                        // folders shared by several items.
                        originalPaths.add(File(mediaPath).parent)
                    }
                }
                // A single item with no original path empties the whole set and stops the loop, so
                // the dialog receives no folders at all.
                if (mediaItem.originalPath == null) {
                    originalPaths.clear()
                    break
                }
            }
            val dialog = ExportMediaDialogFragment()
            val args = Bundle()
            args.putSerializable("KEY_ORIGINAL_DIR_PATHS_NO_DUPLICATES", originalPaths)
            dialog.arguments = args
            dialog.show(childFragmentManager, null)
            // The interstitial is requested while the dialog opens and is shown later, from
            // onActivityResult2 or after the export finishes.
            showInterstitial(exportAdUnitId!!)
            return true
        } else if (item.itemId == R.id.delete) {
            showDeleteConfirm()
            return true
        } else if (item.itemId == R.id.share) {
            startShareTask()
            return true
        } else if (item.itemId == R.id.move) {
            showMoveDialog()
            return true
        }
        return false
    }

    private fun onMainMenuItem(item: MenuItem): Boolean {
        if (item.itemId == R.id.camera_menu_item) {
            // The camera receives the album id, so captured media goes into this album.
            val cameraIntent = Intent(activity, MyCameraActivity::class.java)
            cameraIntent.putExtra("albumId", albumId)
            startActivity(cameraIntent)
            return true
        } else if (item.itemId == R.id.gallery_menu_item) {
            // Opening the picker depends on eligibility: onGalleryMenuClicked either goes through
            // the count check or launches the picker directly.
            observeLiveData(
                viewModel.observePremiumEligibility(),
                viewLifecycleOwner
            ) { status: Boolean? ->
                this.onGalleryMenuClicked(
                    status!!
                )
            }
            return true
        } else if (item.itemId == R.id.private_cloud_item_off) {
            // The tap is logged as "cloud_off_click" before the private cloud screen opens.
            val params = Bundle()
            FirebaseAnalytics.getInstance(EvneMexApp.requireInstance())
                .logEvent("cloud_off_click", params)
            startActivity(Intent(activity, PrivateCloudActivity::class.java))
            return true
        } else if (item.itemId == R.id.sort_menu_item) {
            showSortDialog()
            return true
        }
        return false
    }

    private fun onGalleryMenuClicked(adRemoved: Boolean) {
        if (!adRemoved) {
            // When the value is false, the non-secured item count from PrivateCloudViewModel
            // decides which ad to prepare. When it is true, the picker opens right away.
            val model = ViewModelProvider(this)
                .get(PrivateCloudViewModel::class.java)
            model.load()
            observeLiveData(
                model.nonSecuredItemsCount,
                viewLifecycleOwner
            ) { count: Int? ->
                this.onPickCountChecked(
                    count!!
                )
            }
        } else {
            pickMultipleMedia!!.launch(
                PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                    .build()
            )
        }
    }

    private fun onPickCountChecked(count: Int) {
        // Above 50, a rewarded ad is preloaded for importUris to show later; otherwise an
        // interstitial is requested. In both cases the picker opens immediately, while the ad
        // loads in the background.
        if (count > 50) {
            loadRewardedAd()
        } else {
            showInterstitial(importAdUnitId!!)
        }
        pickMultipleMedia!!.launch(
            PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo).build()
        )
    }

    private fun onImportItemsChanged(items: List<WorkInfo>?) {
        // No work at all, such as after pruneWork removes finished entries, hides the progress
        // views and ends here.
        if (items == null || items.isEmpty()) {
            binding!!.progressLayout.visibility = View.GONE
            binding!!.currentProgressItemTxt.visibility = View.GONE
            binding!!.importingTxt.visibility = View.GONE
            return
        }
        binding!!.progressLayout.visibility = View.VISIBLE
        binding!!.currentProgressItemTxt.visibility = View.VISIBLE
        binding!!.importingTxt.visibility = View.VISIBLE
        var finishedCount = 0
        for (item in items) {
            // Failed work is checked for error flags in its output data. A no-space failure shows
            // a toast, cancels the rest of the import, prunes, and stops scanning.
            if (item.state == WorkInfo.State.FAILED) {
                val hasNoMemoryError = item.outputData.getBoolean("KEY_ERROR_NO_SPACE", false)
                if (hasNoMemoryError) {
                    Toast.makeText(
                        EvneMexApp.requireInstance(),
                        "No space in device! Import failed.",
                        Toast.LENGTH_LONG
                    ).show()
                    albumImportViewModel!!.cancelImport()
                    albumImportViewModel!!.pruneWork()
                    break
                }
                val isEncryptionKeyNull =
                    item.outputData.getBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", false)
                // A failure flagged for a missing encryption key cancels and prunes in the same
                // way, but shows no message.
                if (isEncryptionKeyNull) {
                    albumImportViewModel!!.cancelImport()
                    albumImportViewModel!!.pruneWork()
                    break
                }
                // Any other failure shows a toast naming the URI and the reason, prunes, and lets
                // the scan continue with the next item.
                val error = item.outputData.getString("KEY_ERROR_MSG")
                val uri = item.outputData.getString("KEY_IMAGE_URI")
                val errMsg = String.format(
                    "Importing %s failed because %s",
                    uri,
                    error
                )
                Toast.makeText(
                    EvneMexApp.requireInstance(),
                    errMsg,
                    Toast.LENGTH_LONG
                ).show()
                albumImportViewModel!!.pruneWork()
            }
            // isFinished covers SUCCEEDED, FAILED and CANCELLED, so failed items count toward
            // completion.
            if (item.state.isFinished) finishedCount++
        }
        // When every entry has finished, the import is treated as done. Otherwise the counter
        // shows progress: with 10 entries of which 3 have finished, it reads 3 of 10. An early
        // break leaves a partial count, which is shown the same way.
        when (finishedCount) {
            items.size -> {
                albumImportViewModel!!.pruneWork()
                // The remote-config flag chooses between the in-app review flow and showing a
                // loaded interstitial once an import completes.
                if (remoteConfig.getBoolean("should_show_rate_card")) {
                    val manager = ReviewManagerFactory.create(requireActivity())
                    val request = manager.requestReviewFlow()
                    request.addOnCompleteListener { task: Task<ReviewInfo> ->
                        this.onReviewFlowResult(manager, task)
                    }
                } else {
                    interstitialAd?.show(requireActivity())
                }
            }
            else -> {
                binding!!.currentProgressItemTxt.text = finishedCount.toString()
                binding!!.totalProgressItemTxt.text = items.size.toString()
            }
        }
    }

    private fun onReviewFlowResult(manager: ReviewManager, task: Task<ReviewInfo>) {
        // A successful review request launches the flow inside the view's lifecycle scope, and
        // that scope is only reachable while a view exists. Otherwise the interstitial is shown,
        // but only while the fragment is still added.
        if (task.isSuccessful) {
            val reviewInfo = task.result
            if (view != null) {
                viewLifecycleOwner.lifecycleScope.launch {
                    val flow = manager.launchReviewFlow(
                        requireActivity(),
                        reviewInfo
                    )
                    flow.addOnCompleteListener { task: Task<Void> ->
                        this@GalleryFragment.logRatingEvent(
                            task
                        )
                    }
                }
            } else if (isAdded) {
                interstitialAd?.show(requireActivity())
            }
        } else if (isAdded) {
            interstitialAd?.show(requireActivity())
        }
    }

    private fun logRatingEvent(task: Task<Void>) {
        // The rating event is logged whatever the outcome of the review flow task. After that, a
        // loaded interstitial is shown if the fragment is still attached.
        analytics.logEvent("user_rating", Bundle())
        if (isAdded) {
            interstitialAd?.show(requireActivity())
        }
    }

    private fun onAlbumChanged(album: Album?) {
        if (album == null) {
            return
        }
        // The main album gets the localized "photos" title and the "Photos" screen name; any other
        // album uses its own name and the "Album" screen name.
        if (album.isMainAlbum) {
            binding!!.normalToolbar.title = getString(R.string.photos)
            analytics.setCurrentScreen(requireActivity(), "Photos", "Photos")
        } else {
            binding!!.normalToolbar.title = album.name
            analytics.setCurrentScreen(requireActivity(), "Album", "Album")
        }
        (activity as MainNavActivity).configureToolbar(binding!!.normalToolbar)
        adapter!!.setAlbum(album)
        // ViewModelProvider returns the same AlbumMediaItemsViewModel for this fragment on every
        // call, so each album emission reloads the same model with the current album.
        albumMediaViewModel = ViewModelProvider(
            this,
            AlbumMediaItemsViewModelFactory(EvneMexApp.requireInstance())
        )
            .get(AlbumMediaItemsViewModel::class.java)
        albumMediaViewModel!!.loadAlbum(album)
        albumMediaViewModel!!.albumMediaItems
            .observe(viewLifecycleOwner) { items: List<MediaItem>? ->
                this.onAlbumMediaChanged(
                    items
                )
            }
    }

    private fun onAlbumMediaChanged(items: List<MediaItem?>?) {
        // Null and empty lists both show the empty-state layout and hide the grid.
        if (items == null || items.size == 0) {
            binding!!.noPicsVidsLayout.visibility = View.VISIBLE
            binding!!.recyclerView.visibility = View.GONE
        } else {
            binding!!.noPicsVidsLayout.visibility = View.GONE
            binding!!.recyclerView.visibility = View.VISIBLE
            // The list is cast to a mutable list for the adapter and fully rebound, because
            // notifyDataSetChanged has no per-item diff.
            adapter!!.setItems(items as MutableList<MediaItem>?)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun onPrivateCloudStateChanged(enabled: Boolean) {
        // While the app reports itself unlocked, the method returns before touching the menu,
        // leaving both cloud items as they were.
        val isAppUnlocked = EvneMexApp.requireInstance().isUnlocked
        if (isAppUnlocked) {
            return
        }
        // When enabled, the "on" item replaces the "off" item. Its action view opens the private
        // cloud screen, and its image is kept so onSyncWorkChanged can show the sync state.
        if (enabled) {
            binding!!.normalToolbar.menu.findItem(R.id.private_cloud_item_off).isVisible =
                false
            binding!!.normalToolbar.menu.findItem(R.id.private_cloud_item_on).isVisible = true
            val view = binding!!.normalToolbar.menu
                .findItem(R.id.private_cloud_item_on).actionView
            if (view != null) {
                view.setOnClickListener { v: View -> this.openPrivateCloud(v) }
                privateCloudActionImg = view.findViewById(R.id.mPrivateCloudActionImg)
            }
            val uploadAnimation = AnimationUtils.loadAnimation(
                activity,
                R.anim.upload_file_animation
            )
            val downloadAnimation = AnimationUtils.loadAnimation(
                activity,
                R.anim.download_file_animation
            )
            // The animations are loaded once per state change and reused for every emission of the
            // unique sync work.
            WorkManager.getInstance(requireContext())
                .getWorkInfosForUniqueWorkLiveData("KEY_MEDIA_SYNC_WORK")
                .observe(
                    viewLifecycleOwner
                ) { items: List<WorkInfo>? ->
                    this.onSyncWorkChanged(
                        uploadAnimation,
                        downloadAnimation,
                        items
                    )
                }
        } else {
            binding!!.normalToolbar.menu.findItem(R.id.private_cloud_item_off).isVisible = true
            binding!!.normalToolbar.menu.findItem(R.id.private_cloud_item_on).isVisible = false
        }
    }

    private fun openPrivateCloud(view: View) {
        startActivity(
            Intent(
                activity,
                PrivateCloudActivity::class.java
            )
        )
    }

    private fun onSyncWorkChanged(
        uploadAnimation: Animation,
        downloadAnimation: Animation,
        items: List<WorkInfo>?
    ) {
        // No sync work, or all work finished, shows the done icon with no animation.
        if (items == null || items.isEmpty()) {
            privateCloudActionImg!!.setImageResource(R.drawable.ic_round_done_custom_24px)
            privateCloudActionImg!!.animation = null
            return
        }
        var finished = 0
        var syncing = false
        var uploading = false
        for (item in items) {
            if (item.state.isFinished) {
                finished++
                continue
            }
            // Running or blocked work counts as syncing. A single such item tagged as an upload
            // makes the whole state "uploading".
            if (item.state == WorkInfo.State.RUNNING || item.state == WorkInfo.State.BLOCKED) {
                syncing = true
                if (item.tags.contains("KEY_UPLOAD_MEDIA_WORK")) uploading = true
            }
        }
        if (finished == items.size) {
            privateCloudActionImg!!.setImageResource(R.drawable.ic_round_done_custom_24px)
            privateCloudActionImg!!.animation = null
            return
        }
        if (syncing) {
            if (uploading) {
                privateCloudActionImg!!.setImageResource(R.drawable.ic_menu_upload_arrow)
                // The identity check keeps the animation from restarting on every emission while
                // the same direction is still active.
                if (privateCloudActionImg!!.animation !== uploadAnimation) {
                    privateCloudActionImg!!.startAnimation(uploadAnimation)
                }
                return
            }
            privateCloudActionImg!!.setImageResource(R.drawable.ic_menu_download_arrow)
            if (privateCloudActionImg!!.animation !== downloadAnimation) {
                privateCloudActionImg!!.startAnimation(downloadAnimation)
            }
            return
        }
        // Work that is pending but neither running nor blocked, such as enqueued work, shows the
        // static sync icon.
        privateCloudActionImg!!.setImageResource(R.drawable.ic_round_custom_sync_24px)
        privateCloudActionImg!!.animation = null
    }

    private fun onNavigationClick(v: View) {
        exitSelectionMode()
    }

    private fun showSelectionToolbar() {
        binding!!.normalToolbar.visibility = View.GONE
        binding!!.editToolbar.visibility = View.VISIBLE
    }

    private fun exitSelectionMode() {
        // The adapter is always cleared. The toolbars are only touched while a view exists,
        // because delete, export and result callbacks can arrive after it is gone.
        adapter!!.deselectAll()
        adapter!!.exitSelectionMode()
        if (view != null) {
            binding!!.editToolbar.visibility = View.GONE
            binding!!.editToolbar.menu.clear()
            binding!!.normalToolbar.visibility = View.VISIBLE
            binding!!.appBarLayout.requestLayout()
        }
    }

    private fun loadRewardedAd() {
        // The loaded ad is only stored here; importUris shows it and loads the next one after
        // dismissal.
        RewardedAd.load(
            requireActivity(), AppConstants.getRewardedAdId(),
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                }
            })
    }

    private fun startDeleteTask() {
        // The task is given the shared progress views to update and reports back through
        // onDeleteFinished.
        val items = adapter!!.selectedItems
        deleteTask = DeleteItemsTask(
            items, binding!!.progressLayout,
            binding!!.deletingTxt, binding!!.deleteFilesTxt,
            binding!!.currentProgressItemTxt, binding!!.totalProgressItemTxt
        ) { didDelete: Boolean -> this.onDeleteFinished(didDelete) }
        deleteTask!!.execute()
    }

    private fun onDeleteFinished(didDelete: Boolean) {
        // The isAdded check guards the selection reset and the ad, because the task can finish
        // after the fragment has left its activity.
        if (isAdded) {
            exitSelectionMode()
            interstitialAd?.show(requireActivity())
        }
    }

    private fun startExportTask(keepOriginalFolders: Boolean) {
        val items = adapter!!.selectedItems
        // keepOriginalFolders comes from the export dialog's choice, which reaches this method as
        // request code 1004 in onActivityResult2.
        exportTask = ExportTask(
            items, binding!!.progressLayout, binding!!.exportingTxt,
            binding!!.decryptFilesTxt, binding!!.currentProgressItemTxt, binding!!.totalProgressItemTxt,
            keepOriginalFolders
        ) { showCopyToSdCard: Boolean -> this.onExportFinished(showCopyToSdCard) }
        exportTask!!.execute()
    }

    private fun onExportFinished(showCopyToSdCard: Boolean) {
        if (isAdded) {
            // When the task asks for it, a dialog offers to pick an SD card. In every case
            // selection mode is then closed and any loaded interstitial is shown.
            if (showCopyToSdCard) {
                val dialog = AlertDialog.Builder(requireContext())
                dialog.setTitle(getString(R.string.select_your_sd))
                    .setMessage(getString(R.string.select_sd_card_description))
                    .setPositiveButton(
                        getString(R.string.select_sd)
                    ) { dialog1: DialogInterface, which: Int ->
                        this.onSdCardSelected(
                            dialog1,
                            which
                        )
                    }
                    .setNegativeButton(getString(android.R.string.cancel), null).show()
            }
            exitSelectionMode()
            interstitialAd?.show(requireActivity())
        }
    }

    private fun onSdCardSelected(dialog: DialogInterface, i: Int) {
        // setResumeOnForeground(false) is called before the system folder picker is opened.
        EvneMexApp.requireInstance()
            .setResumeOnForeground(false)
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        // The tree picker is limited to local storage and started from the activity, so its result
        // with code 1009 goes to the activity rather than to this fragment.
        activity?.startActivityForResult(intent, 1009)
    }

    private fun computeAdSize(): AdSize {
        // Works out the banner width in dp for an anchored adaptive size.
        val display = requireActivity().windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = binding!!.adViewContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // The container width, or the screen width when the container has not been laid out yet,
        // is divided by density: 1080px at density 2.625 gives 411dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            requireContext(),
            adWidth
        )
    }

    private fun showDeleteConfirm() {
        val alertDialog = AlertDialog.Builder(
            requireContext()
        )

        // The title combines the selected count with the matching plural form of "items";
        // confirming starts the delete task.
        alertDialog.setTitle(
            getString(
                R.string.delete_x,
                adapter!!.getSelectedCount(),
                resources.getQuantityString(R.plurals.items, adapter!!.getSelectedCount())
            )
        )
        alertDialog.setMessage(getString(R.string.cannot_be_undone))
        alertDialog.setPositiveButton(
            getString(R.string.delete)
        ) { dialog: DialogInterface?, which: Int ->
            this.onDeleteConfirmed(
                dialog!!, which
            )
        }
        alertDialog.setNegativeButton(getString(android.R.string.cancel), null)
        val dialog = alertDialog.create()
        dialog.show()
        // An interstitial is requested as soon as the dialog appears; onDeleteFinished shows it if
        // it has loaded.
        showInterstitial(deleteAdUnitId!!)
    }

    private fun onDeleteConfirmed(dialog: DialogInterface, i: Int) {
        startDeleteTask()
    }

    private fun showInterstitial(adUnitId: String) {
        // The actual load waits for the eligibility value, so the request is deferred until that
        // LiveData delivers.
        observeLiveData(
            viewModel.observePremiumEligibility(),
            viewLifecycleOwner
        ) { enabled: Boolean? ->
            this.loadInterstitial(
                adUnitId, enabled!!
            )
        }
    }

    private fun loadInterstitial(adUnitId: String, enabled: Boolean) {
        // Nothing loads when the value is true. A loaded ad replaces any previous one in the
        // field.
        if (!enabled) {
            InterstitialAd.load(
                requireContext(), adUnitId,
                AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        super.onAdLoaded(ad)
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdShowedFullScreenContent() {
                                interstitialAd = null
                            }
                        }
                        interstitialAd = ad
                    }
                })
        }
    }

    private fun showMoveDialog() {
        val fragment = MoveToAlbumSheet()
        val args = Bundle()
        args.putInt("albumId", albumId)
        // The selected items are passed as a parcelable array together with the source album id,
        // so the sheet can move them out of this album.
        args.putParcelableArray("selectedMedia", adapter!!.selectedItems)
        fragment.arguments = args
        fragment.show(childFragmentManager, null)
        showInterstitial(moveAdUnitId!!)
    }

    private fun maybeShowVaultRecoveryDialog() {
        val pref = EvneMexApp.requireInstance()
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Nothing is scheduled once vault recovery is enabled.
        val isEnabled = pref.getBoolean("enable_vault_recovery", false)
        if (isEnabled) {
            return
        }
        val dialogShownCounter = pref.getInt("vault_recovery_dialog_shown_counter", 0)
        val lastShownDate = pref.getLong("vault_recovery_dialog_last_shown_date", -1L)
        // The first visit only records the current date as a starting point, so the earliest
        // prompt comes on a later visit.
        if (lastShownDate == -1L) {
            val editor = EvneMexApp.requireInstance()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            editor.putLong("vault_recovery_dialog_last_shown_date", Date().time)
            editor.apply()
        } else {
            val timeInMillis = Date().time
            // The whole days elapsed are truncated by TimeUnit, so 47 hours count as 1 day.
            val timeDiffInDays =
                TimeUnit.DAYS.convert(timeInMillis - lastShownDate, TimeUnit.MILLISECONDS)
            // The wait doubles with each showing: the counter values 0, 1 and 2 need at least 1, 2
            // and 4 days. Once the counter passes 2, the prompt is never shown again.
            if (dialogShownCounter <= 2 && timeDiffInDays >= 2.0.pow(
                    dialogShownCounter.toDouble()
                )
            ) {
                showRecoveryDialog()
            }
        }
    }

    private fun startShareTask() {
        // The share task uses the same progress views and gets the activity to launch the share.
        val items = adapter!!.selectedItems
        shareTask = ShareItemsTask(
            items, binding!!.progressLayout,
            binding!!.shareFilesTxt, binding!!.sharingTxt, binding!!.currentProgressItemTxt,
            binding!!.totalProgressItemTxt, activity
        )
        shareTask!!.execute()
    }

    private fun showSortDialog() {
        val dialog = BottomSheetSortItemsDialogFragment()
        val args = Bundle()
        // The sort sheet receives the adapter's current album.
        args.putParcelable("album", adapter!!.getAlbum())
        dialog.arguments = args
        dialog.show(childFragmentManager, null)
    }

    private fun showRecoveryDialog() {
        val firebaseAuth = FirebaseAuth.getInstance()
        // Without a signed-in user, the setup prompt is shown; with one, a recovery key is created
        // and sent directly, and success is not reported.
        if (firebaseAuth.currentUser == null) {
            showRecoveryPrompt()
        } else {
            createVaultRecoveryKeyAndSend(requireContext(), object : RecoveryKeyCallback {
                override fun onSuccess() {
                }
            })
        }
        // Both branches count as a showing: the date is refreshed and the counter incremented,
        // which advances the back-off in maybeShowVaultRecoveryDialog.
        val pref = EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putLong("vault_recovery_dialog_last_shown_date", Date().time)
        val dialogShownCounter = pref.getInt("vault_recovery_dialog_shown_counter", 0)
        editor.putInt("vault_recovery_dialog_shown_counter", dialogShownCounter + 1)
        editor.apply()
    }

    private fun onUrisPicked(uris: List<Uri>?) {
        // A null or empty list, as when the user backs out of the picker, is only logged.
        if (uris.isNullOrEmpty()) {
            Log.d("PhotoPicker", "No media selected")
            return
        }
        val cr = requireActivity().contentResolver
        val projection = arrayOf(
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.MIME_TYPE
        )
        val uriItems = ArrayList<UriItem>(uris.size)
        for (uri in uris) {
            var cursor: Cursor? = null
            var uriItem: UriItem
            try {
                // Each URI is queried for its date taken and MIME type. A missing column yields
                // null for that value, and a null or empty cursor yields a UriItem with both
                // values null.
                cursor = cr.query(uri, projection, null, null, null)
                uriItem = if (cursor != null && cursor.moveToFirst()) {
                    val dateTakenIdx = cursor.getColumnIndex(projection[0])
                    val dateTaken = if (dateTakenIdx > -1) cursor.getLong(dateTakenIdx) else null
                    val mimeTypeIdx = cursor.getColumnIndex(projection[1])
                    val mimeType = if (mimeTypeIdx > -1) cursor.getString(mimeTypeIdx) else null
                    UriItem(uri, mimeType, dateTaken)
                } else {
                    UriItem(uri, null, null)
                }
            } finally {
                // The cursor is closed whether or not reading it throws.
                cursor?.close()
            }
            uriItems.add(uriItem)
        }
        // Once every URI is wrapped, eligibility decides how the import continues, in
        // checkUrisForImport.
        val checkAdFreeObservable = viewModel.observePremiumEligibility()
        observeLiveData(
            checkAdFreeObservable,
            viewLifecycleOwner
        ) { adRemoved: Boolean? ->
            this.checkUrisForImport(
                uriItems,
                adRemoved!!
            )
        }
    }

    private fun checkUrisForImport(uriItems: List<UriItem>, adRemoved: Boolean) {
        // When the value is false, the non-secured count decides between the monetization dialog
        // and an immediate import; when it is true, the items are queued directly.
        if (!adRemoved) {
            val model = ViewModelProvider(this)
                .get(PrivateCloudViewModel::class.java)
            model.load()
            observeLiveData(
                model.nonSecuredItemsCount,
                this
            ) { count: Int? ->
                this.onImportCountChecked(
                    count!!, uriItems
                )
            }
        } else {
            albumImportViewModel!!.enqueueImport(ArrayList(uriItems))
        }
    }

    override fun onMonetizationResult(args: Bundle) {
        // The dialog returns the bundle it was given, so the "uriItems" list stored by
        // onImportCountChecked comes back here.
        val uriItems = args.getParcelableArrayList<UriItem>("uriItems")
        importUris(uriItems!!)
    }

    private fun importUris(uriItems: ArrayList<UriItem>) {
        // If a rewarded ad is loaded, the import waits for it; without one, the items are imported
        // immediately.
        if (rewardedAd != null) {
            val callback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    rewardedAd = null
                    loadRewardedAd()
                    // Import only once the user has earned the reward
                    if (rewardEarned) {
                        albumImportViewModel!!.enqueueImport(uriItems)
                    }
                }

                override fun onAdShowedFullScreenContent() {
                    // The flag is cleared when the ad appears, so a reward from an earlier showing
                    // cannot unlock this import.
                    rewardEarned = false
                }
            }
            rewardedAd?.fullScreenContentCallback = callback
            // The reward listener marks the reward as earned; onAdDismissedFullScreenContent reads
            // the flag later.
            rewardedAd?.show(requireActivity()) { _: RewardItem ->
                rewardEarned = true
            }
        } else {
            albumImportViewModel!!.enqueueImport(uriItems)
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1004 carries the export folder choice, and 1006 with RESULT_OK closes
        // selection mode and shows a loaded interstitial.
        when (requestCode) {
            1004 -> when (resultCode) {
                // For request code 1004, result 0 exports into the original folders and result 1
                // into the app's public folder.
                0 -> startExportTask(true)
                1 -> startExportTask(false)
            }

            1006 -> if (resultCode == Activity.RESULT_OK) {
                exitSelectionMode()
                interstitialAd?.show(requireActivity())
            }
        }
        // A second lookup on the same request code handles the vault recovery flows. The codes
        // differ from those above, so at most one branch acts per result.
        when (requestCode) {
            1000 -> if (resultCode == Activity.RESULT_OK) {
                // A successful 1000 result must carry an email extra, which is then verified in a
                // dialog.
                val emailAddress = data!!.getStringExtra("KEY_EMAIL_ADDRESS")
                showRecoveryEmailDialog(emailAddress!!)
            }

            1001 -> if (resultCode == Activity.RESULT_OK) {
                // A successful 1001 result creates and sends the recovery key; on success a toast
                // confirms it and "vault_recovery" is logged with the content "by suggestion".
                createVaultRecoveryKeyAndSend(requireContext(), object : RecoveryKeyCallback {
                    override fun onSuccess() {
                        Toast.makeText(
                            context,
                            getString(R.string.account_recovery_set),
                            Toast.LENGTH_LONG
                        ).show()
                        val params = Bundle()
                        params.putString("content", "by suggestion")
                        analytics.logEvent("vault_recovery", params)
                    }
                })
            } else if (resultCode == 10) {
                // A 1001 result with code 10 reopens the recovery setup prompt.
                showRecoveryPrompt()
            }
        }
    }

    private fun showRecoveryEmailDialog(emailAddress: String) {
        // The email address goes into the verification dialog's arguments under the same key the
        // result used.
        val fragment = VerifyEmailDialog()
        val args = Bundle()
        args.putString("KEY_EMAIL_ADDRESS", emailAddress)
        fragment.arguments = args
        fragment.show(childFragmentManager, null)
    }

    companion object {
        /**
         * Returns a fragment with no arguments set; onCreateView reads "albumId" through
         * requireArguments.
         */
        fun newInstance(): GalleryFragment {
            return GalleryFragment()
        }
    }
}
