/*
 * Top-level constants, inlined at compile time wherever the package uses them.
 */
package net.zalnovan.nomaker

/** Product id of the one in-app purchase, which removes ads and unlocks YES mode. */
const val ADS_FREE = "ads_free"
const val TAG = "NoMaker"
