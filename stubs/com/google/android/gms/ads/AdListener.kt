// Stand-in for the Mobile Ads AdListener (the ads SDK is not served here).
package com.google.android.gms.ads

/**
 * Only onAdClosed here; the SDK class also has onAdLoaded and others.
 */
open class AdListener {
    open fun onAdClosed() {}
}
