/*
 * Covers the main screen's start state, the guided tour and its opt-out, tool long-press hints,
 * the once-per-version changelog sheet and the double back press to leave. Each launch within a
 * test runs in the same test application, so preferences written by one launch are read by the
 * next.
 */
package net.zalnovan.nomaker

import android.view.View
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The tour draws TapTargetView overlays into the decor view, so finding one means a tour step
     * is on screen.
     */
    private fun touring(activity: MainActivity) = views(activity.window.decorView).any { it is TapTargetView }

    @Test
    fun startShowsTheNoScreenWithAdsAndVersion() {
        val binding = launch().binding
        assertTrue(binding.checkNo.isChecked)
        assertEquals(View.VISIBLE, binding.imgN.visibility)
        assertEquals(View.GONE, binding.imgYes.visibility)
        assertEquals(View.GONE, binding.imgO.visibility)
        assertTrue(binding.imgOverO.drawable is RoundedBitmapDrawable)
        assertEquals(string(R.string.mode_no), binding.appTitle.text.toString())
        assertEquals("v2.1.0", binding.version.text.toString())
        assertEquals(View.VISIBLE, binding.watermark.visibility)
        assertEquals(View.VISIBLE, binding.adView.visibility)
    }

    @Test
    fun tourStartsUntilCancelledAndHelpRestartsIt() {
        val first = launch()
        assertTrue(touring(first))
        first.initialHelpSequence.cancel()
        // Idle so the cancel's saved flag and message are in place before checking.
        idle()
        assertTrue(first.sharedPreferences.getBoolean(first.NO_HELP, false))
        assertTrue(showsText(first.window.decorView, string(R.string.help_canceled)))

        // NO_HELP survives from the first launch, so this launch starts without the tour.
        val next = launch()
        assertFalse(touring(next))
        shadowOf(next).clickMenuItem(R.id.app_bar_help)
        idle()
        assertTrue(touring(next))
    }

    @Test
    fun longPressOnAToolToastsItsTitle() {
        launch().binding.btnRotate.performLongClick()
        assertEquals(string(R.string.taptarget_graph_16_title), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changelogShowsOncePerVersion() {
        launch()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertEquals(string(R.string.app_name) + " 2.1.0", sheet.findViewById<TextView>(R.id.tv_version)!!.text.toString())
        val note = sheet.findViewById<TextView>(R.id.content)!!.text.toString()
        // No angle bracket left means the note's markup was rendered, not shown as text.
        assertTrue(note.startsWith("2.1.0") && !note.contains("<"))

        launch()
        // getShownDialogs counts every dialog of the test, so one means the second launch showed
        // none.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val activity = launch()
        activity.onBackPressed()
        assertEquals(string(R.string.press_back), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The second press follows at once, well inside the two-second window.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
