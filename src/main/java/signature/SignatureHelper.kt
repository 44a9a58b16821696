package signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.resources.ResourceIds
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

/**
 * Keeps the user's drawn signatures as PNG files in app-private storage, one per card (card id
 * and template id).
 */
class SignatureHelper {

    private fun signatureDir(context: Context): File = File(context.filesDir, SIGNATURE_DIR)

    fun getSignatureFile(context: Context, cardId: String?, templateId: String?): File? {
        val file = File(signatureDir(context), "${cardId}_${templateId}.png")
        return if (file.exists()) file else null
    }

    fun hasSignature(context: Context, cardId: String?, templateId: String?): Boolean =
        getSignatureFile(context, cardId, templateId) != null

    /** True when any card has a stored signature. */
    fun hasSignature(context: Context): Boolean =
        signatureDir(context).listFiles()?.isNotEmpty() == true

    fun hasSavedSignature(context: Context, cardId: String?, templateId: String?): Boolean =
        hasSignature(context, cardId, templateId)

    fun hasSignatureImage(context: Context, cardId: String?, templateId: String?): Boolean =
        hasSignature(context, cardId, templateId)

    fun decodeSignature(file: File): Bitmap? = BitmapFactory.decodeFile(file.absolutePath)

    /** The stored signature of the card, or null when there is none. */
    fun loadSignature(context: Context, cardId: String?, templateId: String?): Bitmap? =
        getSignatureFile(context, cardId, templateId)?.let { decodeSignature(it) }

    /**
     * Renders what the signature view shows into a bitmap; null while the view has no size yet.
     */
    fun getSignatureBitmap(context: Context, signatureView: View, cardId: String?, templateId: String?): Bitmap? {
        if (signatureView.width <= 0 || signatureView.height <= 0) return null
        val bitmap = Bitmap.createBitmap(signatureView.width, signatureView.height, Bitmap.Config.ARGB_8888)
        signatureView.draw(Canvas(bitmap))
        return bitmap
    }

    /** Stores the bitmap as the card's signature, replacing an earlier one. */
    fun saveSignature(context: Context, cardId: String?, bitmap: Bitmap, templateId: String?): Boolean {
        val dir = signatureDir(context)
        if (!dir.exists()) dir.mkdirs()
        return try {
            FileOutputStream(File(dir, "${cardId}_${templateId}.png")).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (e: Exception) {
            Timber.e(e, "Error saving signature")
            false
        }
    }

    /** Where the card's signature image is (or would be) stored. */
    fun getSignatureImageFile(context: Context, cardId: String?, templateId: String?): File =
        File(signatureDir(context), "${cardId}_${templateId}.png")

    fun clearSignatureImage(context: Context, cardId: String?, templateId: String?) {
        getSignatureImageFile(context, cardId, templateId).delete()
    }

    /**
     * Stores what the view shows (the typed name in the signature font) as the card's signature.
     */
    fun createSignatureImage(signatureView: View, context: Context, cardId: String?, templateId: String?): Boolean {
        val bitmap = getSignatureBitmap(context, signatureView, cardId, templateId) ?: return false
        return saveSignature(context, cardId, bitmap, templateId)
    }

    /** Removes every stored signature. */
    fun delete(context: Context) {
        signatureDir(context).listFiles()?.forEach { it.delete() }
    }

    /**
     * Opens the drawing pad fragment for the card, on top of the back stack.
     */
    fun openSignaturePad(context: Context, fragment: Fragment, tag: String, cardId: String?, templateId: String?) {
        val activity = context as? FragmentActivity ?: return
        fragment.arguments = Bundle().apply {
            putString("CARD_ID", cardId)
            putString("TEMPLATE_ID", templateId)
        }
        activity.supportFragmentManager.beginTransaction()
            .replace(ResourceIds.fragment_container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    companion object {
        private const val SIGNATURE_DIR = "signatures"
    }
}
