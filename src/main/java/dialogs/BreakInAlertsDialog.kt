/*
 * Shows an alert dialog that reports how many new break-in alerts were recorded and offers to open
 * the alerts screen. onCreateDialog builds the dialog around an inflated binding and keeps its
 * root in customView. onCreateView then returns that same view, so onCreateDialog must run first,
 * which DialogFragment does when it prepares its layout inflater. onViewCreated reads the count
 * from the required "new_alerts_count" argument and fills in the plural text.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.activities.BreakInAlertsActivity
import com.evnemex.photoguard.R
import app.viewbinding.BreakInAlertDialogBinding

class BreakInAlertsDialog : DialogFragment() {
    private var _binding: BreakInAlertDialogBinding? = null
    private lateinit var customView: View

    private val binding: BreakInAlertDialogBinding
        get() = _binding!!

    /**
     * Starts the alerts screen from the hosting activity; the dialog closes through AlertDialog's
     * own button handling, not here.
     */
    private fun onViewAlertsClicked(dialogInterface: DialogInterface, whichButton: Int) {
        val intent = Intent(
            activity,
            BreakInAlertsActivity::class.java
        )
        requireActivity().startActivity(intent)
    }

    /**
     * Empty, because AlertDialog already dismisses itself after a button click, so the negative
     * button only closes the dialog.
     */
    private fun onCancelClicked(dialogInterface: DialogInterface, whichButton: Int) {
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
// Use the Builder class for convenient dialog construction.
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            requireContext()
        )
        builder.setTitle(getString(R.string.break_in_alert))

        val inflater = LayoutInflater.from(context)
        _binding = BreakInAlertDialogBinding.inflate(inflater, null, false)
        customView = binding.getRoot()
        builder.setView(customView)

        // Add action buttons.
        builder.setPositiveButton(
            getString(R.string.view_alerts),
            DialogInterface.OnClickListener { dialogInterface: DialogInterface, whichButton: Int ->
                onViewAlertsClicked(
                    dialogInterface,
                    whichButton
                )
            })
        builder.setNegativeButton(
            android.R.string.cancel,
            DialogInterface.OnClickListener { dialogInterface: DialogInterface, whichButton: Int ->
                onCancelClicked(
                    dialogInterface,
                    whichButton
                )
            })

// Create the AlertDialog object and return it.
        val dialog = builder.create()

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return customView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the dialog was shown without arguments. A missing count reads
        // as 0, which picks the zero-quantity plural form.
        val args = requireArguments()

        val numOfNewlyRecordedAlerts = args.getInt("new_alerts_count")
        binding.recordedAlertsTxtView.text = resources.getQuantityString(
            R.plurals.recorded_alerts,
            numOfNewlyRecordedAlerts,
            numOfNewlyRecordedAlerts
        )
    }
}
