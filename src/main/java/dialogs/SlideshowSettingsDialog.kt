/*
 * Lets the user pick a slideshow interval and order from popup menus, storing each choice in
 * shared preferences and redrawing the matching label from those preferences right after. The view
 * is inflated through a view binding in onCreateDialog and returned again from onCreateView, so
 * onViewCreated can fill the labels and attach the click listeners. The Play button and the
 * custom-interval item both report to the parent fragment under request code 1002, so the parent
 * must implement ActivityResultCallback.
 */
package dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R
import app.vault.ActivityResultCallback
import app.viewbinding.ConfigureSlideshowBinding

/**
 * Prompt user to setup slide show setting
 *
 * @constructor Create empty Slideshow settings dialog
 */
class SlideshowSettingsDialog : DialogFragment() {

    /**
     * Set in onCreateDialog and read through requireBinding, which throws if it is used before
     * that.
     */
    private var binding: ConfigureSlideshowBinding? = null
        private val requireBinding get() = binding!!
    private lateinit var customView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.slideshow)
        val inflater = LayoutInflater.from(context)
        binding = ConfigureSlideshowBinding.inflate(
            inflater,
            null,
            false
        )
        customView = requireBinding.root
        builder.setView(customView)
        builder.setPositiveButton(getString(R.string.play)) { di, i ->
            (parentFragment as ActivityResultCallback).onActivityResult2(
                1002,
                Activity.RESULT_OK,
                null
            )
        }

        return builder.create()
    }

    /**
     * Returns the view already built in onCreateDialog, so it depends on that method having run
     * first. Handing the fragment this view is what makes onViewCreated run against the dialog's
     * widgets.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return customView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Labels are filled from stored values before any click, so a fresh install shows 3
        // seconds and the sequence label from the read defaults.
        updateIntervalLabel()
        updateOrderLabel()
        requireBinding.slideshowIntervalLayout.setOnClickListener { view ->
            showIntervalMenu(view!!)
        }
        requireBinding.slideshowOrderLayout.setOnClickListener { view ->
            showOrderMenu(view!!)
        }

    }

    private fun showIntervalMenu(view: View) {
        // The popup is anchored to the number text rather than the clicked layout, so it opens
        // beside the value it changes.
        val popup = PopupMenu(context, requireBinding.slideshowIntervalSecondsNumTxtView)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.slideshow_interval_popup_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            onIntervalSelected(item!!)
        }
        popup.show()
    }

    private fun onIntervalSelected(item: MenuItem): Boolean {
        // Each fixed item maps to its number of seconds. For example, two_sec_interval stores 2
        // and the label then reads 2, while any other id stores 0.
        val intervalSec = when (item.itemId) {
            R.id.one_sec_interval -> 1
            R.id.two_sec_interval -> 2
            R.id.three_sec_interval -> 3
            R.id.four_sec_interval -> 4
            // The custom choice writes nothing. It sends result 3 instead of RESULT_OK under the
            // same request code, closes the dialog and returns early.
            R.id.custom_interval -> {
                (parentFragment as ActivityResultCallback).onActivityResult2(
                    1002,
                    3,
                    null
                )
                dismiss()
                return true
            }
            else -> 0
        }
        val sharedPref =
            EvneMexApp.requireInstance()
                .getSharedPreferences(
                    "AppPreferences",
                    Context.MODE_PRIVATE
                )
        val editor = sharedPref!!.edit()
        editor.putInt(
            "KEY_SLIDESHOW_INTERVAL_SEC",
            intervalSec
        )
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the updateIntervalLabel call below already reads the new value.
        editor.apply()

        updateIntervalLabel()
        return true
    }

    private fun showOrderMenu(view: View) {
        val popup = PopupMenu(activity, requireBinding.slideshowOrderTxtView)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.slideshow_order_popup_menu, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            onOrderSelected(item)
        }
        popup.show()
    }


    private fun onOrderSelected(item: MenuItem): Boolean {
        // A fixed key is stored ("Random" / "Sequence", the default's spelling), not the translated
        // label, so the pager reads the same value in any language. Unknown ids store an empty string.
        val orderSetting = when (item.itemId) {
            R.id.random_order -> "Random"
            R.id.sequence_order -> "Sequence"
            else -> ""
        }
        val sharedPref =
            EvneMexApp.requireInstance()
                .getSharedPreferences(
                    "AppPreferences",
                    Context.MODE_PRIVATE
                )
        val editor = sharedPref!!.edit()
        editor.putString(
            "KEY_SLIDESHOW_ORDER",
            orderSetting
        )
        editor.apply()
        updateOrderLabel()
        return true
    }

    private fun updateIntervalLabel() {
        val sharedPref =
            requireContext().getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
            )
        val intervalSec =
            sharedPref!!.getInt("KEY_SLIDESHOW_INTERVAL_SEC", 3)

        requireBinding.slideshowIntervalSecondsNumTxtView.text = intervalSec.toString()
        requireBinding.slideshowIntervalSeconds.text = getString(R.string.seconds)
    }

    private fun updateOrderLabel() {

        val sharedPref =
            requireContext().getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
            )
        // The stored key is shown by its translated label.
        val savedOrder =
            sharedPref!!.getString("KEY_SLIDESHOW_ORDER", "Sequence")
        // Any stored value other than Random shows the sequence label, including the empty string
        // saved for an unknown menu id.
        requireBinding.slideshowOrderTxtView.text =
            if (savedOrder == "Random") getString(R.string.random) else getString(R.string.sequence)

    }
}
