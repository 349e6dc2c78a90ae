// Stand-in for androidx.databinding.DataBindingUtil (data binding is not served here): it sets the
// layout on the activity and hands back the binding class written for that layout.
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    /** activity_main gives <package>.databinding.ActivityMainBinding, built over the layout's root view. */
    @Suppress("UNCHECKED_CAST")
    fun <T> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val name = activity.resources.getResourceEntryName(layoutId).split('_')
            .joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
        return Class.forName(activity.packageName + ".databinding." + name)
            .getConstructor(View::class.java).newInstance(root) as T
    }
}
