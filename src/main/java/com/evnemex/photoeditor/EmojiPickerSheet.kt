/*
 * Shows a bottom sheet with a five-column grid of emoji and reports the tapped one to an
 * EmojiSelectListener before closing. The emoji list is built once per process from a string array
 * resource, with each entry turned from a hex code into text. The adapter reads that shared list
 * by position. Dragging the sheet to hidden dismisses the fragment. If setListener has not been
 * called, a tap only closes the sheet.
 */
package com.evnemex.photoeditor

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evnemex.EvneMexApp
import com.evnemex.photoguard.R

class EmojiPickerSheet : BottomSheetDialogFragment() {
    private var listener: EmojiSelectListener? = null

    fun setListener(listener: EmojiSelectListener?) {
        this.listener = listener
    }

    companion object {
        /**
         * Filled once per process on first use of the companion, from EvneMexApp.requireInstance(),
         * and shared by all sheets.
         */
        private var emojis: ArrayList<String> = loadEmojis(EvneMexApp.requireInstance())

        /**
         * Drops the first two characters and reads the rest as a hexadecimal code point, so
         * "0x1F600" becomes "1F600", which is 128512 and is turned into its surrogate pair. Text
         * that is not hex returns an empty string, which still takes a cell in the grid.
         */
        private fun toEmojiString(origin: String): String {
            var retString = ""
            try {
                val removePrefixString = origin.substring(2)
                val emojiUTF8Int = removePrefixString.toInt(16)
                val emojiChars: CharArray = Character.toChars(emojiUTF8Int)
                retString = String(emojiChars)
            } catch (e: NumberFormatException) {
            }
            return retString
        }

        /**
         * Produces one output entry per array entry, in the same order, so grid positions match
         * the resource. A null context throws at the !! assertion.
         */
        fun loadEmojis(context: Context?) : ArrayList<String> {
            val unicodes = ArrayList<String>()

            // Загрузить название эмодзи
            val rawEmoji =
                context!!.resources.getStringArray(R.array.photo_editor_emoji)
            for (emoji in rawEmoji) {
                unicodes.add(toEmojiString(emoji))
            }

            return unicodes
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(
            context,
            R.layout.fragment_bottom_sticker_emoji_dialog, null
        )
        dialog.setContentView(contentView)
        // The inflated view's parent is the sheet container that the dialog creates. Its
        // CoordinatorLayout params carry the BottomSheetBehavior used for the hide callback, and
        // its background is cleared just below.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior

        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(bottomSheetCallback)
        }
        (contentView.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))
        val rvEmoji = contentView.findViewById<RecyclerView>(R.id.rvEmoji)
        val gridLayoutManager = GridLayoutManager(activity, 5)
        rvEmoji.setLayoutManager(gridLayoutManager)
        rvEmoji.setAdapter(EmojiAdapter())
        // Setting the cache size to the emoji count keeps every row view cached after its first
        // bind, so it is not rebound on scroll.
        rvEmoji.setItemViewCacheSize(emojis.size)
    }

    /**
     * This is initialised with the fragment, so it already exists when setupDialog registers it.
     * Reaching STATE_HIDDEN dismisses the fragment rather than leaving it invisible.
     */
    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        }

    inner class EmojiAdapter :
        RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            return EmojiViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.row_emoji, parent, false)
            )
        }

        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            holder.emojiTextView.text = emojis[position]
        }

        override fun getItemCount(): Int {
            return emojis.size
        }

        inner class EmojiViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val emojiTextView: TextView = v.findViewById(R.id.txtEmoji)

            init {
                itemView.setOnClickListener { view: View -> onItemClick(this, view) }
            }
        }

        private fun onItemClick(
            emojiViewHolder: EmojiViewHolder,
            view: View
        ) {
            // Without a listener the tap still dismisses the sheet.
            if (listener != null) {
                // bindingAdapterPosition is read at tap time, so the emoji matches the row's
                // current place in the list.
                listener!!.onEmojiSelected(emojis[emojiViewHolder.bindingAdapterPosition])
            }
            dismiss()
        }
    }

    interface EmojiSelectListener {
        fun onEmojiSelected(emojiUnicode: String?)
    }
}
