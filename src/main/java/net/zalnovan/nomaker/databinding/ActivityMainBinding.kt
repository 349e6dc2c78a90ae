/*
 * Holds typed references to the views of the inflated main layout. Each view is found once by id
 * under the given root when the object is built. The DataBindingUtil object builds it by
 * reflection through its single View constructor, so that signature must stay. The activity
 * property is the only mutable state.
 */
package net.zalnovan.nomaker.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import net.zalnovan.nomaker.MainActivity
import net.zalnovan.nomaker.R

/** The binding that data binding generates from activity_main: a property per view with an id. */
class ActivityMainBinding(val root: View) {
    /**
     * Kotlin checks each result against the declared non-null view type here, so a missing id or a
     * view of another class fails construction with an exception rather than failing later.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val appTitle: TextView = root.findViewById(R.id.app_title)
    val imgN: ImageView = root.findViewById(R.id.img_n)
    val imgYes: ImageView = root.findViewById(R.id.img_yes)
    val imgO: ImageView = root.findViewById(R.id.img_o)
    val imgOverO: ImageView = root.findViewById(R.id.img_over_o)
    val watermark: ImageView = root.findViewById(R.id.watermark)
    val boycottMsg: EditText = root.findViewById(R.id.boycott_msg)
    val boycottComment: EditText = root.findViewById(R.id.boycott_comment)
    val checkYesNo: RadioGroup = root.findViewById(R.id.check_yes_no)
    val checkYes: RadioButton = root.findViewById(R.id.check_yes)
    val checkNo: RadioButton = root.findViewById(R.id.check_no)
    val btnImport: Button = root.findViewById(R.id.btn_import)
    val btnTextColor: Button = root.findViewById(R.id.btn_text_color)
    val btnColor: Button = root.findViewById(R.id.btn_color)
    val btnScaleType: ImageButton = root.findViewById(R.id.btn_scale_type)
    val btnRotate: Button = root.findViewById(R.id.btn_rotate)
    val btnShare: Button = root.findViewById(R.id.btn_share)
    val version: TextView = root.findViewById(R.id.version)
    val adView: AdView = root.findViewById(R.id.adView)

    /**
     * Starts null, and nothing in this class sets it.
     */
    var activity: MainActivity? = null
}
