package com.quarevex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.databinding.CropFragmentBinding
import com.dorbedex.dorbedex.R
import com.cropview.CropView
import com.dorbedex.dorbedex.SessionState
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.utilities.Utils
import com.utilities.UtilsNew
import image.ImageUtils
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Fragment that shows an image from a URI in a crop view and lets the user crop it. On confirm it
 * writes the cropped result to app storage, publishes resized copies to SessionState, posts a
 * "CARD_PHOTO" result to the parent fragment manager and pops itself.
 */
class CropImageFragment : Fragment(), View.OnClickListener {

    private var sourceBitmap: Bitmap? = null
    private lateinit var cropView: CropView
    private var imageUri: Uri? = null
    private lateinit var imagePath: String
    private var cropMode: CropMode = CropMode.DEFAULT
    private var binding: CropFragmentBinding? = null

    companion object {
        /**
         * Stores the URI under "arg_uri", the same key onCreate reads back, so both places must
         * use the same key.
         */
        fun newInstance(uri: Uri): CropImageFragment {
            val fragment = CropImageFragment()
            val args = Bundle()
            args.putParcelable("arg_uri", uri)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? DashboardNativeActivity)?.hideToolbar()
        arguments?.let {
            // API 33 added the typed getParcelable overload, and older releases need the untyped
            // form. If the key is absent, imageUri stays null and loadCurrentImage does nothing.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                it.getParcelable("arg_uri", Uri::class.java)
            else
                it.getParcelable("arg_uri")
            imageUri = uri
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CropFragmentBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, whether it follows cancel, crop or other navigation, so the
        // host loader is shown in each case.
        releaseBitmap()
        (activity as? DashboardNativeActivity)?.showLoader()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cropView = view.findViewById(R.id.crop_image)
        binding!!.cancelButton.setOnClickListener(::onCancelClick)
        binding!!.cropButton.setOnClickListener(::onCropClick)
        // Decoding runs in a coroutine scoped to the view lifecycle, so it is cancelled if the
        // view is destroyed before it finishes.
        loadCurrentImage()
        UtilsNew.showPhotoGridDialog(requireContext())
    }

    private fun onCancelClick(view: View) {
        // Pops without setting a fragment result, so "CARD_PHOTO" listeners are not notified on
        // cancel.
        parentFragmentManager.popBackStack()
    }

    private fun onCropClick(view: View) {
        saveCroppedImage()
    }

    /**
     * Saves cropped image to a file after processing.
     */
    private fun saveCroppedImage() {
        // Reading the crop output and writing the file run on Dispatchers.Default, while messages
        // and session updates switch to Main. Each Main block checks isAdded first because the
        // fragment may have detached during the background work, and getString or requireContext
        // would then throw.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            val bitmap = requireBinding().cropImageView.output
            if (bitmap == null) {
                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    Utils.showMessage(getString(R.string.image_load_error), requireContext(), true)
                }
            } else {
                // A write failure is caught inside saveBitmapToFile and reported back only through
                // the returned path, which the next check tests.
                imagePath = saveBitmapToFile(copyBitmapArgb(bitmap))
                if (imagePath.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        if (!isAdded) return@withContext
                        Utils.showMessage(getString(R.string.image_load_error), requireContext(), true)
                    }
                    return@launch
                }
                val resultUri = Uri.fromFile(File(imagePath))

                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    // The uncopied crop output is resized twice, to 3:4 for the cropped image and
                    // to 1:1 for the overlay. The false camera flag then tells the result listener
                    // that the photo came from this crop path.
                    SessionState.getInstance()!!.setCroppedImage(
                        UtilsNew.resizeBitmapToAspectRatio(bitmap, "3:4")
                    )
                    SessionState.getInstance()!!.setOverlayImage(
                        UtilsNew.resizeBitmapToAspectRatio(bitmap, "1:1")
                    )
                    SessionState.getInstance()?.setImageUri(resultUri)
                    val result = Bundle()
                    result.putBoolean("ARGS_IMAGE_CAMERA", false)
                    parentFragmentManager.setFragmentResult("CARD_PHOTO", result)
                    parentFragmentManager.popBackStack()
                }
            }
        }
    }

    /**
     * Saves bitmap as a PNG file if it has alpha, otherwise as a JPEG file.
     */
    private fun saveBitmapToFile(bitmap: Bitmap): String {
        // The format follows hasAlpha, so a copy reporting alpha goes to Image.png and any other
        // goes to Image.jpg at quality 100. The file names are fixed in filesDir, so each save
        // overwrites the earlier file of the same format.
        val format = if (bitmapHasAlpha(bitmap)) "png" else "jpg"
        return try {
            val imagePath = requireContext().filesDir.absolutePath + "/Image.$format"
            FileOutputStream(File(imagePath)).use { out ->
                if (format == "png") {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }
            }
            imagePath
        } catch (e: Exception) {
            Timber.e(e, "Error saving the image")
            ""
        }
    }

    private fun copyBitmapArgb(bitmap: Bitmap): Bitmap {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Loads and decodes the image from URI.
     */
    private fun loadCurrentImage() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            imageUri?.let {
                decodeUri(it)
            }
        }
    }

    private suspend fun decodeUri(uri: Uri) {
        withContext(Dispatchers.Default) {
            val options = BitmapFactory.Options().apply {
                // The sample size downsamples while decoding to bound memory. For example, a value
                // of 4 decodes a 4000x3000 source to about 1000x750.
                inSampleSize = ImageUtils.calculateInSampleSize(requireContext(), uri)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // If openInputStream returns null or decoding fails, bitmap is null and the error
            // message is shown. use closes the stream once decoding ends.
            val bitmap = requireContext().contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
            withContext(Dispatchers.Main) {
                if (bitmap == null) {
                    Utils.showMessage(getString(R.string.image_load_error), requireContext(), true)
                } else {
                    // The crop view loads the URI itself, and the decoded, downsampled bitmap is
                    // kept only as the session thumbnail. The 3:4 ratio matches the 3:4 resize
                    // applied when saving.
                    val aspectRatio = Pair(3, 4)
                    requireBinding().cropImageView.setImageUri(uri).setAspectRatio(
                        aspectRatio.first,
                        aspectRatio.second
                    ).setCropContext(requireContext())
                    requireBinding().cropImageView.setFrame(0.1f, 0f, 0f, true)
                    SessionState.getInstance()!!.setThumbnail(bitmap)
                }
            }
        }
    }

    private fun bitmapHasAlpha(bitmap: Bitmap): Boolean {
        return bitmap.hasAlpha()
    }

    /**
     * Releases the bitmap memory when no longer needed.
     */
    private fun releaseBitmap() {
        // Frees the native pixels of sourceBitmap if one is held, and nulls the field so a later
        // call does not recycle it again.
        sourceBitmap?.recycle()
        sourceBitmap = null
        System.gc()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

    /**
     * Throws if called while binding is null, such as before onCreateView has run.
     */
    private fun requireBinding(): CropFragmentBinding {
        return binding!!
    }
}
