/*
 * Shows the user's albums in a grid and lets them create, rename, lock, unlock and delete albums,
 * taking the results of its child dialogs back through onActivityResult2. The view model's album
 * list feeds the adapter and switches between the grid and an empty-state layout, and context-menu
 * actions find their album through the adapter's selected position. Album creation and deletion
 * run on AsyncTasks against AppDatabase, and when the private-cloud preference is on they may
 * queue WorkManager jobs for album metadata. Users who are not premium create albums through a
 * monetization dialog and an optional rewarded ad, tracked in rewardedAd and rewardEarned.
 * masterJob is created in onCreate and cancelled in onDestroy.
 */
package albums

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.gallery.imports.AlbumsViewModel
import app.library.PhotoMediaRepository
import app.library.VideoMediaRepository
import app.ui.adapters.AlbumsAdapter
import app.vault.ActivityResultCallback
import app.vault.AppConstants
import app.vault.CloudUploadCleaner
import app.viewbinding.AlbumsFragmentBinding
import app.ui.decorations.GridSpacingDecoration
import billing.BillingViewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.activities.MainNavActivity
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R
import com.evnemex.workers.private_cloud.upload.CloudDeleteAlbumMetadataWorker
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker
import app.livedata.observeValue
import dialogs.AlbumLockDialog
import dialogs.AlbumsSortSheet
import dialogs.CreateAlbumDialog
import dialogs.MonetizationDialog
import dialogs.PremiumFeatureDialog
import dialogs.RecoveryKeyDialog
import dialogs.RecoveryVaultDialogFragment
import dialogs.RemoveAlbumLockDialog
import dialogs.RenameAlbumDialog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.Album
import model.CloudStatus
import model.PhotoItem
import model.VideoItem
import java.util.UUID

/**
 * Acts as a main-thread coroutine scope tied to masterJob, as the receiver of results from its
 * child dialogs, and as the listener for the monetization dialog's outcome.
 */
class AlbumsFragment : Fragment(), ActivityResultCallback, MonetizationDialog.MonetizationListener, CoroutineScope {

    /**
     * Premium eligibility is observed again each time a premium-gated action runs; it is not
     * cached in a field.
     */
    private val premiumViewModel: BillingViewModel by viewModels { BillingViewModel.BillingViewModelFactory() }

    /**
     * Coroutines started with this fragment's launch run on the main dispatcher as children of
     * masterJob, so cancelling masterJob in onDestroy cancels them. Reading this before onCreate
     * throws, because masterJob is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob
    /**
     * Set to true by the reward listener, cleared when an ad starts showing and read when the ad
     * is dismissed, so only a reward earned during the current showing counts.
     */
    private var rewardEarned: Boolean = false
    /**
     * Null when no ad has loaded, when loading failed or once a shown ad has been dismissed;
     * createAlbumWithAd creates the album straight away in that case.
     */
    private var rewardedAd: RewardedAd? = null
    private lateinit var masterJob: Job
    private var _binding: AlbumsFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException because _binding is null there.
     */
    private val binding get() = _binding!!
    private lateinit var albumsViewModel: AlbumsViewModel
    private lateinit var adapter: AlbumsAdapter
    private lateinit var showAnimation: Animation
    private lateinit var hideAnimation: Animation
    private lateinit var addAlbumFab: View

    companion object {
        fun newInstance() = AlbumsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than at declaration, and cancelled in onDestroy, so the coroutine
        // scope lasts as long as the fragment instance and not just its view.
        masterJob = Job()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AlbumsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onContextItemSelected relies on this registration and on the adapter having recorded
        // which item was long-pressed.
        registerForContextMenu(binding.contentAlbums.recyclerView)
        binding.toolbar.inflateMenu(R.menu.albums_menu)
        // Only the sort item is consumed here; returning false for any other id lets other menu
        // handlers see the click.
        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.sort_menu_item -> {
                    val sheet = AlbumsSortSheet()
                    sheet.show(childFragmentManager, null)
                    return@setOnMenuItemClickListener true
                }
            }
            return@setOnMenuItemClickListener false
        }
        loadFabAnimations()
        addAlbumFab = view.findViewById(R.id.add_album_fab)
        addAlbumFab.setOnClickListener {
            // On each tap, users who are not premium start loading a rewarded ad so that one may
            // be ready when album creation later asks for it. The create dialog opens whether or
            // not the user is premium.
            premiumViewModel.observePremiumEligibility().observeValue(
                viewLifecycleOwner
            ) { premium ->
                if (!premium!!) {
                    loadRewardedAd()
                }
                val createAlbumDialog = CreateAlbumDialog.newInstance()
                createAlbumDialog.show(childFragmentManager, "Create Album")
            }
        }

        binding.contentAlbums.recyclerView.addItemDecoration(
            GridSpacingDecoration(
                requireContext(),
                R.dimen.albums_spacing
            )
        )
        binding.contentAlbums.recyclerView.setHasFixedSize(true)
        // A positive dy (content scrolling up) hides the add button and a negative dy shows it; a
        // zero dy leaves it unchanged.
        binding.contentAlbums.recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    hideAddAlbumFab()
                } else if (dy < 0) {
                    showAddAlbumFab()
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // The span count depends on device type and orientation: phone portrait gives 2, phone
        // landscape 3, tablet portrait 3 and tablet landscape 4.
        val isTablet = resources.getBoolean(R.bool.isTablet)
        val orientation = requireContext().resources.configuration.orientation
        var spanCount = 3

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isTablet) {
                spanCount = 2
            }
        } else {
            if (isTablet){
                spanCount = 4
            }
        }

        binding.contentAlbums.recyclerView.layoutManager = GridLayoutManager(
            requireContext(),
            spanCount
        )

        // The button starts invisible so that showAddAlbumFab's visibility check passes and the
        // entrance animation plays after 500 ms. The delay runs in the view lifecycle scope, so it
        // is dropped if the view is destroyed first.
        addAlbumFab.visibility = View.INVISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            delay(500)
            showAddAlbumFab()
        }
        // The adapter gets this fragment; the same adapter instance is later filled by the album
        // observer and read by the context menu.
        adapter = AlbumsAdapter(this)
        binding.contentAlbums.recyclerView.adapter = adapter
    }

    /**
     * The visibility check keeps repeated scroll events from restarting the animation; it plays
     * only when the button actually changes state.
     */
    private fun hideAddAlbumFab() {
        if (addAlbumFab.visibility == View.VISIBLE) {
            hideAddAlbumFabAnimated()
            addAlbumFab.visibility = View.INVISIBLE
        }
    }
    /**
     * Both animations must be loaded before any show or hide call, since the fields are lateinit
     * and the scroll listener and delayed show use them.
     */
    private fun loadFabAnimations() {
        showAnimation = AnimationUtils.loadAnimation(
            activity,
            R.anim.jump_from_down
        )
        hideAnimation = AnimationUtils.loadAnimation(
            activity,
            R.anim.jump_to_down
        )
    }
    private fun hideAddAlbumFabAnimated() {
        // Cancelling the opposite animation first means that a quick change of scroll direction
        // does not leave a show and a hide animation fighting each other.
        showAnimation.cancel()
        addAlbumFab.startAnimation(hideAnimation)
    }
    private fun showAddAlbumFab() {
        if (addAlbumFab.visibility != View.VISIBLE) {
            showAddAlbumFabAnimated()
            addAlbumFab.visibility = View.VISIBLE
        }
    }
    private fun showAddAlbumFabAnimated() {
        hideAnimation.cancel()
        addAlbumFab.startAnimation(showAnimation)
    }
    /**
     * The target album comes from the position the adapter recorded when the menu opened. The
     * method returns the superclass result whichever item matched.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val position = adapter.selectedPosition
        val album = adapter.getAlbum(position).album
        when (item.itemId) {
            R.id.ctx_delete_album -> {
                showDeleteAlbumDialog(album.id)
            }
            R.id.ctx_remove_album_lock -> {
                showRemoveAlbumLockDialog(album.id, album.hashedPassword)
            }
            R.id.ctx_rename_album -> {
                showRenameAlbumDialog(album.id, album.name)
            }
            R.id.ctx_reset_album_lock -> {
                showResetAlbumLockDialog(album.id)
            }
            R.id.ctx_set_album_lock -> {
                showSetAlbumLockDialog(album.id)
            }
        }
        return super.onContextItemSelected(item)
    }
    private fun showSetAlbumLockDialog(albumId: Int) {
        // Premium users log a "turn_album_lock" analytics event with content "turn_on_premium" and
        // get AlbumLockDialog in set mode. Other users log the same event with
        // "turn_on_not_premium" and see PremiumFeatureDialog instead.
        premiumViewModel.observePremiumEligibility().observeValue(
            viewLifecycleOwner
        ) { premium ->
            if (premium!!) {
                val bundle = Bundle()
                bundle.putString("content", "turn_on_premium")
                FirebaseAnalytics.getInstance(requireContext()).logEvent("turn_album_lock", bundle)
                val transaction = childFragmentManager.beginTransaction()
                val dialog: DialogFragment = AlbumLockDialog.newInstance()
                val args = Bundle()
                args.putInt("albumId", albumId)
                args.putBoolean("isSetAlbumLock", true)
                dialog.arguments = args
                dialog.show(transaction, "Set Album Lock")
            } else {
                val bundle = Bundle()
                bundle.putString("content", "turn_on_not_premium")
                FirebaseAnalytics.getInstance(requireContext()).logEvent("turn_album_lock", bundle)
                val premiumFeatureDialog = PremiumFeatureDialog()
                premiumFeatureDialog.show(childFragmentManager, null)
            }
        }
    }
    /**
     * Uses the same dialog as setting a lock; the isSetAlbumLock flag set to false is what tells
     * the dialog to reset instead.
     */
    private fun showResetAlbumLockDialog(albumId: Int) {
        val transaction = childFragmentManager.beginTransaction()
        val dialog: DialogFragment = AlbumLockDialog.newInstance()
        val args = Bundle()
        args.putInt("albumId", albumId)
        args.putBoolean("isSetAlbumLock", false)
        dialog.arguments = args
        dialog.show(transaction, "Reset Album Lock")
    }
    private fun showRenameAlbumDialog(album_id: Int, album_name: String?) {
        val transaction = childFragmentManager.beginTransaction()
        val dialog: DialogFragment = RenameAlbumDialog.newInstance()
        val args = Bundle()
        args.putInt("albumId", album_id)
        args.putString("albumName", album_name)
        dialog.arguments = args
        dialog.show(transaction, "Rename Album")
    }
    /**
     * The stored hashed password is passed as raw bytes and may be null.
     */
    private fun showRemoveAlbumLockDialog(albumId: Int, password: ByteArray?) {
        val transaction = childFragmentManager.beginTransaction()
        val dialog: DialogFragment = RemoveAlbumLockDialog.newInstance()
        val args = Bundle()
        args.putInt("albumId", albumId)
        args.putByteArray("albumHashedPassword", password)
        dialog.arguments = args
        dialog.show(transaction, "Remove Album Lock")
    }
    /**
     * The album is deleted only from the positive button; cancelling just closes the dialog.
     */
    private fun showDeleteAlbumDialog(album_id: Int) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.delete_album_and_items_ask))
        builder.setMessage(R.string.cannot_be_undone)
        builder.setPositiveButton(R.string.delete
        ) { _, _ ->
            deleteAlbum(
                album_id
            )
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }
    private fun deleteAlbum(album_id: Int) {
        DeleteAlbumTask(album_id).execute()
    }
    /**
     * Inner class, so the task holds a reference to this fragment while it runs; it defines no
     * onPostExecute, so it reports nothing back to the UI itself.
     */
    inner class DeleteAlbumTask(private val album_id: Int) :
        AsyncTask<Void?, Void?, Void?>() {
        /**
         * Runs off the main thread. The photos and videos are loaded by album id and deleted from
         * the vault before the album is deleted or marked.
         */
        override fun doInBackground(vararg p0: Void?): Void? {
            //  Delete the album's photos and videos from the vault
            val db: AppDatabase = AppDatabase.getDatabase(EvneMexApp.requireInstance())
            val imageMediaRepo =
                PhotoMediaRepository(db.photoDao)
            val videoMediaRepo =
                VideoMediaRepository(
                    db.videoDao
                )
            val images: List<PhotoItem> = imageMediaRepo.loadPhotos(
                album_id
            )
            val videos: List<VideoItem> =
                videoMediaRepo.loadVideos(album_id)
            for (image in images) {
                CloudUploadCleaner.deleteFromVault(EvneMexApp.requireInstance(), image)
            }
            for (video in videos) {
                CloudUploadCleaner.deleteFromVault(EvneMexApp.requireInstance(), video)
            }

            //  Delete the album right away unless it has to be removed from the private cloud first
            val sharedPref = EvneMexApp.requireInstance().getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE
            )
            // A missing preference reads as false, so a fresh install deletes albums directly.
            val privateCloudEnabled: Boolean = sharedPref.getBoolean(
                "KEY_PRIVATE_CLOUD_ENABLED",
                false
            )
            // The album row is deleted at once when the private cloud is off or the app instance
            // reports isUnlocked. Otherwise, for example with the cloud on and isUnlocked false,
            // the album is marked WAITING_FOR_DELETE and a metadata-delete worker receives its id
            // as a Long. Unlike the upload worker in CreateAlbumTask, this request sets no network
            // constraint.
            if (!privateCloudEnabled || EvneMexApp.requireInstance().isUnlocked) {
                db.albumDao.deleteAlbum(album_id.toLong())
            } else {
                db.albumDao.setAlbumCloudStatus(
                    album_id.toLong(),
                    CloudStatus.WAITING_FOR_DELETE
                )
                val deleteMetadataWorkRequest = OneTimeWorkRequest.Builder(
                    CloudDeleteAlbumMetadataWorker::class.java
                )
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_DELETE_ALBUM_WORKER_TAG")
                    .setInputData(
                        Data.Builder().putLong("KEY_ALBUM_ID", album_id.toLong())
                            .build()
                    )
                    .build()
                // The application context is used so the enqueue does not depend on the fragment
                // still being attached.
                WorkManager.getInstance(EvneMexApp.requireInstance()).beginWith(deleteMetadataWorkRequest).enqueue()
            }
            return null
        }
    }
    /**
     * The host is cast to MainNavActivity, so hosting this fragment in any other activity throws
     * here. Albums are requested before the observer is attached; the LiveData then delivers its
     * current value to that observer.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainNavActivity?)!!.configureToolbar(binding.toolbar)
        albumsViewModel =
            ViewModelProvider(this).get(AlbumsViewModel::class.java)
        albumsViewModel.loadAlbums()
        albumsViewModel.albums.observe(
            viewLifecycleOwner,
            Observer { albums ->
                if (albums != null && !albums.isEmpty()) {
                    binding.contentAlbums.noAlbumsLayout.visibility = View.GONE
                    binding.contentAlbums.recyclerView.visibility = View.VISIBLE
                    adapter.setAlbums(albums)
                    // Redraws every item, because setAlbums replaces the whole list.
                    adapter.notifyDataSetChanged()
                } else {
                    binding.contentAlbums.noAlbumsLayout.visibility = View.VISIBLE
                    binding.contentAlbums.recyclerView.visibility = View.GONE
                }
            })
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cancels any coroutine still running in the fragment scope, such as the password clear
        // started for request 1013.
        masterJob.cancel()
    }
    override fun onDestroyView() {
        // The binding is released before the view goes away, and the activity's toolbar is unset
        // so it does not keep this view's toolbar.
        _binding = null
        (activity as MainNavActivity?)!!.configureToolbar(null)
        super.onDestroyView()
    }
    private fun insertAlbum(albumName: String) {
        CreateAlbumTask(albumName).execute()
    }
    /**
     * Inserts a new Album with a random UUID string, passing 0 for the first argument, false, 0
     * and the chosen name, and returns the id that insertAlbum gives back.
     */
    inner class CreateAlbumTask(private val albumName: String) :
        AsyncTask<Void?, Void?, Long?>() {
        override fun doInBackground(vararg params: Void?): Long {
            val albumDao = AppDatabase.getDatabase(
                EvneMexApp.requireInstance()
            ).albumDao
            val albumId: Long  = albumDao.insertAlbum(
                Album(0, UUID.randomUUID().toString(), false, 0,
                    albumName)
            )
            val sharedPref = EvneMexApp.requireInstance().getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE
            )
            val privateCloudEnabled: Boolean = sharedPref.getBoolean(
                "KEY_PRIVATE_CLOUD_ENABLED",
                false
            )
            // Metadata upload is queued only when the private cloud is on and isUnlocked is false;
            // it waits for a connected network and receives the new album id.
            if (privateCloudEnabled) {
                if (!EvneMexApp.requireInstance().isUnlocked) {
                    val saveAlbumMetadataRequest = OneTimeWorkRequest.Builder(
                        UploadAlbumDataWorker::class.java
                    )
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_UPLOAD_ALBUM_WORKER_TAG")
                        .setConstraints(
                            Constraints.Builder().setRequiredNetworkType(
                                NetworkType.CONNECTED).build()
                        )
                        .setInputData(
                            Data.Builder().putLong("KEY_ALBUM_ID", albumId)
                                .build()
                        )
                        .build()
                    WorkManager.getInstance(EvneMexApp.requireInstance())
                        .beginWith(saveAlbumMetadataRequest).enqueue()
                }
            }
            return albumId
        }
        /**
         * Reports the new album to the parent fragment as request 1005 with RESULT_OK, carrying
         * albumId as a Long extra and the name. If there is no parent fragment nothing is
         * reported, and a parent that does not implement ActivityResultCallback makes the cast
         * throw.
         */
        override fun onPostExecute(albumId: Long?) {
            val fragment: Fragment? = parentFragment
            if (fragment != null) {
                val intent = Intent()
                intent.putExtra("albumId", albumId)
                intent.putExtra("albumName", albumName)
                (fragment as ActivityResultCallback?)!!.onActivityResult2(
                    1005,
                    Activity.RESULT_OK,
                    intent
                )
            }
        }

    }
    /**
     * Dispatches results from child dialogs by request code. Each branch acts only on RESULT_OK,
     * and unknown codes are ignored.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1012 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing albumId extra becomes -1, and that value is passed on unchanged.
                    val albumId = data!!.getIntExtra("albumId", -1)
                    showRecoveryKeyDialog(albumId)
                }
            }
            1008 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Opens the album's gallery in place of this fragment inside frame_layout;
                    // adding the transaction to the back stack lets Back return here.
                    val fragment: Fragment = GalleryFragment.newInstance()
                    val args = Bundle()
                    args.putInt("albumId", data!!.getIntExtra("albumId", -1))
                    fragment.arguments = args
                    val transaction = parentFragmentManager.beginTransaction()
                    transaction.replace(R.id.frame_layout, fragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }
            1017 -> {
                if (resultCode == Activity.RESULT_OK) {
                    var albumName = data!!.getStringExtra("albumName")!!
                    // An empty name is replaced with the localized untitled-album string; for
                    // example, "" becomes that resource's text before any further step.
                    if (albumName == "") {
                        albumName = getString(R.string.untitled_album)
                    }
                    // Users who are not premium go through MonetizationDialog, which carries the
                    // album name and an ad description; the name comes back through
                    // onMonetizationResult. Premium users get the album inserted directly.
                    premiumViewModel.observePremiumEligibility().observeValue(
                        viewLifecycleOwner
                    ) { premium ->
                        if (!premium!!) {
                            val monetizationDialog =
                                MonetizationDialog()
                            val args = Bundle()
                            args.putString("albumName", albumName)
                            args.putString(
                                "watchAdDesc",
                                resources.getString(R.string.watch_ad_create_album)
                            )
                            monetizationDialog.arguments = args
                            monetizationDialog.show(
                                childFragmentManager,
                                null
                            )
                        } else {
                            this@AlbumsFragment.insertAlbum(albumName)
                        }
                    }
                }
            }
            1011 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The album id is forwarded to the recovery vault dialog through its
                    // arguments.
                    val albumId = data!!.getIntExtra("albumId", -1)
                    val args = Bundle()
                    args.putInt("albumId", albumId)
                    val recoveryVaultDialogFragment =
                        RecoveryVaultDialogFragment()
                    recoveryVaultDialogFragment.arguments = args
                    recoveryVaultDialogFragment.show(childFragmentManager, null)
                }
            }
            1013 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The coroutine runs in the fragment's scope, and clearAlbumPassword runs on the
                    // IO dispatcher so the UI is not blocked. The toast is shown only after
                    // join(), once the call has finished.
                    launch {
                        // The password clear runs on the IO dispatcher, and join() holds the toast
                        // back until the clear has finished.
                        val job = launch(Dispatchers.IO) {
                            val db: AppDatabase = AppDatabase.getDatabase(EvneMexApp.requireInstance())
                            db.albumDao.clearAlbumPassword(
                                data!!.getIntExtra("albumId", -1)                            )
                        }
                        job.join()
                        Toast.makeText(requireContext(), R.string.album_lock_was_reset, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
    /**
     * Passes the album id to the recovery key dialog through its arguments.
     */
    private fun showRecoveryKeyDialog(albumId: Int) {
        val bundle = Bundle()
        bundle.putInt("albumId", albumId)
        val dialog = RecoveryKeyDialog()
        dialog.arguments = bundle
        dialog.show(childFragmentManager, null)
    }
    /**
     * The album name is read back from the bundle the monetization dialog returns; a missing name
     * throws because of the non-null assertion.
     */
    override fun onMonetizationResult(bundle: Bundle) {
        val albumName = bundle.getString("albumName")!!
        createAlbumWithAd(albumName)
    }
    // Shows the rewarded ad if one is loaded; the album is created once the ad closes after a reward was earned.
    private fun createAlbumWithAd(albumName: String) {
        if (rewardedAd != null) {
            // The callback is set before show() so the close event is caught. The dismiss callback
            // drops the shown ad, starts loading the next one and creates the album only if
            // rewardEarned was set during the showing. The show callback clears rewardEarned.
            rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    rewardedAd = null
                    loadRewardedAd()
                    if (rewardEarned)
                        insertAlbum(albumName)
                }
                override fun onAdShowedFullScreenContent() {
                    rewardEarned = false
                }
            }
            rewardedAd?.show(requireActivity(), OnUserEarnedRewardListener {
                rewardEarned = true
            })
        } else {
            insertAlbum(albumName)
        }
    }
    /**
     * Loads asynchronously and stores the result in rewardedAd. A failed load sets it to null, so
     * a later album creation proceeds without an ad. It is called on add-button taps by users who
     * are not premium and again after each dismissed ad.
     */
    private fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            requireActivity(), AppConstants.getRewardedAdId(), adRequest,
            object: RewardedAdLoadCallback() {
                override fun onAdLoaded(adAd: RewardedAd) {
                    rewardedAd = adAd
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                }
            })
    }
}
