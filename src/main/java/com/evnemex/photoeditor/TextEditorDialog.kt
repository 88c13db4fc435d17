/*
 * A DialogFragment for entering or editing a text and its colour. The companion's newInstance both
 * builds and shows it, and the caller sets a done listener on the returned instance. onViewCreated
 * reads the starting text and colour from the arguments. A ColorPickerAdapter row changes
 * colorCode and the text's colour, and Done passes both to the listener before dismissing.
 */
package com.evnemex.photoeditor

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnemex.photoguard.R

/**
 * The editor's text box: the user types a text, picks its colour and taps Done; the done listener
 * gets both. Opened for a new text or, with the text and colour, to change one already on the photo.
 */
class TextEditorDialog : DialogFragment() {
    /**
     * Kept only in this field, not in the arguments, so it must be set on the instance that
     * newInstance returns.
     */
    private var onDoneListener: ((inputText: String, colorCode: Int) -> Unit)? = null
    /**
     * The colour chosen so far: replaced by the argument in onViewCreated and by each swatch tap,
     * and read when Done is tapped.
     */
    private var colorCode: Int = Color.WHITE

    fun setOnDoneListener(listener: (inputText: String, colorCode: Int) -> Unit) {
        onDoneListener = listener
    }

    override fun onStart() {
        super.onStart()
        // Set here because the window exists once the dialog has started: full width, no window
        // background so the layout's own shows, and the keyboard opened for typing.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_text_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editText = view.findViewById<EditText>(R.id.add_text_edit_text)!!
        val doneView = view.findViewById<TextView>(R.id.add_text_done_tv)!!
        val colorRecycler = view.findViewById<RecyclerView>(R.id.add_text_color_picker_recycler_view)!!

        val args = requireArguments()
        // Missing arguments fall back to white and empty text, which is also what the one-argument
        // newInstance passes.
        colorCode = args.getInt(EXTRA_COLOR_CODE, Color.WHITE)
        editText.setText(args.getString(EXTRA_INPUT_TEXT, ""))
        editText.setTextColor(colorCode)

        colorRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        colorRecycler.adapter = ColorPickerAdapter(requireContext()).also { adapter ->
            adapter.setOnColorPickerClickListener { color ->
                colorCode = color
                editText.setTextColor(color)
            }
        }

        doneView.setOnClickListener {
            val inputText = editText.text.toString()
            // an empty text adds nothing
            if (inputText.isNotEmpty()) {
                onDoneListener?.invoke(inputText, colorCode)
            }
            dismiss()
        }
    }

    companion object {
        private const val TAG = "TextEditorDialog"
        private const val EXTRA_INPUT_TEXT = "extra_input_text"
        private const val EXTRA_COLOR_CODE = "extra_color_code"

        /** Shows the dialog to change [inputText] in [colorCode]. */
        fun newInstance(activity: AppCompatActivity, inputText: String, colorCode: Int): TextEditorDialog {
            val dialog = TextEditorDialog()
            dialog.arguments = Bundle().apply {
                putString(EXTRA_INPUT_TEXT, inputText)
                putInt(EXTRA_COLOR_CODE, colorCode)
            }
            // The dialog is already shown here, so callers must not show it again. The done
            // listener is read only when Done is tapped, so setting it after this call is in time.
            dialog.show(activity.supportFragmentManager, TAG)
            return dialog
        }

        /** Shows the dialog for a new text, white at first. */
        fun newInstance(activity: AppCompatActivity): TextEditorDialog {
            return newInstance(activity, "", Color.WHITE)
        }
    }
}
