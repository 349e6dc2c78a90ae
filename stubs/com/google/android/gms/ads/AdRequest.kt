// Stand-in for the Mobile Ads AdRequest (the ads SDK is not served here): it carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    /**
     * No setters here, unlike the SDK builder's addKeyword and others.
     */
    class Builder {
        fun build() = AdRequest()
    }
}
