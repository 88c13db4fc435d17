/*
 * Builds its dialog in code: a preview of the current choice, a row of the PALETTE colours and,
 * when ALLOW_GRADIENTS is set, a row of every GradientPresets entry. Each swatch is a plain View.
 * A click reports to the host activity through Listener with the dialogId the dialog was opened
 * for, then dismisses; Cancel reports nothing.
 */
package com.evnemex.ui.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment

/**
 * Picks a colour (or, where allowed, one of the GradientPresets) for the screen part named by
 * dialogId; the choice goes to the host activity, which implements [Listener].
 */
class ColorPickerDialog : DialogFragment() {

    interface Listener {
        fun onColorSelected(color: Int, dialogId: String?)
        fun onGradientSelected(gradientId: String?, dialogId: String?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val dialogId = args.getString(DIALOG_ID)
        // 40 dp in pixels, the side of a swatch. The preview is twice as wide, padding is half of
        // it and margins a quarter: at density 2 that gives 80, 160, 40 and 20 pixels.
        val size = (40 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(size / 2, size / 2, size / 2, 0)
        }
        // The current choice, above the choices.
        val current = GradientPresets.find(args.getString("CURRENT_GRADIENT_ID"))
            ?.takeIf { args.getBoolean("IS_GRADIENT_SELECTED") }?.drawable
            ?: GradientDrawable().apply { setColor(args.getInt(COLOR)) }
        // The preview is a solid fill of the COLOR argument unless a gradient is marked selected
        // and its id is found among the presets.
        content.addView(View(requireContext()).apply { background = outlined(current) }, LinearLayout.LayoutParams(size * 2, size))

        val colors = LinearLayout(requireContext())
        for (color in PALETTE) {
            // The description is the colour as six hex digits with alpha dropped: 0xFFE53935 gives
            // "#E53935".
            colors.addView(swatch(GradientDrawable().apply { setColor(color) }, String.format("#%06X", 0xFFFFFF and color), size) {
                (activity as? Listener)?.onColorSelected(color, dialogId)
            })
        }
        content.addView(colors)
        if (args.getBoolean(ALLOW_GRADIENTS)) {
            val gradients = LinearLayout(requireContext())
            for (preset in GradientPresets.all) {
                // preset.drawable builds a new drawable on each read, so outlining it here leaves
                // the preset itself unchanged.
                gradients.addView(swatch(preset.drawable, preset.id, size) {
                    (activity as? Listener)?.onGradientSelected(preset.id, dialogId)
                })
            }
            content.addView(gradients)
        }
        return AlertDialog.Builder(requireActivity())
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun swatch(drawable: GradientDrawable, description: String, size: Int, onPick: () -> Unit): View =
        View(requireContext()).apply {
            background = outlined(drawable)
            contentDescription = description
            layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(0, size / 4, size / 4, 0) }
            // onPick runs before dismiss, so the host hears of the choice while this fragment is
            // still attached; a host that does not implement Listener hears nothing.
            setOnClickListener {
                onPick()
                dismiss()
            }
        }

    /** A thin grey edge, so that a white choice shows on the dialog's white. */
    private fun outlined(drawable: GradientDrawable) =
        drawable.apply { setStroke(resources.displayMetrics.density.toInt(), Color.GRAY) }

    companion object {
        private const val COLOR = "COLOR"
        private const val DIALOG_ID = "DIALOG_ID"
        private const val ALLOW_GRADIENTS = "ALLOW_GRADIENTS"
        /**
         * Written as Long literals because they exceed the Int range; toInt() keeps the low 32
         * bits, so the alpha byte stays opaque.
         */
        private val PALETTE = intArrayOf(
            Color.WHITE, 0xFF1E2A4A.toInt(), 0xFFE53935.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFF212121.toInt()
        )

        /** lockType and isPremium are the host's state; the choices offered are the same for all. */
        fun newInstance(color: Int, dialogId: String, lockType: Int, allowGradients: Boolean, isPremium: Boolean) =
            ColorPickerDialog().apply {
                // The arguments survive recreation of the fragment, so onCreateDialog rebuilds the
                // same dialog from them.
                arguments = Bundle().apply {
                    putInt(COLOR, color)
                    putString(DIALOG_ID, dialogId)
                    putBoolean(ALLOW_GRADIENTS, allowGradients)
                }
            }

        /** Black or white, whichever reads better on [color]. */
        fun contrastColor(color: Int): Int =
            if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE
    }
}
