/*
 * Checks the photo features. Sharing renders a PNG into the cache dir and offers it through a
 * FileProvider chooser, first asking for storage permission when it is missing. Import loads a
 * picked image, and rotate and the size button reshape the photo. Pixel checks need native
 * graphics to see what was drawn.
 */
package net.zalnovan.nomaker

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoShareTest {
    /**
     * Stale roots would point at an earlier test's cache dir, and FileProvider refuses files
     * outside its roots, so the URI step would throw.
     */
    @Before
    fun clearFileProviderRoots() {
        // FileProvider caches its roots statically, while each test gets a new cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Grants on the application so the activity's permission check passes and share proceeds
     * without asking.
     */
    private fun grantStorage() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Shares and returns the chooser's ACTION_SEND intent and the PNG that was written. */
    private fun share(activity: MainActivity): Pair<Intent, Bitmap> {
        activity.binding.btnShare.performClick()
        // nextStartedActivity removes the intent it returns, so each share call reads its own
        // chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // decodeFile gives null when no file was written.
        return send to BitmapFactory.decodeFile(File(activity.cacheDir, activity.TEMP_FILE_NAME).path)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareWritesThePictureAndOffersItThroughTheFileProvider() {
        grantStorage()
        val activity = launch()
        val (send, png) = share(activity)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        assertEquals("net.zalnovan.nomaker.fileprovider", uri.authority)
        // The rendered square is 900 pixels a side under the default test configuration.
        assertEquals(900, png.width)
        assertEquals(900, png.height)
        assertEquals(Color.BLACK, png.getPixel(250, 300)) // the N mark's left stroke
        val watermark = png.getPixel(780, 780)
        // Only a reddish watermark passes: red must exceed green by more than 50, for example 200
        // against 120.
        assertTrue(Color.red(watermark) > Color.green(watermark) + 50)

        // Buying first lets the YES click stick; unbought, it would revert to NO and open the
        // purchase sheet.
        activity.storage.setPurchasedAds(true)
        activity.binding.checkYes.performClick()
        val (_, bought) = share(activity)
        assertEquals(0xFF2E7D32.toInt(), bought.getPixel(300, 270)) // the YES mark
        assertEquals(Color.WHITE, bought.getPixel(780, 780))
    }

    @Test
    fun shareWithoutPermissionAsksForItThenSharesOnGrant() {
        val activity = launch()
        activity.binding.btnShare.performClick()
        idle()
        val decor = activity.window.decorView
        assertTrue(showsText(decor, string(R.string.allow_permission)))
        // The explanation dialog comes before anything is written.
        assertFalse(File(activity.cacheDir, activity.TEMP_FILE_NAME).exists())

        // Clicking the dialog's Allow text is what makes the activity issue the system request.
        views(decor).first { it is TextView && it.text.toString() == string(R.string.allow) }.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Granted before the result is delivered, so the permission also reads as held when the
        // activity acts on it.
        grantStorage()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertTrue(File(activity.cacheDir, activity.TEMP_FILE_NAME).exists())
    }

    @Test
    fun importAsksPermissionThenThePickedImageBecomesThePhoto() {
        val activity = launch()
        activity.binding.btnImport.performClick()
        // Import uses request code 0, which the result below must repeat.
        assertEquals(0, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.PICK_FROM_GALLERY, pick.requestCode)

        val uri = Uri.parse("content://media/external/images/media/1")
        val bytes = ByteArrayOutputStream().also {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // A 400 by 300 PNG registered under the URI is what the activity reads from the content
        // resolver.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // receiveResult matches the pending request by its intent and calls onActivityResult with
        // its code.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(400, activity.originImage.width)
        assertEquals(300, activity.originImage.height)
        assertSame(activity.originImageCircle, activity.binding.imgOverO.drawable)

        shadowOf(activity).callOnActivityResult(activity.PICK_FROM_GALLERY, Activity.RESULT_CANCELED, null)
        assertEquals(string(R.string.file_not_chosen), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotateTurnsThePhoto() {
        val activity = launch()
        activity.originImage = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        activity.binding.btnRotate.performClick()
        // A quarter turn swaps 400 by 300 into 300 by 400, and the circle view is redrawn from the
        // new bitmap.
        assertEquals(300, activity.originImage.width)
        assertEquals(400, activity.originImage.height)
        assertEquals(activity.originImage, (activity.binding.imgOverO.drawable as RoundedBitmapDrawable).bitmap)
    }

    @Test
    fun sizeButtonSwitchesFullAndSmall() {
        val activity = launch()
        val binding = activity.binding
        binding.btnScaleType.performClick()
        assertEquals(activity.SCALETYPE_SMALL, activity.scaleType)
        assertEquals(View.VISIBLE, binding.imgO.visibility)
        // Small mode shows the O mark and shrinks the photo to 50 dp; full mode hides it and uses
        // 80 dp.
        assertEquals(activity.dpToPx(50), binding.imgOverO.layoutParams.width)
        binding.btnScaleType.performClick()
        assertEquals(activity.SCALETYPE_FULL, activity.scaleType)
        assertEquals(View.GONE, binding.imgO.visibility)
        assertEquals(activity.dpToPx(80), binding.imgOverO.layoutParams.width)
    }
}
