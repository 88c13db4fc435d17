/*
 * Shows a bottom sheet with a horizontal row of colors and two seek bars, and forwards each choice
 * to a PropertyListener. Every layout pass expands the sheet fully with a peek height of zero.
 * Moving a seek bar sends its raw progress as opacity or brush size and leaves the sheet open. A
 * color tap closes the sheet first. With no listener set, nothing is reported.
 */
package com.evnemex.photoeditor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evnemex.photoguard.R

class PropertiesSheet : BottomSheetDialogFragment(), SeekBar.OnSeekBarChangeListener {
    private var listener: PropertyListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_properties_dialog, container, false)
    }

    /**
     * Looks up Material's design_bottom_sheet container inside the dialog; if it is absent,
     * nothing changes. A peek height of 0 means a collapsed sheet shows nothing.
     */
    private fun expandSheet(bottomSheetDialogFragment: BottomSheetDialogFragment) {
        val dialog = bottomSheetDialogFragment.dialog as BottomSheetDialog
        val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            behavior.setPeekHeight(0)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This listener is never removed, so every later layout of this view expands the sheet
        // again.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            expandSheet(this)
        }

        val rvColors = view.findViewById<RecyclerView>(R.id.rvColors)
        val sbOpacity = view.findViewById<SeekBar>(R.id.sbOpacity)
        val sbSize = view.findViewById<SeekBar>(R.id.sbSize)

        sbOpacity.setOnSeekBarChangeListener(this)
        sbSize.setOnSeekBarChangeListener(this)

        rvColors.setLayoutManager(
            LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )

        // Taps in the color row reach onColorSelected through this click listener.
        rvColors.setAdapter(ColorPickerAdapter(requireActivity()).also { colorAdapter ->
            colorAdapter.setOnColorPickerClickListener { color ->
                onColorSelected(color)
            }
        })
    }

    private fun onColorSelected(colorCode: Int) {
        // Without a listener a color tap does nothing. With one, dismiss() runs before the color is
        // delivered.
        if (listener != null) {
            dismiss()
            listener!!.onColorChanged(colorCode)
        }
    }

    /**
     * fromUser is ignored, so changes made in code are reported too. The seek bar id chooses the
     * callback, and other ids are dropped.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (seekBar.id) {
            R.id.sbOpacity -> listener?.onOpacityChanged(progress)
            R.id.sbSize -> listener?.onBrushSizeChanged(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    /**
     * The listener can be set after the view exists, because every callback reads this field when
     * its event happens. Passing null silences all three callbacks.
     */
    fun setListener(listener: PropertyListener?) {
        this.listener = listener
    }

    interface PropertyListener {
        fun onColorChanged(colorCode: Int)
        fun onOpacityChanged(opacity: Int)
        fun onBrushSizeChanged(brushSize: Int)
    }
}
