package app.dashboard.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.telsanor.model.submodel.Card
import com.telsanor.model.submodel.CardDesign
import com.telsanor.model.submodel.CardFields
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.utilities.UtilsNew
import app.resources.DrawableIds
import app.resources.ResourceIds
import databinding.CardDetailsBinding
import ui.animation.BorderAnimator
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CardDashboardAdapter() {


    private suspend fun updateCardLogo(url: String, db: DatabaseHelperDashBoardInfo, cardId: String, type: String) {
        try {
            val newImage = UtilsNew.getImageBytesFromUrl(url)
            val existing = db.getCardLogoByteArray(cardId, type)

            // A null download leaves the stored logo untouched instead of clearing it.
            if (newImage != null) {
                // A network download is made only when no stored logo exists or its bytes differ,
                // so an unchanged logo costs no database write.
                if (existing == null || !existing.contentEquals(newImage)) {
                    UtilsNew.downloadAndInsertCardLogo(cardId, type, url, db) { success, msg ->
                        Timber.tag("DB").d("Logo ${if (success) "updated" else "failed: $msg"}")
                    }
                }
            }
        } catch (e: Exception) {
            // Network and database errors are logged and swallowed, so one bad logo never stops
            // the caller.
            Timber.e(e, "DB update failed")
        }
    }

    private fun insertCardLogo(card: Card, logoType: String, logoUrl: String, db: DatabaseHelperDashBoardInfo) {
        try {
            UtilsNew.downloadAndInsertCardLogo(card.cardId, logoType, logoUrl, db) { success, msg ->
                Timber.tag("DATABASE").d(if (success) "Successfully inserted card logo" else "Failed to insert card logo: $msg")
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
    private fun hideProgress(binding: CardDetailsBinding) {
        binding.progressBar.visibility = View.GONE
    }
    private fun gradientBlur(color: Int, context: Context): Bitmap? {
        var rs: RenderScript? = null
        var bm: Bitmap? = null
        try {
            val w = 700
            val h = 700
            val radius = 350f
            // Centre and radius are both 350, so the gradient fills the 700x700 bitmap edge to
            // edge and fades from the given colour at the middle to transparent at the rim.
            val randomRadialGradient = RadialGradient(
                radius, radius, radius,
                color,   // Center color
                Color.TRANSPARENT,  // Edge color
                Shader.TileMode.CLAMP
            )
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.isDither = true
            paint.shader = randomRadialGradient
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            canvas.drawCircle(radius, radius, radius, paint)
            rs = RenderScript.create(context)
            val input = Allocation.createFromBitmap(rs, bm)
            val output = Allocation.createTyped(rs, input.type)
            val gaussianBlur = ScriptIntrinsicBlur.create(
                rs,
                Element.U8_4(rs)
            )
            gaussianBlur.setInput(input)
            // ScriptIntrinsicBlur accepts radii in (0, 25]; 5 only softens the gradient's banding.
            gaussianBlur.setRadius(5f)
            gaussianBlur.forEach(output)
            // The blurred result overwrites the source bitmap, so no second bitmap is allocated.
            output.copyTo(bm)
            input.destroy()
            output.destroy()
            gaussianBlur.destroy()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            // The RenderScript context is released even when drawing or blurring throws.
            if (rs != null) {
                rs.destroy()
            }
        }
        // On failure this can still return the bitmap, drawn but not blurred, or null if
        // allocation itself failed.
        return bm
    }


    class CardDiffCallback : DiffUtil.ItemCallback<Card>() {

        override fun areItemsTheSame(oldItem: Card, newItem: Card): Boolean {
            return oldItem.cardId == newItem.cardId
        }
        override fun areContentsTheSame(oldItem: Card, newItem: Card): Boolean {
            // This is true only when data-class equality already holds, so the field-by-field
            // checks after it can only turn a true into false, never a false into true.
            return oldItem == newItem &&
                    oldItem.cardId == newItem.cardId &&
                    oldItem.cardName == newItem.cardName &&
                    oldItem.cardType == newItem.cardType &&
                    oldItem.expired == newItem.expired &&
                    oldItem.cardEditable == newItem.cardEditable &&
                    oldItem.cardFieldsList == newItem.cardFieldsList &&
                    isDesignSame(oldItem.cardDesign, newItem.cardDesign) &&
                    areFieldsSame(oldItem.cardFieldsList, newItem.cardFieldsList)
        }

        private fun isDesignSame(d1: CardDesign?, d2: CardDesign?): Boolean {
            return when {
                d1 === d2 -> true
                // Exactly one side null means the design was added or removed, which counts as a
                // content change.
                d1 == null || d2 == null -> false
                else -> (
                        d1.cardActive == d2.cardActive &&
                                d1.cardStatus == d2.cardStatus &&
                                d1.cardStatus?.statusText.equals(d2.cardStatus?.statusText) &&
                                d1.cardStatus?.statusBgColor == d2.cardStatus?.statusBgColor &&
                                d1.cardAnimation == d2.cardAnimation &&
                                d1.offlineCardSettings == d2.offlineCardSettings &&
                                d1.cardLabelColor == d2.cardLabelColor &&
                                d1.cardBodyviewBgColor == d2.cardBodyviewBgColor &&
                                d1.cardBodyviewLabelColor == d2.cardBodyviewLabelColor &&
                                d1.cardBgColor == d2.cardBgColor &&
                                d1.bannerText == d2.bannerText &&
                                d1.bannerLabelColor == d2.bannerLabelColor &&
                                d1.bannerBgColor == d2.bannerBgColor &&
                                d1.signature == d2.signature &&
                                d1.cardAnimationColor == d2.cardAnimationColor &&
                                d1.deactivated == d2.deactivated &&
                                d1.underModeration == d2.underModeration &&
                                d1.cardTint == d2.cardTint &&
                                d1.moderationText == d2.moderationText &&
                                d1.moderationBgColor == d2.moderationBgColor &&
                                d1.moderationLabelColor == d2.moderationLabelColor &&
                                d1.cardActionInfo == d2.cardActionInfo &&
                                d1.cardActionInfo?.cardActivationInfo == d2.cardActionInfo?.cardActivationInfo &&
                                d1.cardActionInfo?.cardCompletionInfo == d2.cardActionInfo?.cardCompletionInfo &&
                                d1.cardLayout == d2.cardLayout &&
                                d1.cardFooterImage == d2.cardFooterImage &&
                                d1.cardHologram == d2.cardHologram &&
                                d1.cardLogoUrl == d2.cardLogoUrl &&
                                d1.cardLogoAlternateText == d2.cardLogoAlternateText &&
                                d1.cardLogoType == d2.cardLogoType
                        )
            }
        }

        private fun areFieldsSame(fields1: List<CardFields>?, fields2: List<CardFields>?): Boolean {
            // Underlying object reference may be same
            return when {
                // Identity short-circuit: the same list instance, including both null, is equal
                // without walking the entries.
                fields1 === fields2 -> true
                fields1 == null || fields2 == null -> false
                fields1.size != fields2.size -> false
                else -> fields1.indices.all {
                    fields1[it].fieldKey == fields2[it].fieldKey &&
                            fields1[it].fieldValue == fields2[it].fieldValue
                }
            }
        }
    }
    class CardLogoTarget(private val imageView: ImageView,private val tag:String,private  val decodeImageFromUrl:String,
        private val adapter: CardDashboardAdapter,private  val dataBaseHandler: DatabaseHelperDashBoardInfo,private  val cardId:String,private  val cardLogoType:Int) : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // Glide can deliver after the view is recycled for another card; the tag check drops a
            // bitmap meant for a different row.
            if (imageView.tag == tag ) {
                if (decodeImageFromUrl == "PROFILE") {
                    if (imageView.id == ResourceIds.profileImage) {
                            val bitmapWidth = resource.getWidth()
                            val bitmapHeight = resource.getHeight()
                            val min = UtilsNew.dpToPx(200)
                            // Only min, max2 and max3 feed the sizes below.
                            val max = UtilsNew.dpToPx(150)
                            val max2 = UtilsNew.dpToPx(300)
                            val max3 = UtilsNew.dpToPx(230)
                            val layoutParams = imageView.getLayoutParams()
                            if (bitmapHeight > bitmapWidth) {
                                // Portrait images get their height clamped to the 200dp..230dp
                                // range and keep a wrap-content width; -2 is
                                // ViewGroup.LayoutParams.WRAP_CONTENT.
                                layoutParams.height = bitmapHeight.coerceIn(min, max3)
                                layoutParams.width = -2
                            } else if (bitmapWidth > bitmapHeight) {
                                // Landscape images get a fixed 300dp width with wrap-content
                                // height; square images fall through to wrap-content on both
                                // sides.
                                layoutParams.width = max2
                                layoutParams.height = -2
                            } else {
                                layoutParams.height = -2
                                layoutParams.width = -2
                            }
                            imageView.setLayoutParams(layoutParams)
                            imageView.setBackgroundResource(DrawableIds.profileBorder)
                    }
                }
                // The bitmap is set for every matching tag, whether or not the profile sizing
                // above ran.
                imageView.setImageBitmap(resource)
            }
        }
        override fun onLoadFailed(errorDrawable: Drawable?) {
            // On failure downloading image, fall back to device memory
            CoroutineScope(Dispatchers.Main).launch {
                adapter.loadImageStatic(imageView,dataBaseHandler,cardId,decodeImageFromUrl,cardLogoType,tag)
            }
        }
        /**
         * Nothing to release here: the bitmap was handed straight to the ImageView.
         */
        override fun onLoadCleared(placeholder: Drawable?) { }

    }


   suspend private fun showCardBackground(
        adapter: CardDashboardAdapter,
        binding: CardDetailsBinding,
        context: Context,
        watermarkSize: Int
    ) {
        // Decoding runs off the main thread; the view updates below resume on the caller's
        // dispatcher.
        val bitmap = withContext(Dispatchers.IO) {
            adapter.decodeImageStatic(context, watermarkSize)
        }

        // Without a bitmap the background is hidden and cleared, so a recycled row never shows an
        // older card's watermark.
        if (bitmap == null) {
            binding.cardBackground.run {
                background = null
                visibility = View.GONE
            }
            return
        }
        val backgroundDrawable = BitmapDrawable(context.resources, bitmap)
        binding.cardBackground.run {
            // Cancels any animation left from a previous bind before the new background fades in
            // at half opacity.
            clearAnimation()
            alpha = 0.5f
            background = backgroundDrawable
            visibility = View.VISIBLE
            // Posting waits until the view is laid out, so the border animation sees real sizes.
            post {
                showHintBubble(this,binding)
            }
        }
    }
    private fun showHintBubble(confettiView: View,binding:CardDetailsBinding) {
        val borderAnimator = BorderAnimator()
        // Animates for 3000 ms around the card container; the last argument is false.
        borderAnimator.animateBorder(
            confettiView,
            binding.clCardDetailsContainer,
            3000,
            false
        )

    }
}
