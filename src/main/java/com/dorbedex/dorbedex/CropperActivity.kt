/*
 * Shows the image whose URI arrives in the launching intent inside a crop view fixed at a 3:4
 * aspect ratio, then saves the chosen crop and hands it back through SessionState. onCreate wires
 * the views and starts loadImage, which decodes the image on an IO coroutine and switches to the
 * main thread to configure imageCropView and store a thumbnail. The done menu action runs
 * saveCroppedImage, which writes the crop to app-private storage, updates SessionState and
 * finishes with RESULT_OK. Callers get no data in the result intent and must read the outcome from
 * SessionState.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.cropview.CropView
import com.utilities.LocaleManager
import com.utilities.Utils
import com.utilities.UtilsNew
import image.ImageUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class CropperActivity : AppCompatActivity() {

    private lateinit var mImagePath: String
    private var imageUri: Uri? = null
    private lateinit var toolbar: Toolbar
    private lateinit var imageCropView: CropView
    private var bitmap: Bitmap? = null
    private var cropType = CropAspectRatio.DEFAULT

    // Helper functions
    private fun copyBitmap(bitmap: Bitmap): Bitmap {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true)
    }

    private fun loadImageUriFromIntent() {
        // intent.data may be null, in which case loadImage launches nothing and the crop view
        // stays empty.
        imageUri = intent.data
    }

    private fun bitmapHasAlpha(bitmap: Bitmap): Boolean {
        // Determines if the given bitmap has an alpha channel.
        return bitmap.hasAlpha()
    }

    private fun loadImage() {
        // loadBitmap is a suspend function, so it needs a coroutine; the null check on imageUri
        // happens inside the launched block.
        CoroutineScope(Dispatchers.IO).launch {
            imageUri?.let {
                loadBitmap(it)
            }
        }
    }

    private fun applyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

        // Only top and bottom are padded, so the toolbar clears the status bar and the content
        // clears the navigation bar; the insets are returned unchanged, so child views still
        // receive them.
        v.setPadding(0, statusBarInsets.top, 0, navigationBarInsets.bottom)
        return insets
    }

    private fun navigateBack(view: View) {
        onBackPressed() // Navigate back to the previous activity
    }



    private fun recycleBitmap() {
        // Free up resources associated with the Bitmap
        bitmap?.recycle()
        bitmap = null
        System.gc() // Request immediate memory cleanup
    }

    private fun saveBitmap(bitmap: Bitmap): String {
        // Returns the written file path, or an empty string on any failure; saveCroppedImage
        // checks for the empty string instead of catching exceptions.
        return try {
            val hasAlpha = bitmapHasAlpha(bitmap)
            // PNG is chosen when the bitmap has alpha so transparency survives, and JPEG
            // otherwise. The names are fixed, so each save overwrites the earlier file of the same
            // type; an opaque crop always lands at filesDir/Image.jpg.
            val fileType = if (hasAlpha) "Image.png" else "Image.jpg"
            val filePath: String = this.filesDir.absolutePath + "/" + fileType

            FileOutputStream(File(filePath)).use { fos ->
                if (hasAlpha) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            }
            filePath
        } catch (e: Exception) {
            Timber.e(e, "Error saving the image")

            ""
        }
    }

    private fun setupToolbar(mToolBar: Toolbar) {
        setSupportActionBar(mToolBar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(null)
        }
    }

    private suspend fun loadBitmap(uri: Uri) {
        withContext(Dispatchers.IO) {
            val options = BitmapFactory.Options().apply {
                // The sample size is computed from the URI, so a large image decodes at reduced
                // size; for example, a factor of 4 turns 4000x3000 into 1000x750.
                inSampleSize = ImageUtils.calculateInSampleSize(this@CropperActivity, uri)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }



            var bitmap: Bitmap? = null  // Declare bitmap as a nullable variable
            // Open an input stream for the given URI
            val inputStream: InputStream? = try {
                contentResolver.openInputStream(uri)
            } catch (e: Exception) {
                Timber.e(e, "Error opening the image")
                null
            }
            inputStream?.use { stream ->
                // Decode the stream into a Bitmap
                bitmap = BitmapFactory.decodeStream(stream, null, options)
            }


            // View updates must run on the main thread. The decoded bitmap serves as the thumbnail
            // and as proof that the image is readable, while the crop view is handed the URI
            // itself.
            withContext(Dispatchers.Main) {
                bitmap?.let {
                    imageCropView.setImageUri(uri)
                        .setAspectRatio(3 , 4)
                        .setCropContext(this@CropperActivity)
                    imageCropView.setFrame(0.1f, 0f, 0f, true)
                    // The !! throws if SessionState has no instance.
                    SessionState.getInstance()!!.setThumbnail(it)
                }?: run {
                    Utils.showMessage(getString(R.string.image_error),
                        this@CropperActivity,
                        true
                    )
                }
            }
        }
    }




    /**
     * Wraps the context with the stored language before any resources are resolved, so strings and
     * layouts use that locale.
     */
    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(LocaleManager.updateResources(context, LocaleManager.getLanguage(context)))
    }


    // Function to save the cropped image
    private fun saveCroppedImage() {
        CoroutineScope(Dispatchers.IO).launch {

            val croppedBitmap = imageCropView.output

            croppedBitmap?.let {
                // The output is copied into a mutable ARGB_8888 bitmap and written to disk on the
                // IO thread, keeping file work off the main thread.
                mImagePath = saveBitmap(copyBitmap(it)) // Save the copied bitmap
                val uri = Uri.fromFile(File(mImagePath))


                withContext(Dispatchers.Main) {
                    // An empty path means saveBitmap failed; returning here leaves SessionState
                    // untouched and keeps the activity open so the user can retry.
                    if (mImagePath.isEmpty()) {
                        Utils.showMessage(
                            getString(R.string.image_error),
                            this@CropperActivity,
                            true
                        )
                        return@withContext
                    }
                    // Update the session state
                    SessionState.getInstance()!!.setCroppedImage(croppedBitmap)
                    SessionState.getInstance()!!.setOverlayImage(UtilsNew.resizeBitmapToAspectRatio(croppedBitmap, "1:1"))
                    SessionState.getInstance()?.setImageUri(uri)

                    // Return the result
                    val resultIntent = Intent()
                    // The result intent carries no extras; the cropped image, overlay and file URI
                    // reach the caller only through SessionState.
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
            }?: run {
                withContext(Dispatchers.Main) {
                    Utils.showMessage(
                        getString(R.string.image_error),
                        this@CropperActivity,
                        true
                    )
                }
            }


        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setWindowFlags(this)
        setContentView(R.layout.activity_cropper)
        toolbar = findViewById(R.id.toolbar)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout)) { v, insets ->
            applyWindowInsets(v, insets)
        }

        imageCropView = findViewById(R.id.crop_image)
        setupToolbar(toolbar)

        loadImageUriFromIntent() // Load the image URI from the intent data
        loadImage() // Load the image
        // The toolbar's up arrow behaves exactly like the system back action.
        toolbar.setNavigationOnClickListener { view -> navigateBack(view) }
    }



    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.crop_menu, menu)
        val item = menu?.findItem(R.id.action_done)
        // The !! assumes crop_menu always contains action_done; the description joins two strings
        // for accessibility services.
        MenuItemCompat.setContentDescription(item!!, getString(R.string.done) + getString(R.string.save))
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and clears the bitmap field before requesting garbage
        // collection.
        recycleBitmap() // Free up Bitmap resources
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            // Saving is asynchronous, so this returns at once; the activity finishes only after
            // the save succeeds.
            saveCroppedImage() // Save the cropped image
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
