/*
 * Shows the state of the private cloud. It shows backed-up and not-backed-up counts from a view
 * model, a progress card built from WorkManager works tagged KEY_MEDIA_SYNC_WORK, a Wi-Fi-only
 * switch, the signed-in email and a turn-off button. onCreateView attaches every observer to the
 * view lifecycle, and each update method renders one of those streams. When the switch changes,
 * the new value is stored and the four upload/download tags are queried. Every ENQUEUED work found
 * is re-enqueued under a unique name with REPLACE and the new network constraint, rebuilt from the
 * values kept in its tags. The "AppPreferences" key KEY_SYNC_OVER_WIFI_ONLY, read with a default
 * of true, is the shared state that the switch, the card and the re-enqueue all read.
 */
package com.evnemex.cloud

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import com.evnemex.workers.private_cloud.download.DownloadPhotoFileWorker
import com.evnemex.workers.private_cloud.download.DownloadVideoFileWorker
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker
import app.gallery.imports.PrivateCloudViewModel
import app.livedata.PrivateCloudPref
import java.util.concurrent.ExecutionException

/**
 * Every helper takes the fragment as an explicit parameter, and that fragment is always `this`
 * from onCreateView. Strings, the activity and the WorkManager context are all resolved through
 * it.
 */
class ManageCloudFragment : Fragment() {
    /**
     * Assigned in onCreateView; because it is lateinit, reading it before the view is created
     * throws.
     */
    private lateinit var mPrivateCloudViewModel: PrivateCloudViewModel
    /**
     * Built in onCreateView over the same preferences file and key that onWifiOnlyChanged writes,
     * so a stored change flows back to the switch through its observer.
     */
    private lateinit var wifiSyncPreference: PrivateCloudPref

    /**
     * Builds a confirmation dialog whose title joins two strings as "<turn_off> <private_cloud>?".
     * Only the positive button does any work; it hands off to onTurnOffClicked.
     */
    private fun showTurnOffDialog(mManageCloudFragment: ManageCloudFragment, view: View) {
        val builder = AlertDialog.Builder(mManageCloudFragment.requireActivity())
            .setTitle(
                String.format(
                    "%s %s?",
                    mManageCloudFragment.getString(R.string.turn_off),
                    mManageCloudFragment.getString(R.string.private_cloud)
                )
            )
            .setMessage((mManageCloudFragment.getString(R.string.turn_off_private_cloud_description)))
            .setPositiveButton(
                R.string.turn_off
            ) { dialog, _ ->
                onTurnOffClicked(mManageCloudFragment, dialog!!)
            }
            .setNegativeButton(
                android.R.string.cancel,
                { dialog, which -> onCancelClicked(dialog!!) })
        builder.show()
    }

    /**
     * Cancel needs no action beyond the dismissal that AlertDialog performs after any of its
     * buttons is clicked.
     */
    private fun onCancelClicked(dialog: DialogInterface) {
    }

    /**
     * Disables the cloud through the application singleton and then restarts the activity so that
     * every screen reads the new state.
     */
    private fun onTurnOffClicked(mManageCloudFragment: ManageCloudFragment, dialog: DialogInterface) {
        EvneMexApp.requireInstance().disablePrivateCloud()
        // The application context is used for the toast so that it is not tied to the activity
        // that is finished just below.
        Toast.makeText(
            EvneMexApp.requireInstance(),
            R.string.private_cloud_is_off,
            Toast.LENGTH_LONG
        ).show()
        // Restart the hosting activity without a transition so it reflects the disabled cloud
        mManageCloudFragment.requireActivity().startActivity(mManageCloudFragment.requireActivity().intent)
        // The restart order matters: the same intent is started first, and then the current
        // instance is finished.
        mManageCloudFragment.requireActivity().finish()
        // Android applies this override only right after startActivity or finish, so it must
        // follow them; (0, 0) suppresses both enter and exit animations.
        mManageCloudFragment.requireActivity().overridePendingTransition(0, 0)
    }

    /**
     * Null and zero both hide the row, so an empty or not-yet-loaded count never shows. For
     * example, a count of 3 fills backed_up with 3 and with the plural form of items chosen for a
     * quantity of 3.
     */
    private fun updateBackedUpCount(
        backedUpLayout: View,
        backedUpTxt: TextView,
        mManageCloudFragment: ManageCloudFragment,
        backedUpCount: Int?
    ) {
        backedUpCount?.let { count ->
            if (count != 0) {
                backedUpLayout.visibility = View.VISIBLE
                backedUpTxt.setText(
                    mManageCloudFragment.getString(
                        R.string.backed_up,
                        count,
                        mManageCloudFragment.resources.getQuantityString(R.plurals.items, count)
                    )
                )
            } else {
                backedUpLayout.visibility = View.GONE
            }
        } ?: run {
            backedUpLayout.visibility = View.GONE
        }
    }

    /**
     * Same rules as updateBackedUpCount, applied to the not-backed-up row: null or 0 hides it, and
     * any other count is shown with its plural form.
     */
    private fun updateNotBackedUpCount(
        notBackedUpLayout: View,
        notBackedUpTxt: TextView,
        mManageCloudFragment: ManageCloudFragment,
        notBackedUpCount: Int?
    ) {
        notBackedUpCount?.let { count ->
            if (count != 0) {
                notBackedUpLayout.visibility = View.VISIBLE
                notBackedUpTxt.setText(
                    mManageCloudFragment.getString(
                        R.string.not_backed_up,
                        count,
                        mManageCloudFragment.resources.getQuantityString(R.plurals.items, count)
                    )
                )
            } else {
                notBackedUpLayout.visibility = View.GONE
            }
        } ?: run {
            notBackedUpLayout.visibility = View.GONE
        }
    }

    /**
     * Turns the list of sync works into the card state. The card is hidden when the list is null,
     * empty or all finished. It shows progress when any work is RUNNING or BLOCKED, and a waiting
     * message otherwise. Only ENQUEUED works remaining means they are waiting to start, for
     * example on their network constraint.
     */
    private fun updateSyncStatus(
        syncLayout: View,
        syncRotate: ImageView,
        uploadRotation: Animation,
        syncStatus: TextView,
        downloadRotation: Animation,
        syncCount: TextView,
        mManageCloudFragment: ManageCloudFragment,
        syncWorkInfos: List<WorkInfo>?
    ) {
        syncWorkInfos?.let { syncWorkInfoList ->
            if (syncWorkInfoList.isNotEmpty()) {
                // Finished covers SUCCEEDED, FAILED and CANCELLED, so failed works count as done
                // in the items-left total.
                var countWorkFinished = 0
                var thereAreRunningWorks = false
                var thereAreUploadWorks = false
                for (importWorkItem in syncWorkInfoList) {
                    if (importWorkItem.state.isFinished) {
                        countWorkFinished += 1
                    } else {
                        if (importWorkItem.state == WorkInfo.State.RUNNING ||
                            importWorkItem.state == WorkInfo.State.BLOCKED
                        ) {
                            thereAreRunningWorks = true
                        }
                    }
                    // A single unfinished upload work in the set is enough for the card to show
                    // the backing-up state, even when downloads are also pending.
                    if (!importWorkItem.state.isFinished && importWorkItem.tags.contains("KEY_UPLOAD_MEDIA_WORK")) {
                        thereAreUploadWorks = true
                    }
                }
                // An all-finished list hides the card even though it is not empty.
                if (countWorkFinished == syncWorkInfoList.size) {
                    syncLayout.visibility = View.GONE
                } else {
                    syncLayout.visibility = View.VISIBLE
                    // Example: 5 works, of which 2 are finished, 1 is a RUNNING upload and 2 are
                    // ENQUEUED. The card shows the upload arrow, backing_up and 3 items left. With
                    // no RUNNING or BLOCKED work, the same 5 would take the waiting branch
                    // instead.
                    if (thereAreRunningWorks) {
                        if (thereAreUploadWorks) {
                            syncRotate.setImageResource(R.drawable.ic_menu_upload_arrow)
                            // This emission can arrive many times while the work runs, so the
                            // animation is started only when it is not already attached.
                            // Restarting it on every update would reset the rotation.
                            if (syncRotate.animation != uploadRotation) {
                                syncRotate.startAnimation(uploadRotation)
                            }
                            syncStatus.setText(R.string.backing_up)
                        } else {
                            syncRotate.setImageResource(R.drawable.ic_menu_download_arrow)
                            if (syncRotate.animation != downloadRotation) {
                                syncRotate.startAnimation(downloadRotation)
                            }
                            syncStatus.setText(R.string.downloading)
                        }
                        // Items left is the list size minus the finished count, for example 5 - 2
                        // = 3.
                        syncCount.text = mManageCloudFragment.getString(R.string.x_items_left, syncWorkInfoList.size - countWorkFinished)
                    } else {
                        // The same key and default of true that the switch and the re-enqueue code
                        // use, so the waiting text matches the network constraint the works were
                        // given.
                        if (EvneMexApp.requireInstance()
                                .getSharedPreferences(
                                    "AppPreferences",
                                    Context.MODE_PRIVATE
                                ).getBoolean(
                                    "KEY_SYNC_OVER_WIFI_ONLY",
                                    true
                                )
                        ) {
                            syncStatus.setText(R.string.waiting_for_wifi)
                        } else {
                            syncStatus.setText(R.string.waiting_for_network)
                        }
                        syncRotate.setImageResource(R.drawable.ic_wifi_off_24px)
                        // Clearing the view's animation stops the rotation that the running branch
                        // may have started earlier.
                        syncRotate.animation = null
                        // In the waiting state, the upload wording wins whenever at least one
                        // unfinished upload is present, just as in the running state.
                        if (thereAreUploadWorks) {
                            syncCount.text = mManageCloudFragment.getString(R.string.items_left_to_backup, syncWorkInfoList.size - countWorkFinished)
                        } else {
                            syncCount.text = mManageCloudFragment.getString(R.string.items_left_to_download, syncWorkInfoList.size - countWorkFinished)
                        }
                    }
                }
            } else {
                syncLayout.visibility = View.GONE
            }
        } ?: run {
            syncLayout.visibility = View.GONE
        }
    }

    /**
     * Null leaves the switch as it is. Setting isChecked fires the check listener, and
     * onWifiOnlyChanged then finds the stored value equal and does nothing.
     */
    private fun updateWifiSwitch(wifiSwitch: SwitchCompat, syncOverWifiOnly: Boolean?) {
        syncOverWifiOnly?.let {
            wifiSwitch.isChecked = it
        }
    }

    /**
     * Wires the UI to its data sources. Every observer uses the view lifecycle owner, so updates
     * stop when the view is destroyed and are attached again when it is recreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_manage_cloud, container, false)
        view.findViewById<Button>(R.id.turn_off_private_cloud_btn)
            .setOnClickListener { showTurnOffDialog(this, it) }
        mPrivateCloudViewModel = ViewModelProvider(this).get(PrivateCloudViewModel::class.java)
        // Refresh is requested before the count LiveData are observed below.
        mPrivateCloudViewModel.refresh()
        val backedUpTxt = view.findViewById<TextView>(R.id.backed_up_items_txt)
        val notBackedUpTxt = view.findViewById<TextView>(R.id.non_backed_up_items_txt)
        val backedUpLayout = view.findViewById<View>(R.id.backed_up_items_layout)
        val notBackedUpLayout = view.findViewById<View>(R.id.non_backed_up_items_layout)
        mPrivateCloudViewModel.backedUpCount().observe(
            getViewLifecycleOwner(),
            Observer<Int?> { backedUpCount: Int? ->
                updateBackedUpCount( backedUpLayout, backedUpTxt, this, backedUpCount )
            })
        mPrivateCloudViewModel.notBackedUpCount().observe(
            getViewLifecycleOwner(),
            Observer<Int?> { notBackedUpCount: Int? ->
                updateNotBackedUpCount( notBackedUpLayout, notBackedUpTxt, this, notBackedUpCount )
            })
        val syncStatus = view.findViewById<TextView>(R.id.cloud_action_status_txt)
        val syncCount = view.findViewById<TextView>(R.id.cloud_items_left_txt)
        val syncRotate = view.findViewById<ImageView>(R.id.cloud_action_status_img)
        val syncLayout = view.findViewById<View>(R.id.cloud_action_cardview)
        // Both animations are loaded once per view and then reused, because updateSyncStatus
        // compares the view's current animation with these exact instances.
        val uploadRotation = AnimationUtils.loadAnimation(
            activity,
            R.anim.upload_file_animation
        )
        val downloadRotation = AnimationUtils.loadAnimation(
            activity,
            R.anim.download_file_animation
        )
        // Emits the full list of works carrying the tag whenever any of them changes state; every
        // request built in the enqueue methods adds this tag.
        val mediaSyncWorkInfos = WorkManager.getInstance(this.requireContext())
            .getWorkInfosByTagLiveData("KEY_MEDIA_SYNC_WORK")
        mediaSyncWorkInfos.observe(
            getViewLifecycleOwner(),
            Observer<List<WorkInfo>?> { syncWorkInfos: List<WorkInfo>? ->
                updateSyncStatus(
                    syncLayout,
                    syncRotate,
                    uploadRotation,
                    syncStatus,
                    downloadRotation,
                    syncCount,
                    this,
                    syncWorkInfos
                )
            })
        val wifiSwitch = view.findViewById<SwitchCompat>(R.id.wifi_sync_only_switch)
        // The same preferences file that onWifiOnlyChanged reads and writes, so its comparison and
        // the observed preference see the same value.
        val dres = EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        wifiSyncPreference = PrivateCloudPref(dres, "KEY_SYNC_OVER_WIFI_ONLY", true)
        wifiSyncPreference.observe(
            viewLifecycleOwner
        ) { syncOverWifiOnly: Boolean? ->
            updateWifiSwitch( wifiSwitch,  syncOverWifiOnly)
        }
        // This listener fires on both user taps and programmatic changes from updateWifiSwitch;
        // the equality check in onWifiOnlyChanged is what tells them apart.
        wifiSwitch.setOnCheckedChangeListener { compoundButton, b ->
            onWifiOnlyChanged(
                dres,
                this,
                compoundButton,
                b
            )
        }
        // With no signed-in user the email text is left as the layout defines it.
        val userEmailTxt = view.findViewById<TextView>(R.id.private_cloud_user_email_txt)
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            userEmailTxt.text = user.email
        }
        return view
    }

    // Stores the new setting and re-enqueues pending cloud works with the matching network constraint
    private fun onWifiOnlyChanged(sharedPreferences: SharedPreferences, mManageCloudFragment: ManageCloudFragment, buttonView: CompoundButton, b: Boolean) {
        // An unchanged value means the switch was only synced from storage, so nothing is written
        // and nothing is re-enqueued. The default must stay true to match the other reads of this
        // key.
        if (sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true) != b) {
            val app = EvneMexApp.requireInstance()
            // apply() updates the in-memory preferences at once, so readers such as
            // updateSyncStatus see the new value before it reaches disk.
            val editor = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            editor.putBoolean("KEY_SYNC_OVER_WIFI_ONLY", b)
            editor.apply()
            // The four tag queries are independent, and each listener runs after its own future
            // completes. Because the executor lambda runs the listener inline, the enqueue happens
            // on the thread that completes the future, or on this thread if the future is already
            // done.
            val downloadPhotoFutureWorks = WorkManager.getInstance(mManageCloudFragment.requireContext()).getWorkInfosByTag("KEY_DOWNLOAD_PHOTO_WORK")
            downloadPhotoFutureWorks.addListener(
                {
                    enqueueDownloadPhotoWork(downloadPhotoFutureWorks, b, mManageCloudFragment)
                },
                { runnable: Runnable?-> executeDownloadPhoto(runnable) }
            )
            val downloadVideoFutureWorks = WorkManager.getInstance(mManageCloudFragment.requireContext()).getWorkInfosByTag("KEY_DOWNLOAD_VIDEO_WORK")
            downloadVideoFutureWorks.addListener(
                {
                    enqueueDownloadVideoWork(downloadVideoFutureWorks, b, mManageCloudFragment)
                },
                { runnable: Runnable?-> executeDownloadVideo(runnable) }
            )
            val uploadPhotoFutureWorks = WorkManager.getInstance(mManageCloudFragment.requireContext()).getWorkInfosByTag("KEY_UPLOAD_PHOTO_WORK")
            uploadPhotoFutureWorks.addListener(
                {
                    enqueueUploadPhotoWork(uploadPhotoFutureWorks, b, mManageCloudFragment)
                },
                { runnable: Runnable?-> executeUploadPhoto(runnable) }
            )
            val uploadVideoFutureWorks = WorkManager.getInstance(mManageCloudFragment.requireContext()).getWorkInfosByTag("KEY_UPLOAD_VIDEO_WORK")
            uploadVideoFutureWorks.addListener(
                {
                    enqueueUploadVideoWork(uploadVideoFutureWorks, b, mManageCloudFragment)
                },
                { runnable: Runnable?-> executeUploadVideo(runnable) }
            )

        }
    }

    /**
     * Serves as a same-thread executor for addListener: the listener runs immediately on whichever
     * thread calls it.
     */
    private fun executeDownloadVideo(runnable: Runnable?) {
        runnable!!.run()
    }

    /**
     * Called once the future has completed, so get() returns the stored result without waiting.
     * Each ENQUEUED work is rebuilt with the same tags and input, but with the network type chosen
     * by b. Works in any other state keep their old constraint.
     */
    private fun enqueueUploadPhotoWork(
        uploadPhotoFutureWorks: ListenableFuture<List<WorkInfo>>,
        b: Boolean, mManageCloudFragment: ManageCloudFragment
    ) {
        try {
            val workItems_U = uploadPhotoFutureWorks.get()
            for (workItem in workItems_U) {
                if (workItem.state == WorkInfo.State.ENQUEUED) {
                    // Example: tags {KEY_UPLOAD_PHOTO_WORK, "42", ...} give photo id 42 and the
                    // unique name KEY_UNIQUE_UPLOAD_PHOTO_WORK_42. The network type is UNMETERED
                    // when b is true and CONNECTED otherwise.
                    for (tag in workItem.tags) {
                        // The photo id tag is the only one starting with a digit
                        if (tag[0].isDigit()) {
                            val uploadRequestPhoto =
                                OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker::class.java)
                                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                                    .addTag("KEY_UPLOAD_PHOTO_WORK")
                                    .addTag("KEY_MEDIA_SYNC_WORK")
                                    .addTag(tag)
                                    .setConstraints(
                                        Constraints.Builder()
                                            .setRequiredNetworkType(if (b) NetworkType.UNMETERED else NetworkType.CONNECTED)
                                            .build()
                                    )
                                    .setInputData(
                                        Data.Builder()
                                            .putLong("KEY_PHOTO_ID", tag.toLong())
                                            .build()
                                    )
                                    .build()
                            // With REPLACE, any unfinished work already held under this unique
                            // name is cancelled, and the new request takes its place.
                            if (workItem.state == WorkInfo.State.ENQUEUED) {
                                WorkManager.getInstance(mManageCloudFragment.requireContext())
                                    .enqueueUniqueWork(
                                        String.format(
                                            "KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s",
                                            tag
                                        ),
                                        ExistingWorkPolicy.REPLACE,
                                        uploadRequestPhoto
                                    )
                            }
                            // Stops at the first digit-led tag, so each existing work yields at
                            // most one new request.
                            break
                        }
                    }
                }
            }
        } catch (ee: ExecutionException) {
            // A failed or interrupted query is recorded, and none of the upload photo works are
            // re-enqueued this time.
            FirebaseCrashlytics.getInstance().recordException(ee)
        } catch (ee: InterruptedException) {
            FirebaseCrashlytics.getInstance().recordException(ee)
        }
    }

    /**
     * Same inline execution as executeDownloadVideo, used for the upload photo query.
     */
    private fun executeUploadPhoto(runnable: Runnable?) {
        runnable!!.run()
    }

    /**
     * Mirrors enqueueUploadPhotoWork for videos. The digit-led tag becomes KEY_VIDEO_ID, and the
     * unique name is KEY_UNIQUE_UPLOAD_VIDEO_WORK_<id>.
     */
    private fun enqueueUploadVideoWork(
        uploadVideoFutureWorks: ListenableFuture<List<WorkInfo>>,
        b: Boolean, mManageCloudFragment: ManageCloudFragment
    ) {
        try {
            // The future is already complete when its listener runs, so this get() does not block.
            val workItems_U_V = uploadVideoFutureWorks.get()
            for (workItem in workItems_U_V) {
                if (workItem.state == WorkInfo.State.ENQUEUED) {
                    for (tag in workItem.tags) {
                        // The video id tag is the only one starting with a digit
                        if (tag[0].isDigit()) {
                            val uploadRequestVideo =
                                OneTimeWorkRequest.Builder(UploadVideoContentWorker::class.java)
                                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                                    .addTag("KEY_UPLOAD_VIDEO_WORK")
                                    .addTag("KEY_MEDIA_SYNC_WORK")
                                    .addTag(tag)
                                    .setConstraints(
                                        Constraints.Builder()
                                            .setRequiredNetworkType(if (b) NetworkType.UNMETERED else NetworkType.CONNECTED)
                                            .build()
                                    )
                                    .setInputData(
                                        Data.Builder()
                                            .putLong("KEY_VIDEO_ID", tag.toLong())
                                            .build()
                                    )
                                    .build()
                            if (workItem.state == WorkInfo.State.ENQUEUED) {
                                WorkManager.getInstance(mManageCloudFragment.requireContext())
                                    .enqueueUniqueWork(
                                        String.format(
                                            "KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s",
                                            tag
                                        ),
                                        ExistingWorkPolicy.REPLACE,
                                        uploadRequestVideo
                                    )
                            }
                            // One replacement per work, built from its first digit-led tag.
                            break
                        }
                    }
                }
            }
        } catch (ee: ExecutionException) {
            // Failures are recorded, and the remaining video works are left with their old
            // constraint.
            FirebaseCrashlytics.getInstance().recordException(ee)
        } catch (ee: InterruptedException) {
            FirebaseCrashlytics.getInstance().recordException(ee)
        }
    }

    /**
     * Runs the upload video listener inline on the calling thread.
     */
    private fun executeUploadVideo(runnable: Runnable?) {
        runnable!!.run()
    }

    /**
     * Re-enqueues pending photo downloads. Here any exception from get() is recorded, and the
     * method returns before touching a single work.
     */
    private fun enqueueDownloadPhotoWork(
        downloadPhotoFutureWorks: ListenableFuture<List<WorkInfo>>,
        b: Boolean, mManageCloudFragment: ManageCloudFragment
    ) {
        val workItems_D = try {
            downloadPhotoFutureWorks.get()
        } catch (ee: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ee)
            return
        }
        for (workItem in workItems_D) {
            if (workItem.state == WorkInfo.State.ENQUEUED) {
                // The usn and the link must both be found in the tags, or the work is skipped. The
                // local id falls back to "0" when no id tag is present.
                var usn = ""
                var cloudLink = ""
                var photoLocalId = "0"
                // Recover the work parameters from its tags
                for (tag in workItem.tags) {
                    // Tags come from a set, so if several tags match the same rule, the last one
                    // iterated wins.
                    if (tag[0].isDigit()) {
                        usn = tag
                    } else if (tag.contains("users/")) {
                        cloudLink = tag
                    } else if (tag.contains("KEY_PHOTO_ID")) {
                        photoLocalId = tag.substring(13)
                    }
                }
                // Works missing either value are left untouched, keeping their original
                // constraint.
                if (usn.isNotEmpty() && cloudLink.isNotEmpty()) {
                    val downloadRequest =
                        OneTimeWorkRequest.Builder(DownloadPhotoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_PHOTO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(usn)
                            .addTag(cloudLink)
                            .addTag("KEY_PHOTO_ID:$photoLocalId")
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(if (b) NetworkType.UNMETERED else NetworkType.CONNECTED)
                                    .build()
                            )
                            .setInputData(
                                Data.Builder()
                                    .putLong("KEY_PHOTO_ID", photoLocalId.toLong())
                                    .putLong("KEY_OBJECT_USN", usn.toLong())
                                    .putString("KEY_STORAGE_URL", cloudLink)
                                    .build()
                            )
                            .build()
                    // The unique name is keyed by usn rather than local id, for example
                    // KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_1055 for usn 1055. REPLACE then swaps out any
                    // unfinished work held under that name.
                    if (workItem.state == WorkInfo.State.ENQUEUED) {
                        WorkManager.getInstance(mManageCloudFragment.requireContext())
                            .enqueueUniqueWork(
                                String.format(
                                    "KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s",
                                    usn
                                ),
                                ExistingWorkPolicy.REPLACE,
                                downloadRequest
                            )
                    }
                }
            }
        }
    }

    /**
     * Runs the download photo listener inline on the calling thread.
     */
    private fun executeDownloadPhoto(runnable: Runnable?) {
        runnable!!.run()
    }

    /**
     * Mirrors enqueueDownloadPhotoWork for videos, using DownloadVideoFileWorker and the
     * KEY_VIDEO_ID tag and input key.
     */
    private fun enqueueDownloadVideoWork(
        downloadVideoFutureWorks: ListenableFuture<List<WorkInfo>>,
        isSyncOverWifiOnly: Boolean,
        mManageCloudFragment: ManageCloudFragment
    ) {
        val workItems_D_V = try {
            downloadVideoFutureWorks.get()
        } catch (ee: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ee)
            // As with photos, a failed query is recorded, and no video download is re-enqueued.
            return
        }
        for (workItem in workItems_D_V) {
            if (workItem.state == WorkInfo.State.ENQUEUED) {
                var usn = ""
                var cloudLink = ""
                var videoLocalId = "0"
                // Recover the work parameters from its tags
                for (tag in workItem.tags) {
                    if (tag[0].isDigit()) {
                        usn = tag
                    } else if (tag.contains("users/")) {
                        cloudLink = tag
                    } else if (tag.contains("KEY_VIDEO_ID")) {
                        videoLocalId = tag.substring(13)
                    }
                }
                // Both the usn and the storage link are required; without them the input data
                // could not be rebuilt.
                if (usn.isNotEmpty() && cloudLink.isNotEmpty()) {
                    val downloadRequest =
                        OneTimeWorkRequest.Builder(DownloadVideoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_VIDEO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(usn)
                            .addTag(cloudLink)
                            .addTag("KEY_VIDEO_ID:$videoLocalId")
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(
                                        if (isSyncOverWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
                                    )
                                    .build()
                            )
                            .setInputData(
                                Data.Builder()
                                    .putLong("KEY_VIDEO_ID", videoLocalId.toLong())
                                    .putLong("KEY_OBJECT_USN", usn.toLong())
                                    .putString("KEY_STORAGE_URL", cloudLink)
                                    .build()
                            )
                            .build()
                    // Enqueued under KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_<usn> with REPLACE, so any
                    // unfinished work under that name is replaced by this request with the new
                    // network constraint.
                    if (workItem.state == WorkInfo.State.ENQUEUED) {
                        WorkManager.getInstance(mManageCloudFragment.requireContext())
                            .enqueueUniqueWork(
                                String.format(
                                    "KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s",
                                    usn
                                ),
                                ExistingWorkPolicy.REPLACE,
                                downloadRequest
                            )
                    }
                }
            }
        }
    }
}
