/*
 * Shows the fixed COLORS palette as round swatches and reports a tapped colour to one listener.
 * Each ViewHolder sets up its click once, and onBindViewHolder only repaints the swatch. A click
 * therefore reads the colour from the holder's current position, not from the bind.
 */
package com.evnemex.photoeditor

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evnemex.photoguard.R

/**
 * A row of colour swatches for the brush (PropertiesSheet) and for text (TextEditorDialog); a tap
 * hands the colour to the listener.
 */
class ColorPickerAdapter(context: Context) : RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Null until a listener is set; after that only the last one set is called, and taps before
     * then do nothing.
     */
    private var listener: OnColorPickerClickListener? = null

    fun interface OnColorPickerClickListener {
        fun onColorPickerClickListener(colorCode: Int)
    }

    fun setOnColorPickerClickListener(listener: OnColorPickerClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        return ColorViewHolder(inflater.inflate(R.layout.color_picker_item_list, parent, false))
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // A new oval drawable is made on every bind, with a 2-pixel white edge; the stroke width
        // is in pixels, not dp.
        holder.colorView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(COLORS[position])
            setStroke(2, Color.WHITE)
        }
    }

    override fun getItemCount(): Int = COLORS.size

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById<View>(R.id.color_picker_view)!!

        init {
            itemView.setOnClickListener {
                // bindingAdapterPosition is NO_POSITION while the item is being removed or is not
                // yet laid out; the tap is then dropped instead of indexing COLORS with -1.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onColorPickerClickListener(COLORS[position])
                }
            }
        }
    }

    companion object {
        val COLORS = intArrayOf(
            Color.BLACK,
            Color.WHITE,
            Color.rgb(0xF4, 0x43, 0x36), // red
            Color.rgb(0xFF, 0x98, 0x00), // orange
            Color.rgb(0xFF, 0xEB, 0x3B), // yellow
            Color.rgb(0x4C, 0xAF, 0x50), // green
            Color.rgb(0x21, 0x96, 0xF3), // blue
            Color.rgb(0x9C, 0x27, 0xB0), // purple
            Color.rgb(0xE9, 0x1E, 0x63), // pink
            Color.rgb(0x79, 0x55, 0x48), // brown
            Color.rgb(0x9E, 0x9E, 0x9E)  // grey
        )
    }
}
