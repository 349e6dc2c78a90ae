/*
 * Checks the interstitial cadence. Shares build a counter, FULL_AD_CHARGE in the activity's
 * preferences, and the third share shows the ad and resets the counter. A bought user's shares
 * neither count nor show ads.
 */
package net.zalnovan.nomaker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Test
    fun everyThirdShareShowsAnInterstitialThatReloadsWhenClosed() {
        val activity = launch()
        activity.binding.btnShare.performClick()
        activity.binding.btnShare.performClick()
        // The interstitial is an AlertDialog, so null means no ad yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(2, activity.sharedPreferences.getInt(activity.FULL_AD_CHARGE, 0))

        activity.binding.btnShare.performClick()
        val ad = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(ad.isShowing)
        assertEquals(0, activity.sharedPreferences.getInt(activity.FULL_AD_CHARGE, 0))
        ad.dismiss()
        // The dismiss listener runs from a main-looper message and idling delivers it; isLoaded
        // true afterwards shows the activity loaded a new ad on close.
        idle()
        assertTrue(activity.interstitialAd.isLoaded)
    }

    @Test
    fun boughtUsersSharesAreNotCounted() {
        val activity = launch()
        activity.storage.setPurchasedAds(true)
        repeat(3) { activity.binding.btnShare.performClick() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, activity.sharedPreferences.getInt(activity.FULL_AD_CHARGE, 0))
    }
}
