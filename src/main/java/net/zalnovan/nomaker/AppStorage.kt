/*
 * Reads and writes one boolean, key purchasedAds, in the default shared preferences; it reads
 * false until first set.
 */
package net.zalnovan.nomaker

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** Keeps the ADS_FREE purchase flag in the app's default shared preferences. */
class AppStorage(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun purchasedAds(): Boolean = preferences.getBoolean(PURCHASED_ADS, false)

    fun setPurchasedAds(purchased: Boolean) {
        // apply() changes memory at once and disk later, so purchasedAds() sees the value
        // immediately.
        preferences.edit().putBoolean(PURCHASED_ADS, purchased).apply()
    }

    companion object {
        const val PURCHASED_ADS = "purchasedAds"
    }
}
