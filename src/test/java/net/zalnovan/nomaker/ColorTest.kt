/*
 * Drives the colour dialogs by typing a hex value and pressing OK. It then checks the O mark's
 * tint, the message's text colour and the stored colour strings.
 */
package net.zalnovan.nomaker

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ColorTest {
    private fun hexField() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText

    private fun pick(hex: String) {
        // Show listeners arrive by looper message; without idling, OK has no click handler and
        // just closes without a pick.
        idle()
        hexField().setText(hex)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun oColourTintsTheMarkAndSeedsTheNextPick() {
        val activity = launch()
        activity.binding.btnColor.performClick()
        pick("#FF0000")
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), activity.binding.imgO.colorFilter)
        // The stored code is compared after parsing because the picker passes eight-digit
        // #AARRGGBB text, #FFFF0000 for red.
        assertEquals(Color.RED, Color.parseColor(activity.colorCode))

        activity.binding.btnColor.performClick()
        // The next dialog opens on that stored colour.
        assertEquals(Color.RED, Color.parseColor(hexField().text.toString()))
    }

    @Test
    fun textColourColoursTheMessage() {
        val activity = launch()
        activity.binding.btnTextColor.performClick()
        pick("#0000FF")
        assertEquals(Color.BLUE, activity.binding.boycottMsg.currentTextColor)
        assertEquals(Color.BLUE, Color.parseColor(activity.textColorCode))
    }
}
