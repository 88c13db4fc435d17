/*
 * Turns on private cloud backup from a single button. A click reads premium eligibility once, then
 * shows an upsell dialog, sends the user to a storage-permission intro screen, opens an email
 * sign-in dialog, or loads the user's vault document from Firestore. That document's encryption
 * key is compared with the one stored in "AppPreferences". The result decides whether the cloud is
 * enabled directly, local encrypted files are wiped for a restore, or the user is asked first.
 * Dialog results return through onActivityResult2, and the comingFromIntroPage flag read in
 * onCreateView changes several of these branches.
 */
package com.evnemex.cloud

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import app.gallery.imports.PrivateCloudViewModel
import app.vault.ActivityResultCallback
import app.vault.StorageUtils
import billing.BillingViewModel
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.evnemex.EvneMexApp
import com.evnemex.activities.ExternalStoragePermissionIntroActivity
import com.evnemex.data.AppDatabase
import com.evnemex.photoguard.R
import dialogs.CloudEnterEmailDialog
import dialogs.PremiumFeatureDialog
import dialogs.VerifyEmailDialog
import app.livedata.PriceFlows.observeOnce

/**
 * Implements ActivityResultCallback so the email and verification dialogs can report back through
 * onActivityResult2 instead of the platform result API.
 */
class TurnOnPrivateCloudFragment : Fragment(), ActivityResultCallback {
  private lateinit var mPrivateCloudViewModel: PrivateCloudViewModel
  private lateinit var mAuth: FirebaseAuth
  /**
   * Read from the fragment arguments in onCreateView. When true, a missing vault only shows a
   * toast, a key mismatch wipes local data without asking, and the not-backed-up count is never
   * observed.
   */
  private var comingFromIntroPage = false
  /**
   * Scoped to this fragment and created on first access with the billing factory.
   */
  private val viewModelDelegate: Lazy<BillingViewModel> = viewModels<BillingViewModel> { BillingViewModel.BillingViewModelFactory() }

  private fun onTurnOnClicked(view: View) {
    // Each click subscribes through observeOnce, tied to the view lifecycle, so the premium check
    // is evaluated per click rather than kept as a standing observer.
    observeOnce(
      getViewModel().observePremiumEligibility(),
      viewLifecycleOwner
    ) { isPremium -> onPrivateCloudStatus(isPremium) }
  }

  private fun onPrivateCloudStatus(isPremium: Boolean) {
    if (isPremium) {
      // On Android 10 (Q) and later the legacy write permission is not required; below that it
      // must already be granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || EvneMexApp.requireInstance()
          .hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
      ) {
        // With no signed-in user, the email dialog runs first and continues through onActivityResult2
        // with 1001.
        if (FirebaseAuth.getInstance()
            .getCurrentUser() == null
        ) {
          showPrivateCloudDialog()
        } else {
          fetchVaultData()
        }
      } else {
        // Without the permission, control moves to the intro activity, and these extras let it
        // continue into private cloud setup and keep the intro-page origin. This host activity is
        // then finished.
        val intent = Intent(
          this.activity,
          ExternalStoragePermissionIntroActivity::class.java
        )
        intent.putExtra(
          "KEY_SHOULD_START_PRIVATE_CLOUD_ACTIVITY",
          true
        )
        intent.putExtra("KEY_IS_COMING_FROM_INTRO_PAGE", comingFromIntroPage)
        startActivity(intent)
        requireActivity().finish()
      }
    } else {
      // Non-premium users get an analytics event and the upsell dialog, and nothing is enabled.
      val bundle = Bundle()
      bundle.putString("content", "turn_on_not_premium")
      FirebaseAnalytics.getInstance(
        requireContext()
      ).logEvent("turn_private_cloud", bundle)
      val dialog = PremiumFeatureDialog()
      dialog.show(childFragmentManager, null)
    }
  }

  private fun updateNotBackedUp(
    view: View, nonBackedUpItemsText: TextView,
    nonBackedUpItemsCount: Int?
  ) {
    // Null and zero both hide the row. A count of 3, for example, shows the row with the plural
    // form chosen for 3.
    if (nonBackedUpItemsCount != null && nonBackedUpItemsCount != 0) {
      view.visibility = View.VISIBLE
      nonBackedUpItemsText.text = this.getString(
        R.string.not_backed_up,
        nonBackedUpItemsCount,
        resources.getQuantityString(
          R.plurals.items,
          nonBackedUpItemsCount
        )
      )
    } else {
      view.visibility = View.GONE
    }
  }

  private fun fetchVaultData() {
    // mAuth is assigned in onCreateView, so this must run after the view is created. A uid of
    // "abc" gives the path users/abc/management_files/vault_data.
    FirebaseFirestore.getInstance()
      .document(
        String.format(
          "users/%s/management_files/vault_data",
          mAuth.uid
        )
      )
      .get()
      .addOnCompleteListener { task: Task<DocumentSnapshot?> ->
        onFirestoreVaultLoaded(
          task
        )
      }
  }

  private fun onFirestoreVaultLoaded(task: Task<DocumentSnapshot?>) {
    if (task.isSuccessful) {
      val result = task.getResult()
      // No vault document in the cloud: outside the intro flow, the cloud is enabled with an
      // upload of local vault data plus a full resync.
      if (result == null || !result.exists()) {
        if (comingFromIntroPage) {
          Toast.makeText(
            EvneMexApp.requireInstance(),
            "You don't have a configured vault in your private cloud, please create one in the intro page",
            Toast.LENGTH_LONG
          )
            .show()
        } else {
          enablePrivateCloud(true, true)
        }
        return
      }
      val preferences =
        requireActivity().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
      val existingEncryptionKey = result.getString("symmetric_encrypted_files_encryption_key")
      val localEncryptionKey = preferences.getString("symmetric_encrypted_files_encryption_key", "")
      // A null remote key, or any difference from the locally stored key, is treated as a
      // mismatch, meaning local encrypted data cannot pair with the cloud vault.
      if (existingEncryptionKey == null || existingEncryptionKey != localEncryptionKey) {
        // From the intro page the local vault is replaced without asking. Files are deleted, the
        // folder is recreated and the database instance is cleared, then the cloud is enabled with
        // neither upload nor resync.
        if (comingFromIntroPage) {
          StorageUtils.deleteRecursively(EvneMexApp.requireInstance().encryptedFilesDir)
          EvneMexApp.requireInstance().encryptedFilesDir.mkdirs()
          AppDatabase.clearSharedInstance()
          enablePrivateCloud(false, false)
          return
        }
        // Outside the intro flow, the destructive wipe needs explicit confirmation.
        AlertDialog.Builder(requireActivity())
          .setTitle(getString(R.string.private_cloud_restore))
          .setMessage(getString(R.string.restore_vault_description))
          .setPositiveButton(getString(R.string.restore)) { dialog: DialogInterface, which: Int ->
            onRestoreConfirmed(
              dialog,
              which
            )
          }
          .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, which: Int ->
            onRestoreCancelled(
              dialog,
              which
            )
          }
          .show()
      } else {
        // Keys match, so the cloud is enabled without uploading vault data or forcing a resync.
        enablePrivateCloud(false, false)
      }
    } else {
      // Any Firestore failure only shows the exception text, and preferences stay unchanged.
      Toast.makeText(
        EvneMexApp.requireInstance(),
        "Failed " + task.exception,
        Toast.LENGTH_LONG
      )
        .show()
    }
  }

  private fun onRestoreConfirmed(dialog: DialogInterface, which: Int) {
    StorageUtils.deleteRecursively(EvneMexApp.requireInstance().encryptedFilesDir)
    EvneMexApp.requireInstance().encryptedFilesDir.mkdirs()
    AppDatabase.clearSharedInstance()
    // Same wipe as the intro branch, but with a full resync so cloud content is pulled back into
    // the emptied local store.
    enablePrivateCloud(false, true)
  }

  /**
   * Cancelling leaves the cloud off and local files untouched.
   */
  private fun onRestoreCancelled(dialog: DialogInterface, which: Int) {
    // Do nothing
  }

  private fun showPrivateCloudDialog() {
    val dialog = CloudEnterEmailDialog()
    dialog.show(childFragmentManager, null)
  }

  private fun showEmailVerificationDialog(emailAddress: String?) {
    // The address travels as the KEY_EMAIL_ADDRESS argument for the dialog to display.
    val dialog = VerifyEmailDialog()
    val bundle = Bundle()
    bundle.putString("KEY_EMAIL_ADDRESS", emailAddress)
    dialog.setArguments(bundle)
    dialog.show(childFragmentManager, null)
  }


  private fun getViewModel(): BillingViewModel {
    return viewModelDelegate.value
  }


  private fun enablePrivateCloud(
    shouldUploadVaultData: Boolean,
    startFullResync: Boolean
  ) {
    // The preference edits are applied before the activity restarts below. Apply updates the
    // in-memory values at once, so the relaunched screen reads the new flags.
    val edit =
      EvneMexApp.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        .edit()
    edit.putBoolean("KEY_SHOULD_UPLOAD_VAULT_DATA", shouldUploadVaultData)
    edit.putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true)
    edit.putBoolean(
      "KEY_IS_VAULT_DATA_UPLOAD_FIXED",
      true
    )
    edit.apply()
    // The flag decides whether a full resync is requested, which is true only for a new vault or a
    // confirmed restore.
    EvneMexApp.requireInstance().startFullResync(startFullResync)
    Toast.makeText(
      EvneMexApp.requireInstance(),
      R.string.private_cloud_on,
      Toast.LENGTH_LONG
    )
      .show()
    // Relaunches the host with its own intent and finishes the old instance. Passing 0 and 0
    // suppresses the transition animation, so the screen appears to refresh in place.
    requireActivity().startActivity(requireActivity().intent)
    requireActivity().finish()
    requireActivity().overridePendingTransition(0, 0)
    val bundle = Bundle()
    bundle.putString("content", "turn_on")
    FirebaseAnalytics.getInstance(EvneMexApp.requireInstance())
      .logEvent("turn_private_cloud", bundle)
  }

  override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
    // 1000: email verification request, 1001: private cloud email dialog
    if (requestCode
      != 1000
    ) {
      // Any request code other than 1000 or 1001 is ignored.
      if (requestCode != 1001) return
      if (resultCode == Activity.RESULT_OK) {
        // The user is now signed in, so the flow resumes at the vault lookup, as if the button had
        // been pressed while signed in.
        fetchVaultData()
      } else if (resultCode == 10) {
        // 10: the email dialog asks to be shown again
        showPrivateCloudDialog()
      }
    } else if (resultCode == Activity.RESULT_OK) {
      // A successful verification request is expected to carry the address in its data intent.
      showEmailVerificationDialog(data!!.getStringExtra("KEY_EMAIL_ADDRESS"))
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view =
      inflater.inflate(R.layout.fragment_turn_on_private_cloud, container, false)
    val preferences = requireActivity().getSharedPreferences(
      "AppPreferences",
      Context.MODE_PRIVATE
    )
    // requireArguments throws if the fragment was created without arguments.
    comingFromIntroPage = requireArguments().getBoolean(
      "KEY_IS_COMING_FROM_INTRO_PAGE",
      false
    )
    mAuth = FirebaseAuth.getInstance()
    view.findViewById<Button>(R.id.turn_on_private_cloud_btn).setOnClickListener {
      onTurnOnClicked(
        it
      )
    }
    // The not-backed-up row is populated only outside the intro flow. Refreshing first gives the
    // observer a current count.
    if (!comingFromIntroPage) {
      mPrivateCloudViewModel = ViewModelProvider(this)[PrivateCloudViewModel::class.java]
      mPrivateCloudViewModel.refresh()
      val nonBackedUpItemsText = view.findViewById<TextView>(R.id.non_backed_up_items_txt)
      val nonBackedUpItemsLayout = view.findViewById<View>(R.id.non_backed_up_items_layout)
      mPrivateCloudViewModel.notBackedUpCount().observe(getViewLifecycleOwner()) { count: Int? ->
        updateNotBackedUp(
          nonBackedUpItemsLayout,
          nonBackedUpItemsText, count
        )
      }
    }
    // When the user left the app to confirm their email, the verification dialog reopens with the
    // saved address, or "no email" if none was stored.
    if (preferences.getBoolean(
        "KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION",
        false
      )
    ) {
      showEmailVerificationDialog(
        preferences.getString("KEY_EMAIL_ADDRESS", "no email")
      )
    }
    return view
  }
}
