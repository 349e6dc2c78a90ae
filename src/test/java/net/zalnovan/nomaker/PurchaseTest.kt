/*
 * Covers the paid YES mode and its purchase flow. An unbought YES choice falls back to NO and
 * opens the purchase sheet, while a bought flag lets YES show. Billing callbacks toast or confirm,
 * and a stored or completed purchase hides the watermark and banner.
 */
package net.zalnovan.nomaker

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    @Test
    fun yesUnboughtGoesBackToNoAndOpensThePurchaseSheet() {
        val binding = launch().binding
        binding.checkYes.performClick()
        assertTrue(binding.checkNo.isChecked)
        assertEquals(View.VISIBLE, binding.imgN.visibility)
        assertEquals(View.GONE, binding.imgYes.visibility)
        assertEquals(string(R.string.mode_no), binding.appTitle.text.toString())

        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        // The purchase sheet reuses the changelog sheet's tv_version id for its title.
        assertEquals(string(R.string.payment_title), sheet.findViewById<TextView>(R.id.tv_version)!!.text.toString())
        // The negative button closes the sheet without buying.
        sheet.findViewById<View>(R.id.btn_negative)!!.performClick()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun watermarkOpensThePurchaseSheet() {
        launch().binding.watermark.performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing && sheet.findViewById<View>(R.id.btn_positive) != null)
    }

    @Test
    fun yesBoughtShowsTheYesMark() {
        val activity = launch()
        // The flag is read when YES is chosen, so setting it after launch is enough.
        activity.storage.setPurchasedAds(true)
        activity.binding.checkYes.performClick()
        assertTrue(activity.binding.checkYes.isChecked)
        assertEquals(View.VISIBLE, activity.binding.imgYes.visibility)
        assertEquals(View.GONE, activity.binding.imgN.visibility)
        assertEquals(string(R.string.mode_yes), activity.binding.appTitle.text.toString())
    }

    @Test
    fun billingErrorsToastTheirCodeOrTheCancellation() {
        val activity = launch()
        // Code 5 toasts its number, while 1, the billing API's user-cancelled code, gets the
        // cancellation message.
        activity.onBillingError(5, null)
        assertEquals(string(R.string.purchase_error_code, 5), ShadowToast.getTextOfLatestToast())
        activity.onBillingError(1, null)
        assertEquals(string(R.string.cancel_purchase), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun productPurchasedShowsTheSuccessDialog() {
        // Null purchase details are accepted; the product id alone brings the success dialog.
        launch().onProductPurchased(ADS_FREE, null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(string(R.string.purchase_successful), shadowOf(dialog).message.toString())
    }

    @Test
    fun purchaseResultOkHidesWatermarkAndBanner() {
        val activity = launch()
        // With no purchase stored, this result alone hides both.
        shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_OK, null)
        assertEquals(View.GONE, activity.binding.watermark.visibility)
        assertEquals(View.GONE, activity.binding.adView.visibility)
    }

    @Test
    fun storedPurchaseHidesWatermarkAndBannerAtStart() {
        // The first launch only stores the flag; the second reads it during startup.
        launch().storage.setPurchasedAds(true)
        val binding = launch().binding
        assertEquals(View.GONE, binding.watermark.visibility)
        assertEquals(View.GONE, binding.adView.visibility)
    }
}
