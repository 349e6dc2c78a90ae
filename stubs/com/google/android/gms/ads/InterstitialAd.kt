// Stand-in for the Mobile Ads interstitial (the ads SDK is not served here): loadAd loads at once,
// show() opens a plain dialog, and closing it unloads the ad and tells the listener.
package com.google.android.gms.ads

import android.app.AlertDialog
import android.content.Context

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Loads at once, no onAdLoaded; the SDK loads asynchronously.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        AlertDialog.Builder(context)
            .setMessage("Ad")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                isLoaded = false
                adListener?.onAdClosed()
            }
            .show()
    }
}
