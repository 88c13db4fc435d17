/*
 * Holds three fixed presets, each a top-left to bottom-right gradient of two colours. find returns
 * the one whose id matches, or null for an unknown or null id; each drawable read builds a fresh
 * GradientDrawable.
 */
package com.evnemex.ui.settings

import android.graphics.drawable.GradientDrawable

/** The lock-screen background gradients that ColorPickerDialog offers, by id. */
object GradientPresets {

    class Preset(val id: String, val colors: IntArray) {
        val drawable: GradientDrawable
            get() = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
    }

    val all = listOf(
        Preset("night_sky", intArrayOf(0xFF1E2A4A.toInt(), 0xFF4A6FA5.toInt())),
        Preset("sunset", intArrayOf(0xFFE53935.toInt(), 0xFFFFB74D.toInt())),
        Preset("forest", intArrayOf(0xFF1B5E20.toInt(), 0xFF81C784.toInt())),
    )

    fun find(id: String?): Preset? = all.firstOrNull { it.id == id }
}
