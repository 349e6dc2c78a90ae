// Stand-in for the colour picker library's dialog (not served here): the user types a colour in a
// hex field and confirms; the listener gets the colour and its hex. A hex that does not parse keeps
// the dialog open with an error on the field.
package com.azeesoft.lib.colorpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.widget.EditText

class ColorPickerDialog private constructor(context: Context) {
    interface OnColorPickedListener {
        fun onColorPicked(color: Int, hexVal: String?)
    }

    private val hexField = EditText(context).apply { setSingleLine() }
    private var listener: OnColorPickedListener? = null
    /**
     * Only a typed hex field here; the library's dialog also offers a visual colour picker.
     */
    private val dialog: AlertDialog = AlertDialog.Builder(context)
        .setTitle("#RRGGBB")
        .setView(hexField)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create()

    init {
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val color = try {
                    Color.parseColor(hexField.text.toString().trim())
                } catch (e: IllegalArgumentException) {
                    hexField.error = "Not a colour"
                    return@setOnClickListener
                }
                listener?.onColorPicked(color, hex(color))
                dialog.dismiss()
            }
        }
    }

    fun setOnColorPickedListener(listener: OnColorPickedListener) {
        this.listener = listener
    }

    /** The colour the dialog opens on. */
    fun setHexaDecimalTextColor(color: Int) {
        hexField.setText(hex(color))
    }

    fun show() = dialog.show()

    private fun hex(color: Int) = String.format("#%08X", color)

    companion object {
        @JvmStatic
        fun createColorPickerDialog(context: Context) = ColorPickerDialog(context)
    }
}
