/*
 * Presents a premium-feature prompt whose "learn more" button opens a paywall and whose back
 * button dismisses the dialog. The paywall launcher is created in onCreateDialog with this
 * fragment as both owner and result handler, so results come back through onActivityResult. While
 * the lifecycle is at least CREATED, a coroutine flips the glow button between enabled and
 * disabled once a second. onStart makes the window background transparent so the custom layout is
 * drawn without the default dialog frame.
 */
package dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.evnemex.photoguard.R
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler
import com.smb.glowbutton.GlowButton
import kotlinx.coroutines.delay

class PremiumFeatureDialog : DialogFragment(),
    PaywallResultHandler {
    private lateinit var paywallActivityLauncher: PaywallActivityLauncher

    private fun launchPaywall() {
        paywallActivityLauncher.launchIfNeeded(
            "premium",
            null,
            null,
            true
        )
    }

    private fun onBackClicked(v: View) {
        dismiss()
    }

    private fun onLearnMoreClicked(v: View) {
        launchPaywall()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        paywallActivityLauncher =
            PaywallActivityLauncher(
                this,
                this
            )

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())

        val inflater = LayoutInflater.from(context)
        val customLayout = inflater.inflate(R.layout.premium_feature_dialog, null)

        val backNavBtn =
            customLayout.findViewById<ImageView>(R.id.backNavigationBtn)
        backNavBtn.setOnClickListener { view -> this.onBackClicked(view) }

        val learnMoreBtn =
            customLayout.findViewById<GlowButton>(R.id.learn_more)
        learnMoreBtn.setOnClickListener { view -> this.onLearnMoreClicked(view) }

        // Toggle the button's glow every second
        lifecycleScope.launchWhenCreated {
            delay(1000)
            while (true) {
                if (learnMoreBtn.isEnabled) learnMoreBtn.disable()
                else learnMoreBtn.enable()

                delay(1000)
            }
        }

        builder.setView(customLayout)

        // Create the AlertDialog object and return it
        val dialog = builder.create()

        return dialog
    }

    override fun onStart() {
        super.onStart()

        val window = dialog?.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Required by PaywallResultHandler. The result is ignored, so a purchase or a cancelled
     * paywall leaves this dialog open.
     */
    override fun onActivityResult(paywallResult: PaywallResult) {
    } //Keep this. Do not delete this method. This is part of PaywallResultHandler
}
