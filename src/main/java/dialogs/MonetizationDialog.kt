/*
 * Shows a blocking offer that asks the user to watch an ad before an action completes, with a
 * premium paywall as the other path. Watching the ad hands this fragment's own arguments back to
 * the parent fragment and then dismisses the offer; this happens from the main button or from the
 * confirm prompt. The parent must implement MonetizationListener. Neither the back arrow nor the
 * hardware back key closes the offer directly: both open a confirm prompt, and its cancel choice
 * dismisses the offer without telling the parent.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.evnemex.photoguard.R
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler
import com.smb.glowbutton.GlowButton
import kotlinx.coroutines.delay

class MonetizationDialog : DialogFragment(), PaywallResultHandler {

    /**
     * Assigned at the start of onCreateDialog, before any button that can reach launchPaywall
     * exists.
     */
    private lateinit var paywallLauncher: PaywallActivityLauncher

    private fun notifyMonetizationListener() {
        // The cast fails if the dialog was shown without a parent fragment, or from one that does
        // not implement MonetizationListener.
        val listener = parentFragment as MonetizationListener
        // The listener receives the very Bundle this dialog was created with, so keys the caller
        // put in, such as albumName, come back as given.
        listener.onMonetizationResult(requireArguments())
        dismiss()
    }

    interface MonetizationListener {
        fun onMonetizationResult(bundle: Bundle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment is both the launcher's host and its result handler, so paywall results
        // arrive in onActivityResult below.
        paywallLauncher = PaywallActivityLauncher(this, this)
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.fragment_monetization_dialog, null)
        val backNavigationBtn = layout.findViewById<ImageView>(R.id.backNavigationBtn)
        backNavigationBtn.setOnClickListener { view: View ->
            onBackNavigationClick(view)
        }
        val watchAdDesc = layout.findViewById<TextView>(R.id.watchAdDesc)
        // Caller-supplied text: a missing key yields null, which the TextView shows as empty.
        watchAdDesc.text = requireArguments().getString("watchAdDesc")
        val learnMorePremiumBtn = layout.findViewById<GlowButton>(R.id.learnMorePremium)
        learnMorePremiumBtn.setOnClickListener { view: View ->
            onLearnMoreClick(view)
        }
        val button = layout.findViewById<GlowButton>(R.id.watchAdBtn)
        button.startGlow()
        button.setOnClickListener { view: View ->
            onWatchAdClick(view)
        }

        // After an initial delay, update the premium button once per interval
        lifecycleScope.launchWhenCreated {
            // The loop flips the button's enabled state once per interval. For example, it is
            // enabled at 0s, disabled at 1s and enabled again at 2s. The coroutine belongs to
            // lifecycleScope, so it ends when that scope is cancelled.
            delay(GLOW_TOGGLE_INTERVAL_MS)
            while (true) {
                if (learnMorePremiumBtn.isEnabled) {
                    learnMorePremiumBtn.disable()
                } else {
                    learnMorePremiumBtn.enable()
                }
                delay(GLOW_TOGGLE_INTERVAL_MS)
            }
        }
        builder.setView(layout)
        return builder.create()
    }

    private fun launchPaywall() {
        // launchIfNeeded opens the paywall only when the user lacks the entitlement named premium;
        // otherwise the click does nothing visible.
        paywallLauncher.launchIfNeeded(
            "premium",
            null,
            null,
            true
        )
    }

    private fun onBackNavigationClick(view: View) {
        showWatchAdPrompt()
    }

    private fun onLearnMoreClick(view: View) {
        launchPaywall()
    }

    private fun onWatchAdClick(view: View) {
        notifyMonetizationListener()
    }

    /**
     * Paywall outcomes are ignored, so a purchase made there neither dismisses this offer nor
     * calls the listener.
     */
    override fun onActivityResult(paywallResult: PaywallResult) {
        /* no-op */
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists only after onCreateDialog. A
        // transparent background lets the inflated layout's own shape show instead of the default
        // frame.
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setOnKeyListener { dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent ->
            onDialogKey(
                dialogInterface,
                keyCode,
                keyEvent
            )
        }
    }

    private fun onDialogKey(
        dialogInterface: DialogInterface,
        keyCode: Int,
        keyEvent: KeyEvent
    ): Boolean {
        // Only ACTION_UP opens the prompt, so one back press gives one prompt rather than one for
        // the down event and one for the up event.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
            showWatchAdPrompt()
        }
        // Always return true to prevent the default system behavior
        // This will prevent onBackPressed from being called on back press
        return true
    }

    private fun showWatchAdPrompt() {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        // A missing albumName selects the gallery-import title, while any albumName, even an empty
        // one, selects the create-album title.
        if (requireArguments().getString("albumName") == null) {
            alertDialogBuilder.setTitle(
                getString(android.R.string.cancel) + " " + getString(R.string.import_from_gallery) + "?"
            )
        } else {
            alertDialogBuilder.setTitle(
                getString(android.R.string.cancel) + " " + getString(R.string.create_album) + "?"
            )
        }
        alertDialogBuilder.setMessage(getString(R.string.watch_ad_to_complete))
        // Confirming takes the same path as the watch-ad button: notify the parent, then dismiss.
        alertDialogBuilder.setPositiveButton(R.string.watch_ad) { dialog: DialogInterface, which: Int ->
            onWatchAdConfirmed(
                dialog,
                which
            )
        }
        alertDialogBuilder.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, which: Int ->
            onWatchAdCancelled(
                dialog,
                which
            )
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun onWatchAdConfirmed(dialog: DialogInterface, which: Int) {
        notifyMonetizationListener()
    }

    /**
     * The parent is never called on this path, so it gets no result for the action.
     */
    private fun onWatchAdCancelled(dialog: DialogInterface, which: Int) {
        // Just dismiss the dialog
        dismiss()
    }

    companion object {
        /**
         * The premium button's glow toggles once a second.
         */
        private const val GLOW_TOGGLE_INTERVAL_MS: Long = 1000
    }
}
