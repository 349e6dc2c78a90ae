/*
 * Shared helpers for the tests: launching MainActivity, draining the main looper, reading strings
 * and searching the view tree.
 */
package net.zalnovan.nomaker

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity as the launcher does and lets the main looper run. */
fun launch(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Dialogs and listeners posted during startup only appear after this idle.
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun string(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

/** The views under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/**
 * Matches the whole text exactly, not a substring.
 */
fun showsText(root: View, text: String) = views(root).any { it is TextView && it.text.toString() == text }
