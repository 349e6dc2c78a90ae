/*
 * Builds a square share image from a yes/no mark, an overlay photo, a coloured message and a one-
 * or two-line comment, then saves it as a PNG in the cache directory and offers it through a share
 * chooser. onCreate wires every control. The handlers share state: originImage with its circular
 * drawable, scaleType, and the two hex colour strings, and the share handler reads all of these
 * when it draws. Whether the ADS_FREE product is owned comes from BillingProcessor callbacks and
 * is stored in AppStorage; it controls the watermark, the banner, the interstitial and access to
 * yes mode. SharedPreferences remembers the help-tour flag, the last seen version code and an
 * interstitial counter.
 */
package net.zalnovan.nomaker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.databinding.DataBindingUtil
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants.BILLING_RESPONSE_RESULT_USER_CANCELED
import com.anjlab.android.iab.v3.TransactionDetails
import com.azeesoft.lib.colorpicker.ColorPickerDialog
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTarget.forView
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import net.zalnovan.nomaker.databinding.ActivityMainBinding
import net.zalnovan.nomaker.utils.MyUtils

/**
 * The activity is also the billing handler, so purchase events come back to the callbacks near the
 * end of the class and update AppStorage.
 */
class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {
    lateinit var binding : ActivityMainBinding
    lateinit var sharedPreferences: SharedPreferences
    lateinit var bp: BillingProcessor
    lateinit var storage:AppStorage
    lateinit var interstitialAd: InterstitialAd
    lateinit var initialHelpSequence: TapTargetSequence
    lateinit var gmSansBold:Typeface
    lateinit var gmSansMedium:Typeface
    lateinit var notoSans:Typeface
    /**
     * The current overlay photo. Rotate and gallery import replace it, and each time
     * originImageCircle must be rebuilt from it so the preview and the share image match.
     */
    lateinit var originImage:Bitmap
    /**
     * A rounded drawable made from originImage and used in full mode. It never follows originImage
     * by itself, so every code path that replaces the bitmap creates it again.
     */
    lateinit var originImageCircle:RoundedBitmapDrawable
    /**
     * Milliseconds in which a second back press closes the activity.
     */
    val FINISH_INTERVAL_TIME:Long = 2000
    /**
     * Request code for the gallery chooser, matched again in onActivityResult.
     */
    val PICK_FROM_GALLERY = 7
    /**
     * A single fixed name, so each share overwrites the previous image in cacheDir.
     */
    val TEMP_FILE_NAME = "BoycottImageTemp.png"
    /**
     * scaleType is always one of these two values. FULL shows the circular photo at 80dp with the
     * ring hidden. SMALL shows the square photo at 50dp inside a visible, tinted ring.
     */
    val SCALETYPE_FULL = 3
    val SCALETYPE_SMALL = 4
    /**
     * Preference keys: the help-tour-done flag, the last version code that showed the changelog,
     * and the count of shares since the last interstitial.
     */
    val NO_HELP = "no_help"
    val LAST_VERSION = "lastVersion"
    val FULL_AD_CHARGE = "fullAdCharge"


    /**
     * Starts at 0, so the first back press gives a huge interval and only shows the toast.
     */
    var backPressedTime : Long = 0
    /**
     * Hex strings from the colour pickers. Both start as black and are read with Color.parseColor
     * when drawing the share image and when seeding the pickers.
     */
    var colorCode = "#000000"
    var textColorCode = "#000000"
    var scaleType=SCALETYPE_FULL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)




        // The binding must exist before any view below is touched.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)


        // Exposes the activity to expressions in the layout.
        binding.activity = this

        setSupportActionBar(binding.toolbar)

        // Preferences file named after the package, in private mode.
        sharedPreferences = getSharedPreferences(packageName+"_preferences", Context.MODE_PRIVATE)
        storage = AppStorage(this)
        // The fonts are loaded once and used both for the on-screen views and for text drawn on
        // the share canvas.
        gmSansBold = Typeface.createFromAsset(assets,  "fonts/gmsans_bold.otf");
        gmSansMedium = Typeface.createFromAsset(assets,  "fonts/gmsans_medium.otf");
        notoSans = Typeface.createFromAsset(assets,  "fonts/notoSans.otf");

        // initialize starts the billing connection. Its result arrives in onBillingInitialized,
        // which only writes the purchase flag to storage.
        bp = BillingProcessor(this,getString(R.string.iab_license), this)
        bp.initialize()
        bp.loadOwnedPurchasesFromGoogle()
        val adRequest = AdRequest.Builder()
        // Loads an interstitial ahead of time so displayAd can show it as soon as share is
        // pressed.
        setFullAd()

        binding.adView.loadAd(adRequest.build())

        binding.boycottMsg.typeface = notoSans
        binding.boycottComment.typeface = gmSansMedium
        binding.appTitle.typeface = gmSansBold
        binding.checkYes.typeface = gmSansMedium
        binding.checkNo.typeface = gmSansMedium
        binding.btnShare.typeface = gmSansMedium

        // A long press on each tool button shows the same title string as that button's tour step,
        // centred horizontally, as a tooltip.
        binding.btnImport.setOnLongClickListener {
            var toast = Toast.makeText(this,R.string.taptarget_graph_12_title,Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_HORIZONTAL,0,0)
            toast.show()
            true
        }
        binding.btnTextColor.setOnLongClickListener {
            var toast = Toast.makeText(this,R.string.taptarget_graph_13_title,Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_HORIZONTAL,0,0)
            toast.show()
            true
        }
        binding.btnColor.setOnLongClickListener {
            var toast = Toast.makeText(this,R.string.taptarget_graph_14_title,Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_HORIZONTAL,0,0)
            toast.show()
            true
        }
        binding.btnScaleType.setOnLongClickListener {
            var toast = Toast.makeText(this,R.string.taptarget_graph_15_title,Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_HORIZONTAL,0,0)
            toast.show()
            true
        }
        binding.btnRotate.setOnLongClickListener {
            var toast = Toast.makeText(this,R.string.taptarget_graph_16_title,Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_HORIZONTAL,0,0)
            toast.show()
            true
        }
        // Default overlay photo. The corner radius is half the longer side, so a 400x300 bitmap
        // gets a radius of 200f.
        originImage = BitmapFactory.decodeResource(resources, R.drawable.ronaldo)
        originImageCircle = RoundedBitmapDrawableFactory.create(resources, originImage)
        originImageCircle.cornerRadius = (Math.max(originImage.width, originImage.height) / 2.0f)
        originImageCircle.setAntiAlias(true);
        binding.imgOverO.setImageDrawable(originImageCircle)

        // Six tour steps in order, with ids 11 to 16: the yes/no group with a larger radius of 90,
        // then the import, text colour, fill colour, scale and rotate buttons with radius 50.
        initialHelpSequence = TapTargetSequence(this)
            .targets(
                forView(
                    binding.checkYesNo,
                    getString(R.string.taptarget_graph_11_title),
                    getString(R.string.taptarget_graph_11_desc)
                ).id(11)
                    .outerCircleAlpha(0.9F)
                    .outerCircleColor(R.color.gray)
                    .transparentTarget(false)
                    .tintTarget(true)
                    .targetCircleColor(R.color.black)
                    .targetRadius(90)
                    .titleTextSize(30)
                    .descriptionTextAlpha(1.0F)
                    .descriptionTextSize(15)
                    .textColor(android.R.color.black)
                    .cancelable(true)
                    .drawShadow(false),
                forView(
                    binding.btnImport,
                    getString(R.string.taptarget_graph_12_title),
                    getString(R.string.taptarget_graph_12_desc)
                ).id(12)
                    .outerCircleAlpha(0.9F)
                    .outerCircleColor(R.color.gray)
                    .transparentTarget(false)
                    .tintTarget(true)
                    .targetCircleColor(R.color.black)
                    .targetRadius(50)
                    .titleTextSize(30)
                    .descriptionTextAlpha(1.0F)
                    .descriptionTextSize(15)
                    .textColor(android.R.color.black)
                    .cancelable(true)
                    .drawShadow(false),
                forView(
                    binding.btnTextColor,
                    getString(R.string.taptarget_graph_13_title),
                    getString(R.string.taptarget_graph_13_desc)
                ).id(13)
                    .outerCircleAlpha(0.9F)
                    .outerCircleColor(R.color.gray)
                    .transparentTarget(false)
                    .tintTarget(true)
                    .targetCircleColor(R.color.black)
                    .targetRadius(50)
                    .titleTextSize(30)
                    .descriptionTextAlpha(1.0F)
                    .descriptionTextSize(15)
                    .textColor(android.R.color.black)
                    .cancelable(true)
                    .drawShadow(false),
                forView(
                    binding.btnColor,
                    getString(R.string.taptarget_graph_14_title),
                    getString(R.string.taptarget_graph_14_desc)
                ).id(14)
                    .outerCircleAlpha(0.9F)
                    .outerCircleColor(R.color.gray)
                    .transparentTarget(false)
                    .tintTarget(true)
                    .targetCircleColor(R.color.black)
                    .targetRadius(50)
                    .titleTextSize(30)
                    .descriptionTextAlpha(1.0F)
                    .descriptionTextSize(15)
                    .textColor(android.R.color.black)
                    .cancelable(true)
                    .drawShadow(false),
                forView(
                    binding.btnScaleType,
                    getString(R.string.taptarget_graph_15_title),
                    getString(R.string.taptarget_graph_15_desc)
                ).id(15)
                    .outerCircleAlpha(0.9F)
                    .outerCircleColor(R.color.gray)
                    .transparentTarget(false)
                    .tintTarget(true)
                    .targetCircleColor(R.color.black)
                    .targetRadius(50)
                    .titleTextSize(30)
                    .descriptionTextAlpha(1.0F)
                    .descriptionTextSize(15)
                    .textColor(android.R.color.black)
                    .cancelable(true)
                    .drawShadow(false),
                forView(
                    binding.btnRotate,
                    getString(R.string.taptarget_graph_16_title),
                    getString(R.string.taptarget_graph_16_desc)
                ).id(16)
                    .outerCircleAlpha(0.9F)
                    .outerCircleColor(R.color.gray)
                    .transparentTarget(false)
                    .tintTarget(true)
                    .targetCircleColor(R.color.black)
                    .targetRadius(50)
                    .titleTextSize(30)
                    .descriptionTextAlpha(1.0F)
                    .descriptionTextSize(15)
                    .textColor(android.R.color.black)
                    .cancelable(true)
                    .drawShadow(false)
            )
            .listener(object: TapTargetSequence.Listener{
                // Finishing and cancelling both set NO_HELP, so the tour no longer starts by
                // itself. The help menu item still starts it.
                override fun onSequenceFinish() {
                    sharedPreferences.edit().putBoolean(NO_HELP, true).apply()
                }
                override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
                    // After every step a long toast shows the taptarget_outside string.
                    Toast.makeText(applicationContext, getString(R.string.taptarget_outside), Toast.LENGTH_LONG)
                        .show();
                }
                override fun onSequenceCanceled(lastTarget: TapTarget?) {
                    sharedPreferences.edit().putBoolean(NO_HELP, true).apply()
                    Snackbar.make(window.decorView.rootView, getString(R.string.help_canceled), Snackbar.LENGTH_LONG).show()
                }
            })
        // Starts automatically only while the NO_HELP flag is unset or false.
        if (!sharedPreferences.getBoolean(NO_HELP, false)) initialHelpSequence.start()

        // Purchase bottom sheet, built once and reused by the yes-mode check and by a tap on the
        // watermark.
        val iabDialog = BottomSheetDialog(this)
        // Inflated against a throwaway LinearLayout with attachToRoot false, so layout parameters
        // resolve but the view stays detached until setContentView below.
        val iabView: View = iabDialog.getLayoutInflater().inflate(R.layout.dialog_iab, LinearLayout(applicationContext), false)
        iabView.apply{
            val tvVersion = findViewById<TextView>(R.id.tv_version)
            val tvMessage = findViewById<TextView>(R.id.content)
            val tvPositive = findViewById<TextView>(R.id.btn_positive_text)
            val tvNegative = findViewById<TextView>(R.id.btn_negative_text)
            val btnPositive = findViewById<LinearLayout>(R.id.btn_positive)
            val btnNegative = findViewById<LinearLayout>(R.id.btn_negative)
            tvVersion.typeface = gmSansBold
            tvMessage.typeface = gmSansMedium
            tvPositive.typeface = gmSansMedium
            tvNegative.typeface = gmSansMedium
            tvVersion.text = getString(R.string.payment_title)
            tvMessage.text= getString(R.string.payment_message)


            // Starts the purchase flow. The outcome comes back through onActivityResult, which
            // passes it to handleActivityResult, and through onProductPurchased or onBillingError.
            btnPositive.setOnClickListener {
                bp.purchase(
                    this@MainActivity,
                    ADS_FREE
                )
            }
            btnNegative.setOnClickListener { iabDialog.dismiss() }
        }

        iabDialog.setContentView(iabView);

        // Initial visibility comes from the stored flag. After this it changes only in
        // onActivityResult, not in the billing callbacks.
        if(storage.purchasedAds()){
            binding.watermark.visibility = View.GONE
            binding.adView.visibility = View.GONE
        }
        else{
            binding.watermark.visibility = View.VISIBLE
            binding.adView.visibility = View.VISIBLE
        }
        // Consumes the long press and does nothing.
        binding.appTitle.setOnLongClickListener {

            true
        }
        // Yes mode needs the purchase. Otherwise check(R.id.check_no) sets the selection back to
        // no, which runs this listener again through the else branch, and then the purchase sheet
        // opens.
        binding.checkYesNo.setOnCheckedChangeListener { radioGroup, checkedId ->
            when(checkedId){
                R.id.check_yes->{
                    if(storage.purchasedAds()) {
                        binding.imgYes.visibility = View.VISIBLE
                        binding.imgN.visibility = View.GONE
                        binding.appTitle.setText(getString(R.string.mode_yes))
                    }
                    else{
                        binding.checkYesNo.check(R.id.check_no)
                        iabDialog.show()
                    }

                }
                else->{
                    binding.imgN.visibility = View.VISIBLE
                    binding.imgYes.visibility = View.GONE
                    binding.appTitle.setText(getString(R.string.mode_no))
                }
            }
        }

        binding.watermark.setOnClickListener {
            iabDialog.show()
        }

        // Two separate picker dialogs, so each keeps its own listener and target.
        val colorPickerDialog = ColorPickerDialog.createColorPickerDialog(this)
        val textColorPickerDialog = ColorPickerDialog.createColorPickerDialog(this)
        colorPickerDialog.setOnColorPickedListener(object: ColorPickerDialog.OnColorPickedListener{
            override fun onColorPicked(color: Int, hexVal: String?) {
                // Keeps the hex string for the share rendering and for seeding this picker next
                // time. A null hexVal throws here.
                colorCode=hexVal!!
                // Only tints the on-screen ring. The share image applies the same colour with a
                // PorterDuff filter.
                binding.imgO.setColorFilter(color);
            }
        })
        textColorPickerDialog.setOnColorPickedListener(object: ColorPickerDialog.OnColorPickedListener{
            override fun onColorPicked(color: Int, hexVal: String?) {
                textColorCode=hexVal!!
                binding.boycottMsg.setTextColor(color)
            }
        })
        binding.btnColor.setOnClickListener {
            // Seeds the picker's hex text colour with the colour currently chosen.
            colorPickerDialog.setHexaDecimalTextColor(Color.parseColor(colorCode))
            colorPickerDialog.show()
        }
        binding.btnTextColor.setOnClickListener {
            textColorPickerDialog.setHexaDecimalTextColor(Color.parseColor(textColorCode))
            textColorPickerDialog.show()
        }

        // Switches between the two modes. Changing layoutParams needs requestLayout so the new
        // 50dp or 80dp size takes effect. SMALL shows the raw bitmap and the ring, FULL shows the
        // circular drawable and hides the ring.
        binding.btnScaleType.setOnClickListener {
            if(scaleType==SCALETYPE_FULL){
                scaleType=SCALETYPE_SMALL
                binding.btnScaleType.setImageResource(R.drawable.ic_smaller_size)
                binding.imgOverO.layoutParams.width = dpToPx(50)
                binding.imgOverO.layoutParams.height = dpToPx(50)
                binding.imgOverO.requestLayout()
                binding.imgOverO.setImageBitmap(originImage)
                binding.imgO.visibility=View.VISIBLE
            }else if(scaleType==SCALETYPE_SMALL){
                scaleType=SCALETYPE_FULL
                binding.btnScaleType.setImageResource(R.drawable.ic_bigger_size)
                binding.imgOverO.layoutParams.width = dpToPx(80)
                binding.imgOverO.layoutParams.height = dpToPx(80)
                binding.imgOverO.requestLayout();

                binding.imgOverO.setImageDrawable(originImageCircle)
                binding.imgO.visibility=View.GONE
            }

        }

        binding.btnImport.setOnClickListener {
            // The picker opens only once WRITE_EXTERNAL_STORAGE is granted. Otherwise the request
            // uses code 0, and a grant makes onRequestPermissionsResult open the same picker.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            {
                val intent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"
                // Asks the picker for PNG output through the outputFormat extra.
                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString())
                startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.choose_image)),
                    PICK_FROM_GALLERY
                )
            }
            else{
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {

                }

                // Code 0 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0)
            }

        }
        // Each press turns the photo 90 degrees counter-clockwise and replaces originImage, so
        // width and height swap, for example 400x300 becomes 300x400. The circle is rebuilt, and
        // the preview gets whichever form the current mode uses.
        binding.btnRotate.setOnClickListener {
            val matrix = Matrix()
            matrix.postRotate(-90f)

            originImage= Bitmap.createBitmap(originImage, 0, 0, originImage.width, originImage.height, matrix, true);
            originImageCircle = RoundedBitmapDrawableFactory.create(resources, originImage)
            originImageCircle.cornerRadius = (Math.max(originImage.width, originImage.height) / 2.0f)
            originImageCircle.setAntiAlias(true);
            if(scaleType==SCALETYPE_FULL){
                binding.imgOverO.setImageDrawable(originImageCircle)
            }else if(scaleType==SCALETYPE_SMALL){
                binding.imgOverO.setImageBitmap(originImage)
            }
        }
        binding.btnShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The ad counter goes up on every press, before the permission check, so a press
                // without permission still counts.
                if (!storage.purchasedAds()) {
                    displayAd()
                }
                if (ContextCompat.checkSelfPermission(this@MainActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    // Fixed 900x900 canvas. All positions below are pixels on it.
                    var canvasResult: Bitmap =
                        Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
                    val paint = Paint()
                    val canvas = Canvas(canvasResult)
                    // Scaled sizes: the yes mark 600x240, the no mark, the ring and the full-mode
                    // circle 240x240, the photo 150x150 and the logo 180x180.
                    var imageMarkBitmapYes = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(resources, R.drawable.img_yes), 600, 240, true
                    );
                    var imageMarkBitmapN = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(resources, R.drawable.img_n), 240, 240, true
                    );
                    var imageMarkBitmapO = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(resources, R.drawable.img_o), 240, 240, true
                    );
                    var imageBitmapO = Bitmap.createScaledBitmap(
                        originImage,150,150, true
                    )
                    var watermark = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(resources, R.drawable.ic_logo), 180, 180, true
                    );
                    paint.setColor(Color.WHITE)
                    // Fills the whole canvas with white first, because a new ARGB bitmap is
                    // transparent.
                    canvas.drawRect(0F, 0F, 900F, 900F, paint);
                    val checkedRadioButtonId = binding.checkYesNo.checkedRadioButtonId

                    // Yes layout: the mark spans x 15 to 615 and the photo group x 645 to 885, at
                    // y 150 to 390. The 15 px margins on both sides centre it on 900.
                    if (checkedRadioButtonId == R.id.check_yes) {
                        canvas.drawBitmap(imageMarkBitmapYes,15F,150F,paint)
                        if(scaleType==SCALETYPE_SMALL){
                            // SRC_IN paints colorCode over the ring's opaque pixels and keeps its
                            // alpha. The filter is set back to null before the photo so the photo
                            // keeps its own colours.
                            paint.colorFilter = PorterDuffColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC_IN);
                            canvas.drawBitmap(imageMarkBitmapO,645F,150F,paint)

                            paint.colorFilter = null
                            // 690,195 puts the 150 px photo 45 px inside the 240 px ring on each
                            // side: 645+45=690 and 690+150+45=885.
                            canvas.drawBitmap(imageBitmapO,690F,195F,paint)

                        }
                        else if(scaleType==SCALETYPE_FULL){
                            paint.colorFilter = null
                            // setBounds gives the circular drawable its 240x240 place on the
                            // canvas before draw.
                            originImageCircle.setBounds(645,150,885,390)
                            originImageCircle.draw(canvas)
                        }


                    } else {
                        // No layout: the mark spans x 195 to 435 and the photo group x 465 to 705.
                        // Both outer margins are 195 px (900-705), so the group is centred.
                        canvas.drawBitmap(imageMarkBitmapN,195F,150F,paint)
                        if(scaleType==SCALETYPE_SMALL){

                            paint.colorFilter = PorterDuffColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC_IN);
                            canvas.drawBitmap(imageMarkBitmapO,465F,150F,paint)

                            paint.colorFilter = null
                            canvas.drawBitmap(imageBitmapO,510F,195F,paint)

                        }
                        else if(scaleType==SCALETYPE_FULL){
                            paint.colorFilter = null
                            originImageCircle.setBounds(465,150,705,390)
                            originImageCircle.draw(canvas)

                        }
                    }
                    //워터마크 추가
                    paint.setAlpha(percentToAlpha(50))
                    // Integer math makes 50 percent alpha 127. The 180 px logo sits at 690 to 870
                    // in the bottom-right and is drawn only without the purchase.
                    if(!storage.purchasedAds()){
                        canvas.drawBitmap(watermark,690F,690F,paint)
                    }

                    // Back to full opacity before the text.
                    paint.setAlpha(percentToAlpha(100))

                    // The message is centred on x 450 because textAlign is CENTER, with its
                    // baseline at y 504.
                    paint.setColor(Color.parseColor(textColorCode))
                    paint.textSize = 54F
                    paint.textAlign = Align.CENTER
                    paint.typeface = notoSans
                    canvas.drawText(
                         binding.boycottMsg.text.toString(),
                        (canvas.width / 2).toFloat(),
                        504F,
                        paint
                    )

                    // The comment is always black at 72 px, whatever colour was picked.
                    paint.setColor(Color.BLACK)
                    paint.textSize = 72F
                    paint.typeface = gmSansMedium

                    // The single-line test uses the TextView's laid-out line count, but the lines
                    // drawn come from splitting on newlines. One line goes at baseline
                    // 900-150-36=714. Otherwise at most the first two pieces go at baselines 678
                    // and 750.
                    val text: List<String> =  binding.boycottComment.text.toString().split("\n")
                    if ( binding.boycottComment.lineCount == 1) {
                        canvas.drawText(
                             binding.boycottComment.text.toString(),
                            (canvas.width / 2).toFloat(),
                            canvas.height - 150 - 36F,
                            paint
                        )
                    } else {
                        for (i in 0 until minOf(text.size, 2)) {
                            canvas.drawText(
                                text[i],
                                (canvas.width / 2).toFloat(),
                                canvas.height - 150 - 72F + 72F * i,
                                paint
                            )
                        }
                    }
                    // Saved in cacheDir under the fixed name, so each share replaces the last
                    // file.
                    val savedImage = File(cacheDir, TEMP_FILE_NAME)
                    Log.d(TAG,"path: ${savedImage.path}")
                    val photoURI: Uri?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoURI = FileProvider.getUriForFile(
                            this@MainActivity,
                            "net.zalnovan.nomaker.fileprovider", savedImage
                        )
                    } else {
                        photoURI = Uri.fromFile(savedImage)
                    }
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/png"
                    // The PNG is fully written and closed before the chooser starts, so the
                    // receiving app reads a complete file. PNG is lossless, so the quality value
                    // 100 has no effect.
                    val out = FileOutputStream(savedImage)
                    canvasResult.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.close()
                    getIntent().putExtra(MediaStore.EXTRA_OUTPUT, savedImage.path)
                    intent.putExtra(Intent.EXTRA_STREAM, photoURI)

                    // Refreshes the preview after drawing. In full mode the circular drawable is
                    // rebuilt from originImage, because the one used on the canvas now has canvas
                    // bounds.
                    if(scaleType==SCALETYPE_SMALL){
                        binding.imgOverO.setImageBitmap(originImage)
                    }
                    else if(scaleType==SCALETYPE_FULL){
                        originImageCircle = RoundedBitmapDrawableFactory.create(resources, originImage)
                        originImageCircle.cornerRadius = (Math.max(originImage.width, originImage.height) / 2.0f)
                        originImageCircle.setAntiAlias(true);
                        binding.imgOverO.setImageDrawable(originImageCircle)
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                }
                else{
                    // Without permission, the snackbar action asks again with code 1, and a grant
                    // clicks share again in onRequestPermissionsResult.
                    Snackbar.make(v,getString(R.string.allow_permission),Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.allow),
                            View.OnClickListener {
                                ActivityCompat.requestPermissions(this@MainActivity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    1)
                            }).show()
                }
            }
        })
        // The version code drives the changelog. On P and later the long code is cut to an Int.
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pInfo.longVersionCode.toInt()
        else
            @Suppress("DEPRECATION")
            pInfo.versionCode

        // Runs once for each higher version code, including the first launch, because the stored
        // default is 0. The new code is saved before the sheet is shown.
        if (versionCode > sharedPreferences.getInt(LAST_VERSION, 0)) { //When meet new version
            sharedPreferences.edit().putInt(LAST_VERSION, versionCode).apply()

            val changelogDialog = BottomSheetDialog(this)
            val changelogView: View = changelogDialog.getLayoutInflater().inflate(R.layout.dialog_changelog, LinearLayout(applicationContext), false)
            changelogView.apply {
                val tvVersion = findViewById<TextView>(R.id.tv_version)
                val tvMessage = findViewById<TextView>(R.id.content)
                tvVersion.typeface = gmSansBold
                tvMessage.typeface = gmSansMedium
                tvVersion.text = getString(R.string.app_name) + " " + pInfo.versionName
                // The raw changelog text is read and shown as HTML through MyUtils.
                tvMessage.setText(MyUtils.fromHtml(MyUtils.readTextFromRaw(resources, R.raw.changelog)))

            }
            changelogDialog.setContentView(changelogView);
            changelogDialog.show();
        }

        binding.version.text = "v" + pInfo.versionName
        binding.version.typeface = gmSansBold
    }

    /**
     * Reloads owned purchases every time the menu is prepared, and hides the purchase item once
     * ADS_FREE is owned.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        bp.loadOwnedPurchasesFromGoogle()
        if (bp.isPurchased(ADS_FREE)) {
            val itemIab = menu.findItem(R.id.app_bar_iab)
            itemIab.isVisible = false
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Restarts the tour whatever the NO_HELP flag says.
            R.id.app_bar_help -> {
                initialHelpSequence.start()
            }
            R.id.app_bar_iab-> {
                bp.purchase(this, ADS_FREE)
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The billing processor sees each result first. Only results it does not handle reach the
     * gallery branch or the 32459 branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            if (requestCode == PICK_FROM_GALLERY) {
                try {
                    // A cancelled pick with null data, or an undecodable stream, fails a !! check
                    // with a NullPointerException. That is a RuntimeException, so the catch below
                    // shows file_not_chosen. The decoded bitmap is copied as mutable ARGB_8888.
                    val selectedImageUri = data!!.data!!
                    originImage = contentResolver.openInputStream(selectedImageUri).use { BitmapFactory.decodeStream(it) }!!.copy(Bitmap.Config.ARGB_8888, true)
                    originImageCircle = RoundedBitmapDrawableFactory.create(resources, originImage)
                    originImageCircle.cornerRadius = (Math.max(originImage.width, originImage.height) / 2.0f)
                    originImageCircle.setAntiAlias(true);
                    if(scaleType==SCALETYPE_FULL){
                        binding.imgOverO.setImageDrawable(originImageCircle)
                    }else if(scaleType==SCALETYPE_SMALL){
                        binding.imgOverO.setImageBitmap(originImage)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    Toast.makeText(this, "에러 1", Toast.LENGTH_LONG).show()
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                    Toast.makeText(this, getString(R.string.file_not_chosen), Toast.LENGTH_LONG)
                        .show()
                }
            } else if (requestCode == 32459 && resultCode == Activity.RESULT_OK) {
                binding.watermark.visibility=View.GONE
                binding.adView.visibility=View.GONE
            }
        } else {
            // A billing result refreshes the ownership flag in storage. Only RESULT_OK hides the
            // watermark and banner at once.
            bp.loadOwnedPurchasesFromGoogle()
            storage.setPurchasedAds(bp.isPurchased(ADS_FREE))

            if (resultCode == Activity.RESULT_OK) {
                binding.watermark.visibility=View.GONE
                binding.adView.visibility=View.GONE
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            0-> {
                // getOrNull keeps an empty grant array, as from an interrupted request, from
                // throwing. It then counts as not granted.
                if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                    val intent =
                        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    intent.type = "image/*"
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString())
                    startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.choose_image)),
                        PICK_FROM_GALLERY
                    )
                } else Log.d("isPermissionGranted", "falseResult : ${permissions.getOrNull(0)}")
            }
            // The share button's snackbar asks with code 1, and a grant runs that share again.
            1-> if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) binding.btnShare.performClick()
        }

    }
    /**
     * Releases the billing connection made in onCreate.
     */
    override fun onDestroy() {
        bp.release()
        super.onDestroy()
    }

    /**
     * First press: the time is recorded and a toast is shown. A second press 0 to 2000 ms later
     * exits. For example, presses at t and t+1500 exit, while a press at t+2500 starts a new
     * window. A negative interval counts as a first press.
     */
    override fun onBackPressed() {
        val tempTime = System.currentTimeMillis()
        val intervalTime = tempTime - backPressedTime

        if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime)
            super.onBackPressed()
        else {
            backPressedTime = tempTime
            Toast.makeText(applicationContext, getString(R.string.press_back), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only updates storage. The watermark and banner keep the state set in onCreate until an
     * activity result changes them.
     */
    override fun onBillingInitialized() {
        storage.setPurchasedAds(bp.isPurchased(ADS_FREE))
    }

    override fun onPurchaseHistoryRestored() {
        storage.setPurchasedAds(bp.isPurchased(ADS_FREE))
        Log.d(TAG, "Restored!")
    }

    /**
     * The purchase flag is saved before the dialog shows. details is not read. The dialog cannot
     * be cancelled, and its empty positive handler just closes it.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        val alertDialog = AlertDialog.Builder(this)
        storage.setPurchasedAds(bp.isPurchased(ADS_FREE))


        // AlertDialog 셋팅
        alertDialog.setMessage(getString(R.string.purchase_successful))
            .setCancelable(false)
            .setPositiveButton(R.string.yes,
                DialogInterface.OnClickListener { dialog, id -> })

        alertDialog.show()
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Toast.makeText(this, getString(R.string.purchase_error), Toast.LENGTH_SHORT).show()
        // Every billing error first shows the generic toast. A user cancel is then reported as a
        // cancelled purchase, and any other code is shown with its number.
        if (errorCode != BILLING_RESPONSE_RESULT_USER_CANCELED)
            Toast.makeText(this, getString(R.string.purchase_error_code, errorCode), Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(this, getString(R.string.cancel_purchase), Toast.LENGTH_SHORT).show()
    }

    /**
     * Creates the interstitial and starts loading it. The listener loads a fresh ad after each
     * close, so one can be ready for the next share.
     */
    fun setFullAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.banner_ad_unit_id2)
        var adRequest = AdRequest.Builder()
        interstitialAd.loadAd(adRequest.build())
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                var adRequest = AdRequest.Builder()
                interstitialAd.loadAd(adRequest.build())
            }
        }
    }
    /**
     * Counts every call in preferences. The ad shows only when one is loaded and the count is at
     * least 3, and the count then resets. With no ad loaded the count keeps growing, so the next
     * call with a loaded ad shows it.
     */
    fun displayAd(){
        sharedPreferences.edit().putInt(FULL_AD_CHARGE,sharedPreferences.getInt(FULL_AD_CHARGE,0)+1).apply()
        if(interstitialAd.isLoaded){
            if(sharedPreferences.getInt(FULL_AD_CHARGE,0)>=3){
                interstitialAd.show()
                sharedPreferences.edit().putInt(FULL_AD_CHARGE,0).apply()
            }
        }

    }
    /**
     * Converts with the display density and truncates. For example, 50dp at density 2.0 gives 100
     * px, and at 1.5 gives 75.
     */
    fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), getResources()
                .displayMetrics
        ).toInt()
    }
    /**
     * Integer math rounds down: 50 gives 127 and 100 gives 255.
     */
    fun percentToAlpha(percent:Int):Int{
        return 255*percent/100
    }


}
