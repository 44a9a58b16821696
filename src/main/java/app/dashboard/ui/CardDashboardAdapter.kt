package app.dashboard.ui

import com.dorbedex.dorbedex.R
import app.prefs.PreferenceStore
import barcode.BarcodeGenerator
import databinding.CardDetailsBinding
import signature.SignatureHelper
import com.meldeto.FileImageAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.telsanor.DashboardListener
import com.telsanor.model.CardFieldModel
import com.telsanor.model.submodel.AccessControlCardInfo
import com.telsanor.model.submodel.BarcodeDetails
import com.telsanor.model.submodel.Card
import com.telsanor.model.submodel.CardActivationInfo
import com.telsanor.model.submodel.CardCompletionInfo
import com.telsanor.model.submodel.CardFields
import com.telsanor.model.submodel.CardMedia
import com.telsanor.model.submodel.File
import com.telsanor.util.DashboardViewModel
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.MediaScreenActivity
import com.utilities.AccessibilityRolesEnum
import com.utilities.BarcodeType
import com.utilities.CardActivationEnum
import com.utilities.CardFieldKeyEnum
import com.utilities.CardLayoutType
import com.utilities.CardStatusType
import com.utilities.DateFormats
import com.utilities.KeyStatus
import com.utilities.TOTPGenerator
import com.utilities.UtilsNew
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.provider.Settings
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Locale
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.telsanor.model.submodel.CardDesign
import app.resources.DrawableIds
import app.resources.ResourceIds
import ui.animation.BorderAnimator
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Serves as both the adapter and the media-tap listener: the FileImageAdapter instances created in
 * bindMediaList report taps back through onItemSelected. The activity scopes the view model and is
 * the target of screen-brightness changes while a barcode is enlarged. The listener receives every
 * card-level action by adapter position.
 */
class CardDashboardAdapter(
    private val listener: DashboardListener,
    private val activity: DashboardNativeActivity
) : RecyclerView.Adapter<CardDashboardAdapter.CardViewHolder>(), FileImageAdapter.ItemSelectedListener {

    /**
     * Assigned from differ.currentList on each bind; the other methods read differ.currentList
     * directly.
     */
    private var cards: List<Card> = emptyList()
    private val viewModel: DashboardViewModel =
        ViewModelProvider(activity).get(DashboardViewModel::class.java)
    /**
     * Holds the displayed list. getItemCount, getItemId, onBindViewHolder and the QR helpers all
     * index differ.currentList, so a position only has meaning against the list that was current
     * when it was taken.
     */
    private val differ = AsyncListDiffer(this, CardDiffCallback())
    /**
     * Brightness saved when the barcode is enlarged, so toggleBarcodeEnlarged can restore it on
     * close; the constructor value is only a starting point.
     */
    private var screenBrightness: Float = UtilsNew.getScreenBrightness(activity)

    init {
        // Ids come from getItemId, which hashes cardId. This lets RecyclerView keep a card's
        // holder, and the jobs running on it, with the same card across submitCards calls.
        setHasStableIds(true)
    }

    /**
     * Per-row state that must outlive a single bind: the clock timer, the close timer for the
     * enlarged barcode, the QR regeneration job and the flag that stops the border animation from
     * starting twice. The adapter reaches this state through the getters, so cancelling a row's
     * work only needs the holder.
     */
    inner class CardViewHolder(private val binding: CardDetailsBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Drives the three time-of-day labels; only startClock and stopClock create or cancel it.
         */
        private var clockTimer: CountDownTimer? = null
        /**
         * Countdown that closes the enlarged barcode after 30 seconds; startCloseTimer replaces it
         * each time it runs.
         */
        private var timer: CountDownTimer? = null
        /**
         * Set when the border animation is posted and cleared by resetAnimation on detach, so each
         * attach starts the animation at most once.
         */
        private var animated = false
        private val databaseHelper = DatabaseHelperDashBoardInfo.getInstance(binding.root.context)
        private val signatureHelper = SignatureHelper()
        /**
         * The running QR or TOTP updater for this row. onBindViewHolder, updateQrCode and
         * onViewRecycled cancel it before anything else touches the QR views.
         */
        private var job : Job? = null
        private val pinHelper = PreferenceStore()
        /**
         * The cast requires the item context to be a FragmentActivity. onCreateViewHolder inflates
         * with the RecyclerView's own context, and updateFabVisibility relies on this activity's
         * lifecycle.
         */
        private val fragmentActivity = binding.root.context as FragmentActivity
        /**
         * Reused for the secondary fields on every bind; bindCardFields only replaces its data
         * through setCardFields.
         */
        private val mediaAdapter = CardFieldAdapter()

        init {
            // Wired once per holder, so rebinding a row does not create a new layout manager or
            // adapter for the secondary list.
            binding.recycleSecondaryFields.apply {
                layoutManager = LinearLayoutManager(binding.root.context)
                adapter = mediaAdapter
            }
        }

        fun getBinding(): CardDetailsBinding {
            return binding
        }
        fun getTimer(): CountDownTimer? {
            return timer
        }

        fun getDatabaseHelper(): DatabaseHelperDashBoardInfo {
            return databaseHelper
        }

        fun getActivity(): FragmentActivity {
            return fragmentActivity
        }

        fun getMediaAdapter(): CardFieldAdapter {
            return mediaAdapter
        }

        fun getJob(): Job? {
            return job
        }

        fun setJob(job: Job?) {
            this.job = job
        }

        fun getSignatureHelper(): SignatureHelper {
            return signatureHelper
        }

        fun setTimer(timer: CountDownTimer) {
            this.timer = timer
        }

        /**
         * Writes one date string to the footer, to the label beside the QR code and to the
         * enlarged view, so all three agree.
         */
        fun bindDates() {
            val dtf = DateFormats()
            // One timestamp string from DateFormats is shared by all three labels.
            val currentTime: String = dtf.getCurrentDateWithBarCode()
            binding.tvCurrentDate.text = currentTime
            binding.tvDateForQrCode.text = currentTime
            binding.tvEnlargedDate.text = currentTime
        }

        /**
         * Called from onViewAttachedToWindow. The post defers the border animation until the view
         * has been laid out. It only runs when bindAnimation made movableCircle visible and no
         * animation has started since the last detach.
         */
        fun onAttach() {
            val movableCircle = binding.movableCircle
            if (movableCircle.visibility == View.VISIBLE && !animated) {
                movableCircle.post {
                    animated = true
                    BorderAnimator().animateBorder(movableCircle, binding.clCardDetailsContainer, 3000L, false)
                }
            }
        }

        /**
         * stopClock runs first because both onBindViewHolder and onViewAttachedToWindow call this
         * method; without it, two timers would tick on one row. A duration of Long.MAX_VALUE with
         * a 1000 ms interval makes the timer tick once a second until it is cancelled, and each
         * tick writes the same time text to three labels.
         */
        fun startClock() {
            stopClock()
            clockTimer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
                override fun onFinish() {}
                override fun onTick(m: Long) {
                    val timeText = DateFormats().getCurrentTime()
                    binding.tvCurrentTimer.text = timeText
                    binding.tvTimerForQrCode.text = timeText
                    binding.tvEnlargedTimer.text = timeText
                }
            }
            clockTimer?.start()
        }

        fun resetAnimation() {
            animated = false
        }

        fun stopClock() {
            clockTimer?.cancel()
            clockTimer = null
        }

    }

    /**
     * isAdded is measured against the old list, before the new one is submitted. The callback runs
     * once the differ has applied the new list, and it selects the first card only when the list
     * grew: going from 3 cards to 4 selects item 0, while a list of equal or smaller size selects
     * nothing. notifyDataSetChanged also rebinds every visible row.
     */
    fun submitCards(newCards: List<Card>){
        val isAdded = newCards.size > differ.currentList.size
        differ.submitList(newCards) {
            if (isAdded) {
                listener.onItemSelected(0)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * The card is read from the differ, so position indexes the list the RecyclerView is currently
     * showing.
     */
    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        cards = differ.currentList
        val card = differ.currentList[position]

        // Stops the previous card's QR updater before any view is rebound. The updaters also stop
        // by themselves once the holder leaves their position, but cancelling here stops them at
        // once.
        holder.getJob()?.cancel()

        // Runs first because bindProfileImage chooses the clickable photo by checking which card
        // body this call made visible.
        bindLayoutAlignment(holder, card)
        bindClickListeners(holder)
        bindActivation(holder, card)
        // Binds barcode fields through bindBarcode, which sets the QR and barcode container
        // visibility that bindFooter and bindHologram read afterwards.
        bindCardFields(holder, card)
        bindExpiration(holder, card)
        bindFooter(holder, card)
        bindCardColors(holder, card)
        bindBanner(holder, card)
        bindLogo(holder, card)
        bindHologram(holder, card)
        bindSignature(holder, card)
        bindAnimation(holder, card, false)
        bindFabListeners(holder)
        updateFabVisibility(holder, card)
        // Restarting the clock restores the one-second updates after stopClock. The dates are
        // written directly because the timer only updates the time labels.
        holder.stopClock()
        holder.bindDates()
        holder.startClock()

        // Accessibility
        bindAccessibility(holder, card, position)
    }

    /**
     * Runs last in onBindViewHolder because several descriptions are built from texts and
     * visibilities that other bind steps have just set, such as tvDetails, the name labels and the
     * expiration values. The row itself gets a 1-based position.
     */
    private fun bindAccessibility(holder: CardViewHolder, card: Card, position: Int) {
        val binding = holder.getBinding()
        val context = binding.root.context
        // Shadows the parameter with the 1-based number: position 0 in a list of 5 items formats
        // card_position with 1 and 5.
        val position = position + 1
        val total = itemCount

        val cardStatus = card.cardDesign.cardStatus?.statusText ?: ""
        val organization = card.organization
        // Falls back to the organization followed by the logo string when the design gives no
        // alternate text.
        val logoAltText = card.cardDesign.cardLogoAlternateText.takeIf { !it.isNullOrBlank() }
            ?: "$organization ${context.getString(R.string.logo)}"

        val qrType = card.barcodeType
        // QR and AZTEC codes are both announced with the qr_code string; every other barcode type
        // uses the barcode string.
        val barcodeAlt = when (qrType) {
            BarcodeType.QR.type, BarcodeType.AZTEC.type -> context.getString(R.string.qr_code)
            else -> context.getString(R.string.barcode)
        }

        // The same rule as the other bind steps, written as a negation: the card is disabled when
        // expired, not cardActive, or flagged by UtilsNew.isCardSSOActivated.
        val isDisabled = !(!card.expired.toBoolean()
                && card.cardDesign.cardActive
                && !UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper()))

        val positionText = context.getString(R.string.card_position, position, total)
        val positionHint = context.getString(R.string.card_position_hint)
        val finalContentDesc = "$positionText. $positionHint"
        holder.itemView.contentDescription = finalContentDesc

        binding.ivEnlargedBarcode.delegateAccessibility(
            "$barcodeAlt. ${context.getString(R.string.tap_to_close)}",
            AccessibilityRolesEnum.IMAGE_BUTTON.role,
            ImageButton::class.java.name
        )

        // Profile photo announcements follow what a tap does. Disabled cards get a plain image,
        // cards with a THUMB value offer enlarging, and cards without one offer uploading.
        val thumbImage = card.cardFieldsList.find { it.fieldKey == CardFieldKeyEnum.THUMB.key }?.fieldValue
        listOf(binding.profileImage, binding.profileImageRight).forEach {
            val desc = when {
                isDisabled  -> context.getString(R.string.profile_photo)
                !thumbImage.isNullOrEmpty() -> "${context.getString(R.string.profile_photo)}. ${context.getString(R.string.tap_to_enlarge)}"
                else -> "${context.getString(R.string.profile_photo)}. ${context.getString(R.string.tap_to_upload)}"
            }
            val role =
                if (isDisabled) AccessibilityRolesEnum.IMAGE.role
                else AccessibilityRolesEnum.IMAGE_BUTTON.role

            val className =
                if (isDisabled) ImageView::class.java.name
                else ImageButton::class.java.name

            it.delegateAccessibility(desc, role, className)
        }


        listOf(binding.ivSignatureRight, binding.ivSignature).forEach {
            it.delegateAccessibility(
                "${context.getString(R.string.signature)}. ${context.getString(R.string.tap_to_enlarge)}",
                AccessibilityRolesEnum.IMAGE_BUTTON.role,
                ImageButton::class.java.name
            )
        }

        listOf(binding.tvMissingSignature, binding.tvMissingSignatureRight).forEach {
            it.delegateAccessibility(
                context.getString(R.string.missing_signature),
                AccessibilityRolesEnum.BUTTON.role,
                Button::class.java.name
            )
        }

        listOf(binding.ivEnlargedSignature, binding.ivEnlargedSignatureProfile).forEach {
            it.delegateAccessibility(
                "${context.getString(R.string.signature)}. ${context.getString(R.string.tap_to_close)}",
                AccessibilityRolesEnum.IMAGE_BUTTON.role,
                ImageButton::class.java.name
            )
        }

        listOf(binding.imgFooter, binding.imgFooterBarcode).forEach {
            it.delegateAccessibility(
                "$barcodeAlt. ${context.getString(R.string.tap_to_enlarge)}",
                AccessibilityRolesEnum.IMAGE_BUTTON.role,
                ImageButton::class.java.name
            )
        }

        listOf(binding.tvCloseSignature, binding.tvCloseProfile, binding.tvCloseBarcode).forEach {
            it.delegateAccessibility(
                "${context.getString(R.string.close)}. ${context.getString(R.string.tap_to_close)}",
                AccessibilityRolesEnum.BUTTON.role,
                Button::class.java.name
            )
        }

        listOf(binding.imgLogoCircle, binding.imgLogoRectangle).forEach {
            it.delegateAccessibility(
                logoAltText,
                AccessibilityRolesEnum.IMAGE.role,
                ImageView::class.java.name
            )
        }

        binding.imgQrCode.delegateAccessibility(
            "${context.getString(R.string.qr_code)}. ${context.getString(R.string.tap_to_enlarge)}",
            AccessibilityRolesEnum.IMAGE_BUTTON.role,
            ImageButton::class.java.name
        )
        binding.imgBarcode.delegateAccessibility(
            "${context.getString(R.string.barcode)}. ${context.getString(R.string.tap_to_enlarge)}",
            AccessibilityRolesEnum.IMAGE_BUTTON.role,
            ImageButton::class.java.name
        )
        binding.ivEnlargedProfileView.delegateAccessibility(
            "${context.getString(R.string.profile_photo)}. ${context.getString(R.string.tap_to_close)}",
            AccessibilityRolesEnum.IMAGE_BUTTON.role,
            ImageButton::class.java.name
        )
        binding.ivEnlargedBarcodeProfile.delegateAccessibility(
            context.getString(R.string.profile_photo),
            AccessibilityRolesEnum.IMAGE.role,
            ImageView::class.java.name
        )

        // Labels
        val cardLabel = binding.tvDetails.text?.toString().orEmpty()

        // Reports the details panel's state at bind time; bindDetailsToggle announces later
        // changes.
        val visibilityLabel = if (binding.clAdditional.visibility == View.VISIBLE) {
            context.getString(R.string.expanded)
        } else {
            context.getString(R.string.collapsed)
        }

        val fullText = "$cardLabel $visibilityLabel"

        binding.clAdditionalCardDetails.delegateAccessibility(fullText, null, ConstraintLayout::class.java.name)

        // The expired overlay is only described for disabled cards. A status text equal to
        // DEACTIVATED.status, ignoring case, picks the deactivated string; anything else picks the
        // expired one.
        if (isDisabled) {
            val customTag = "$barcodeAlt ${
                context.getString(
                    if (cardStatus.equals(
                            CardStatusType.DEACTIVATED.status,
                            true
                        )
                    ) R.string.deactivated else R.string.expired
                )
            }"
            binding.clExpired.delegateAccessibility(customTag, AccessibilityRolesEnum.IMAGE.role, ImageView::class.java.name)
        }

        // The name prefix keeps each description non-blank, so it is set even when the label
        // itself is empty.
        listOf(binding.tvUserName, binding.tvUserNameLeft, binding.tvUserNameCenter).forEach {
            it.text?.toString().orEmpty().let { text ->
                it.delegateAccessibility("${context.getString(R.string.name)} $text")
            }
        }
        binding.ivHologramAnimation.delegateAccessibility(
            context.getString(R.string.hologram),
            AccessibilityRolesEnum.IMAGE_BUTTON.role,
            ImageButton::class.java.name
        )

        // These combine label and value texts set earlier in the bind, so they read exactly what
        // is on screen.
        binding.clExpirationDateLeft.delegateAccessibility("${binding.tvExpirationLabelLeft.text} ${binding.tvExpirationValueLeft.text}")
        binding.clExpirationDateRight.delegateAccessibility("${binding.tvExpirationLabelRight.text} ${binding.tvExpirationValueRight.text}")
        binding.tvExpirationDate.delegateAccessibility(binding.tvExpirationDate.text?.toString())
        binding.clVerticalTextTimer.delegateAccessibility("${binding.tvDateForQrCode.text} ${binding.tvTimerForQrCode.text}")
        binding.clFooterTimerContainer.delegateAccessibility("${binding.tvCurrentDate.text} ${binding.tvCurrentTimer.text}")
        binding.clEnlargedTimerContainer.delegateAccessibility("${binding.tvEnlargedDate.text} ${binding.tvEnlargedTimer.text}")

        binding.fabMore.delegateAccessibility(
            "${context.getString(R.string.more_options)}. ${context.getString(R.string.tap_for_options)}",
            AccessibilityRolesEnum.BUTTON.role,
            FloatingActionButton::class.java.name
        )
    }

    /**
     * A null or blank description leaves the view unchanged. The default class name is the
     * receiving view's own runtime class.
     */
    private fun View.delegateAccessibility(
        desc: String?,
        role: String? = null,
        className: String = javaClass.name
    ) {
        if (!desc.isNullOrBlank()) UtilsNew.delegateAccessibility(this, desc, role, className)
    }

    /**
     * Chooses the first non-empty list in this order: the SSO activation list, taken only while
     * UtilsNew.isCardSSOActivated is true, then the design's completion list, then its activation
     * list. Only the first item of the chosen list is shown and acted on. With no list, a card
     * that requires a signature and has none saved shows the add-signature prompt instead.
     */
    private fun bindActivation(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val actionInfo = card.cardDesign.cardActionInfo
        val sso = card.ssoSettings
        // Each takeIf returns null for a missing or empty list, which moves the elvis chain on to
        // the next source.
        val activationInfo: List<Any>? = sso?.cardActivationInfo.takeIf {
            !it.isNullOrEmpty() && UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())
        } ?: actionInfo?.cardCompletionInfo.takeIf {
            !it.isNullOrEmpty()
        } ?: actionInfo?.cardActivationInfo.takeIf { !it.isNullOrEmpty() }

        // Starts hidden so a recycled row never keeps the previous card's panel.
        binding.clActivate.visibility = View.GONE

        if (!activationInfo.isNullOrEmpty()) {
            val first = activationInfo.first()

            // Both item types carry description, text and link. The description ends up in
            // tvActivateDescription, the text in tvActivate, and a non-null link shows the arrow
            // icon.
            val (title, desc, isClickable) = when (first) {
                is CardActivationInfo -> Triple(
                    first.description,
                    first.text,
                    !UtilsNew.isNull(first.link)
                )
                is CardCompletionInfo -> Triple(
                    first.description,
                    first.text,
                    !UtilsNew.isNull(first.link)
                )
                else -> return  // Invalid item type
            }

            Timber.tag("CardDashboardAdapter").d("Card Activation Info: $desc, $title, hasLink: $isClickable")

            showActivateLayout(binding, title, desc, isClickable)

        }else if (card.cardDesign.signature) {
            if (!holder.getSignatureHelper()
                .hasSignature(binding.root.context, card.cardId, card.cardTemplateId)
            ) {
                val desc = binding.root.context.getString(R.string.card_requires_signature)
                val title = binding.root.context.getString(R.string.add_signature)
                val isSingedExpired =
                    holder.getSignatureHelper()
                        .hasSignature(
                            binding.root.context,
                            card.cardId,
                            card.cardTemplateId
                        )
                if (isSingedExpired)
                    binding.clActivate.visibility = View.GONE
                else
                    showActivateLayout(binding, desc, title, card.cardDesign.cardActive)
            } else {
                binding.clActivate.visibility = View.GONE
            }
        }else {
            binding.clActivate.visibility = View.GONE
        }

        // Chooses the action from the text currently shown in tvActivate, lowercased with
        // Locale.ROOT, so a CardActivationEnum message matches only if it is written in lowercase.
        // Branches are tried top to bottom: the sync message first, then the SSO flag and the
        // device-limit check, which win over any remaining text, then the fixed messages, and
        // finally the first item's link. Any exception in a handler is logged and the tap does
        // nothing more.
        binding.clActivate.setOnClickListener {
            val actionText = binding.tvActivate.text?.toString()

            try {
                // A null text is treated as empty, which matches none of the fixed messages.
                val msg = (actionText ?: "").lowercase(Locale.ROOT)
                when {
                    msg == CardActivationEnum.SYNC_CARDS.message -> {
                        Timber.tag("CardDashboardAdapter").d("Sync My Cards")
                        listener.onItemEdited(holder.bindingAdapterPosition)
                    }
                    UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper()) -> {
                        Timber.tag("CardDashboardAdapter").d("SSO card is deactivated")
                        listener.onItemShown(holder.bindingAdapterPosition)
                    }
                    isDeviceLimitExceeded(card) -> {
                        Timber.tag("CardDashboardAdapter").d("Device limit exceeded")
                        listener.onItemGranted(holder.bindingAdapterPosition)
                    }
                    msg == CardActivationEnum.ADD_SIGNATURE.message || msg == CardActivationEnum.MISSING_SIGNATURE.message -> {
                        listener.onItemHidden(holder.bindingAdapterPosition)
                    }
                    msg == CardActivationEnum.FULL_NAME_MISSING.message || msg == CardActivationEnum.FULL_NAME_REQUIRED.message -> {
                        Timber.tag("CardDashboardAdapter").d("Update My Cards")
                        listener.onItemDeleted(holder.bindingAdapterPosition)
                    }
                    msg == CardActivationEnum.ACTIVATE_CARDS.message -> {
                        Timber.tag("CardDashboardAdapter").d("Activate My Cards")
                        listener.onItemRefreshed(holder.bindingAdapterPosition)
                    }
                    // Links containing the upload-photo or update-card message go to
                    // onItemDeleted. Any other link is passed on unchanged, in its original case,
                    // to onItemResult.
                    !activationInfo.isNullOrEmpty() -> {
                        when (val item = activationInfo.getOrNull(0)) {
                            is CardActivationInfo -> {
                                val link = item.link!!
                                val rawLink = link.lowercase(Locale.ROOT)
                                if (rawLink.contains(CardActivationEnum.UPLOAD_PHOTO.message) ||
                                    rawLink.contains(CardActivationEnum.UPDATE_CARD.message)) {
                                    listener.onItemDeleted(holder.bindingAdapterPosition)
                                } else {
                                    Timber.tag("CardDashboardAdapter").d("No action defined for card activation--1")
                                    listener.onItemResult(holder.bindingAdapterPosition, link)
                                }
                            }

                            is CardCompletionInfo -> {
                                val rawLink = item.link.lowercase(Locale.ROOT)
                                if (rawLink.contains(CardActivationEnum.UPLOAD_PHOTO.message) ||
                                    rawLink.contains(CardActivationEnum.UPDATE_CARD.message)) {
                                    listener.onItemDeleted(holder.bindingAdapterPosition)
                                } else {
                                    Timber.tag("CardDashboardAdapter").d("No action defined for card activation")
                                    listener.onItemResult(holder.bindingAdapterPosition, item.link)
                                }
                            }
                        }
                    }
                    else -> {
                        // When nothing else matched, the tap falls back to listener.onItemDeleted.
                        Timber.tag("CardDashboardAdapter").d("No action defined for card activation else ")
                        listener.onItemDeleted(holder.bindingAdapterPosition)
                    }
                }
            } catch (e: Exception) {
                Timber.d(e, "Error handling card activation")
            }
        }
    }

    /**
     * With an action text, tvActivate shows it and the description has no padding. Without one,
     * tvActivate is hidden and the description gets 20 dp on the left and right and 5 dp at the
     * top and bottom. centerAlign only switches the arrow icon.
     */
    private fun showActivateLayout(
        binding: CardDetailsBinding,
        desc: String?,
        title: String?,
        centerAlign: Boolean
    ) {
        binding.clActivate.visibility = View.VISIBLE
        binding.tvActivateDescription.text = desc ?: ""

        binding.tvActivate.apply {
            text = title ?: ""
            visibility = if (!title.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        // Adjust icon visibility
        binding.imgArrowActivate.visibility = if (centerAlign) View.VISIBLE else View.GONE

        val context = binding.root.context

        // Pad the description when there is no action text
        val defaultMargin = UtilsNew.dpToPx(20,context)
        val reducedMargin = UtilsNew.dpToPx(5,context)

        if (!title.isNullOrEmpty() ){
            binding.tvActivateDescription.setPadding(0,0,0,0)
        }else {
            binding.tvActivateDescription.setPadding(defaultMargin, reducedMargin, defaultMargin, reducedMargin)
        }
    }

    /**
     * True only for an inactive card whose first activation link contains the device-limit message
     * in exactly the same case. A null card, design or action info, or an empty list, gives false.
     */
    private fun isDeviceLimitExceeded(card: Card?): Boolean {
        if (card == null || card.cardDesign == null || card.cardDesign.cardActionInfo == null) return false

        val activationList = card.cardDesign.cardActionInfo?.cardActivationInfo
        val isActivated = card.cardDesign.cardActive

        return !isActivated &&
                activationList != null &&
                activationList.isNotEmpty() &&
                activationList[0].link?.contains(CardActivationEnum.DEVICE_LIMIT_EXCEEDED.message, ignoreCase = false) == true
    }

    /**
     * Builds the field lists, binds the photo, barcode and name fields to their own views, and
     * decides whether the details toggle appears.
     */
    private fun bindCardFields(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val context = binding.root.context

        // The card is disabled when expired, not active, or SSO-flagged; the title and the field
        // rows are then dimmed to half opacity.
        val isExpired = card.expired.toBoolean()
        val isActive = card.cardDesign.cardActive
        val isCardDisabled = isExpired || !isActive ||
                UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())

        // uppercase() without a locale does not depend on the device language.
        val cardTypeText = card.cardType.uppercase()

        binding.tvUserRole.text = cardTypeText
        binding.tvUserRoleRight.text = cardTypeText

        binding.tvCardTitle.apply {
            visibility = if (card.cardTitle.isNotEmpty()) View.VISIBLE else View.GONE
            text = card.cardTitle
            alpha = if (isCardDisabled) 0.5f else 1.0f
        }

        // Fields with these keys are kept out of the text lists because the loop below binds them
        // to dedicated views; LOGO is only excluded here.
        val thumbnailKeys = setOf(
            CardFieldKeyEnum.THUMB.key,
            CardFieldKeyEnum.BARCODE_ID.key,
            CardFieldKeyEnum.LOGO.key,
            CardFieldKeyEnum.PRIMARY_1.key
        )

        // While UtilsNew.isCardSSOActivated is true, the label color comes from the SSO invalid
        // template; otherwise it comes from the design. It is empty when absent.
        val labelColor = when {
            UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper()) ->
                card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardBodyviewLabelColor.orEmpty()

            else -> card.cardDesign.cardBodyviewLabelColor.orEmpty()
        }

        // orEmpty turns null properties into empty strings, so CardFieldAdapter always receives
        // non-null text; hasAlpha carries the disabled flag used for dimming.
        val items = card.cardFieldsList
            .filterNot { thumbnailKeys.contains(it.fieldKey) }
            .map {
                CardFieldModel().apply {
                    mFieldKey = it.fieldKey.orEmpty()
                    mFieldLabel = it.fieldLabel.orEmpty()
                    mFieldValue = it.fieldValue.orEmpty()
                    mFieldType = it.fieldType.orEmpty()
                    mFieldFormat = it.fieldFormat.orEmpty()
                    mFieldDisplayInfo = it.fieldDisplayInfo
                    mFieldLabelColor = labelColor
                    hasAlpha = isCardDisabled
                }
            }

        // Fields are walked in list order, so when two fields share a key, the later field's
        // binding is the one left on screen.
        for (field in card.cardFieldsList) {
            when (field.fieldKey) {
                CardFieldKeyEnum.THUMB.key -> bindProfileImage(holder, field.fieldValue, card)
                CardFieldKeyEnum.BARCODE_ID.key -> bindBarcode(holder, card, field, holder.bindingAdapterPosition)
                CardFieldKeyEnum.PRIMARY_1.key -> {
                    val value = field.fieldValue
                    if (!value.isNullOrEmpty()) {
                        binding.tvUserName.text = field.fieldValue
                        binding.tvUserNameLeft.text = field.fieldValue
                        binding.tvUserNameCenter.text = field.fieldValue
                        binding.tvUserName.visibility = View.VISIBLE
                        binding.tvUserNameLeft.visibility = View.VISIBLE
                        binding.tvUserNameCenter.visibility = View.VISIBLE
                    }else {
                        binding.tvUserName.visibility = View.GONE
                        binding.tvUserNameLeft.visibility = View.GONE
                        binding.tvUserNameCenter.visibility = View.GONE
                    }
                }
            }
        }

        // A center layout moves SEC fields into the details list instead of the secondary list.
        // Example: two SEC fields and three other fields give a secondary list of 2 and a details
        // list of 3 in other layouts, but 0 and 5 in the center layout.
        val isCenterAligned = card.cardDesign.cardLayout == CardLayoutType.CENTER.layout
        val secondaryFields =
            if (isCenterAligned) emptyList() else items.filter {
                it.mFieldKey.equals(CardFieldKeyEnum.SEC.key, ignoreCase = true)
            }

        // The secondary list is hidden when empty, which is always the case for a center layout.
        binding.recycleSecondaryFields.visibility = if (secondaryFields.isEmpty()) View.GONE else View.VISIBLE
        holder.getMediaAdapter().setCardFields(secondaryFields.toMutableList())

        val detailFields =
            if (isCenterAligned) items.toMutableList() else items.filterNot {
                it.mFieldKey.equals(CardFieldKeyEnum.SEC.key, ignoreCase = true)
            }.toMutableList()

        // The toggle is shown for an enabled card that has detail fields or media files. It is
        // also shown for an enabled center-layout card that requires a signature, even when there
        // is nothing else to show.
        val hasMedia = detailFields.isNotEmpty() || !card.cardMedia?.files.isNullOrEmpty()
        val showDetails = (!isCardDisabled && hasMedia) ||
                (isCenterAligned && card.cardDesign.signature && !isCardDisabled)

        binding.clAdditionalCardDetails.visibility = if (showDetails) View.VISIBLE else View.GONE
        // The toggle's click listener is replaced on every bind, so it always uses this card's
        // detail fields.
        bindDetailsToggle(holder, card, detailFields)
    }

    /**
     * The panel's visibility is the toggle state. Opening builds a new CardFieldAdapter from the
     * items captured at bind time and rebinds the media grid; closing scrolls back to the top
     * first.
     */
    private fun bindDetailsToggle(holder: CardViewHolder, card: Card, items: List<CardFieldModel>) {
        val binding = holder.getBinding()

        binding.clAdditionalCardDetails.setOnClickListener {
            val isAlreadyOpen = binding.clAdditional.visibility == View.VISIBLE
            val context = binding.root.context

            if (isAlreadyOpen) {
                binding.tvDetails.text = context.getString(R.string.show_details)
                binding.scrollCardDetails.smoothScrollTo(0, 0)
                // An arrow angle of 360 means collapsed and 180 means expanded; resetExpandedViews
                // and toggleBarcodeEnlarged also set 360.
                binding.imgArrowDetails.rotation = 360f
                binding.clAdditional.visibility = View.GONE
            } else {
                binding.tvDetails.text = context.getString(R.string.hide_details)
                binding.imgArrowDetails.rotation = 180f
                binding.clAdditional.visibility = View.VISIBLE

                binding.recycleCardFields.apply {
                    layoutManager = LinearLayoutManager(context)
                    adapter = CardFieldAdapter().apply { setCardFields(items) }
                    visibility = View.VISIBLE
                }

                bindMediaList(holder, card.cardMedia)
            }

            // Only announce one final result
            val suffix = if (binding.clAdditional.visibility == View.VISIBLE)
                context.getString(R.string.expanded)
            else
                context.getString(R.string.collapsed)

            // Built after the change so the announcement matches the new state.
            val text = "${binding.tvDetails.text} $suffix"
            binding.clAdditionalCardDetails.announceForAccessibility(text)
        }
    }

    /**
     * Clears the grid first so a card without files shows none. The three-column layout manager is
     * set only once per grid, and the adapter reports taps to onItemSelected. Any error leaves the
     * grid hidden and empty.
     */
    private fun bindMediaList(holder: CardViewHolder, cardMedia: CardMedia?) {
        try {
            val recyclerView = holder.getBinding().recycleMediaFile
            recyclerView.visibility = View.GONE
            recyclerView.adapter = null

            // Null or empty files return here, with the grid already cleared.
            val files = cardMedia?.files?.takeIf { it.isNotEmpty() } ?: return

            recyclerView.visibility = View.VISIBLE
            if (recyclerView.layoutManager == null) {
                recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 3)
            }

            recyclerView.adapter = FileImageAdapter(
                recyclerView.context,
                files.toMutableList(),
                this
            )
        } catch (e: Exception) {
            Timber.e(e, "Error setting media card")
            holder.getBinding().recycleMediaFile.visibility = View.GONE
            holder.getBinding().recycleMediaFile.adapter = null
        }
    }

    /**
     * Hides all three expiration views first, and keeps them hidden when the date is blank or
     * formatting returns blank.
     */
    private fun bindExpiration(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val context = binding.root.context

        val expirationDate = card.expirationDate?:""
        val expirationFormat = card.expirationDateFormat
        val cardTimeZone = card.expirationTZ?:""
        val hasTimeZone = card.expirationTimeZone.toBoolean()

        // Default visibility
        binding.tvExpirationDate.visibility = View.GONE
        binding.clExpirationDateLeft.visibility = View.GONE
        binding.clExpirationDateRight.visibility = View.GONE

        if (expirationDate.isBlank()) return

        // When expirationTimeZone reads as true, the zone argument is null; otherwise the card's
        // expirationTZ, or an empty string, is passed.
        val formattedDate = if (hasTimeZone) {
            DateFormats().formatDateWithTimeZone(expirationDate, null, expirationFormat)
        } else {
            DateFormats().formatDateWithTimeZone(expirationDate, cardTimeZone, expirationFormat)
        }

        if (formattedDate.isBlank()) return

        // Show main date text
        binding.tvExpirationDate.apply {
            visibility = View.VISIBLE
            text = context.getString(R.string.expires_on, formattedDate)
        }

        // Show formatted date in secondary/tertiary layouts
        binding.tvExpirationValueLeft.text = formattedDate
        binding.tvExpirationValueRight.text = formattedDate

        val secondaryFields = card.cardFieldsList.filter {
            it.fieldKey?.equals(CardFieldKeyEnum.SEC.key, ignoreCase = true) == true
        }

        // With fewer than three SEC fields the date shows in the left container, otherwise in the
        // right one: two SEC fields give the left container, three give the right.
        val showDefault = secondaryFields.size < 3

        binding.clExpirationDateLeft.visibility = if (showDefault) View.VISIBLE else View.GONE
        binding.clExpirationDateRight.visibility = if (showDefault) View.GONE else View.VISIBLE
    }

    /**
     * A center layout shows only the center body. A right, null or empty layout shows only the
     * right body. Any other value hides both.
     */
    private fun bindLayoutAlignment(holder: CardViewHolder, card: Card?) {

        val cardLayout = card?.cardDesign?.cardLayout
        val isCenter = cardLayout == CardLayoutType.CENTER.layout
        val isRightOrUnknown = cardLayout == CardLayoutType.RIGHT.layout || cardLayout.isNullOrEmpty()

        val binding = holder.getBinding()

        binding.clCenterProfileCardBody.visibility = if (isCenter) View.VISIBLE else View.GONE
        binding.clRightProfileCardBody.visibility = if (isRightOrUnknown) View.VISIBLE else View.GONE

    }

    private fun bindClickListeners(holder: CardViewHolder) {
        val binding = holder.getBinding()

        // Shared close action for the enlarged profile and signature views: it returns to the main
        // content and hides every enlarged part.
        val clickAction = {
            binding.tvCloseProfile.visibility = View.GONE
            binding.clMainContent.visibility = View.VISIBLE
            binding.clEnlargedViewContainer.visibility = View.GONE
            binding.ivEnlargedSignatureProfile.visibility = View.GONE
            binding.ivEnlargedProfileView.visibility = View.GONE
        }

        binding.tvCloseProfile.setOnClickListener { clickAction() }
        binding.ivEnlargedProfileView.setOnClickListener { clickAction() }
        binding.ivEnlargedSignatureProfile.setOnClickListener { clickAction() }
    }


    /**
     * fabMore hides itself and fabUnlock before checking the position, then hands both views to
     * the listener so it can restore them. A tap on a row that has no position does nothing
     * further.
     */
    private fun bindFabListeners(binding: CardViewHolder) {

        binding.getBinding().fabMore.setOnClickListener {
            binding.getBinding().fabMore.visibility = View.INVISIBLE
            binding.getBinding().fabUnlock.visibility = View.GONE
            val position = binding.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnClickListener
            listener.onItemViewsChanged(position, binding.getBinding().fabMore, binding.getBinding().fabUnlock)
        }

        binding.getBinding().fabUnlock.setOnClickListener {
            val position = binding.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnClickListener
            listener.onItemRemoved(position)
        }
    }

    /**
     * Skipped before the activity reaches STARTED, leaving the FAB as it was. The coroutine reads
     * access-control info for the card on Dispatchers.IO. With no record, both buttons are hidden;
     * otherwise fabMore shows, and fabUnlock shows only when the stored status equals the pending
     * status, ignoring case. Errors are logged.
     */
    private fun updateFabVisibility(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val lifecycleOwner = holder.getActivity()

        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Timber.tag("CardDashboardAdapter").w("Lifecycle not in STARTED state. Skipping FAB update.")
            return
        }

        lifecycleOwner.lifecycleScope.launch {
            try {
                // The lookup runs on Dispatchers.IO, while the launched coroutine resumes on the
                // lifecycle scope's main dispatcher.
                val cardInfo: AccessControlCardInfo? = async(Dispatchers.IO) {
                    holder.getDatabaseHelper().getAccessControlCardInfo(card.cardId)
                }.await()

                // The FAB is shown only when access-control credentials are stored for this card.
                // The unlock button also requires a pending access status.
                if (!shouldShowFab(holder, card)) {
                    withContext(Dispatchers.Main) {
                        binding.fabMore.visibility = View.GONE
                        binding.fabUnlock.visibility = View.GONE
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    binding.fabMore.visibility = View.VISIBLE
                }

                // A missing record or a missing status counts as not pending.
                val isPending = cardInfo?.status.equals(KeyStatus.PENDING.status, ignoreCase = true)

                withContext(Dispatchers.Main) {
                    binding.fabUnlock.visibility = if (isPending) View.VISIBLE else View.GONE
                }

            } catch (e: Exception) {
                Timber.tag("CardDashboardAdapter").e(e, "Error determining FAB visibility for cardId: ${card.cardId}")
            }
        }
    }

    /**
     * Looks the record up again on Dispatchers.IO; a null card id gives false.
     */
    private suspend fun shouldShowFab(holder: CardViewHolder, card: Card?): Boolean {
        val cardId = card?.cardId ?: return false
        return withContext(Dispatchers.IO) {
            holder.getDatabaseHelper().getAccessControlCardInfo(cardId) != null
        }
    }

    /**
     * The moving circle is shown when the design enables animation, the system animator scale is
     * non-zero and the card is enabled, or whenever isHologram is true, which setupHologramClick
     * uses to force it. A blank or unparsable color falls back to gray. The background is set on
     * the activity's lifecycleScope, and onAttach starts the border animation only if the circle
     * is visible by then.
     */
    private fun bindAnimation(holder: CardViewHolder, card: Card, isHologram: Boolean) {
        val binding = holder.getBinding()
        val context = binding.movableCircle.context

        val isInactive = card.expired.toBoolean() || !card.cardDesign.cardActive || UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())
        val isAnimationEnabled = card.cardDesign.cardAnimation
        val shouldAnimate = (isAnimationEnabled && isAnimatorEnabled() && !isInactive) || isHologram

        if (shouldAnimate) {
            val colorTint = card.cardDesign.cardAnimationColor
            val color = try {
                if (colorTint.isNullOrBlank()) Color.GRAY else Color.parseColor(colorTint)
            } catch (e: Exception) {
                Timber.tag("CardDashboardAdapter").e(e, "Invalid animation color: $colorTint")
                Color.GRAY
            }

            val lifecycleOwner = holder.itemView.context as? LifecycleOwner

            if (lifecycleOwner != null) {
                lifecycleOwner.lifecycleScope.launch {
                    val circleBackground = createCircleBackground(context, color)
                    binding.movableCircle.background = circleBackground
                    binding.movableCircle.visibility = View.VISIBLE
                }
            } else {
                Timber.tag("CardDashboardAdapter").w("Context is not a LifecycleOwner. Skipping animation.")
            }
        } else {
            // Disabled rows clear the circle, so a recycled holder stops showing the previous
            // card's animation.
            binding.movableCircle.apply {
                clearAnimation()
                background = null
                visibility = View.GONE
            }
        }
    }

    /**
     * Returns an oval GradientDrawable filled with the given color, built on Dispatchers.IO.
     */
    private suspend fun createCircleBackground(context: Context, color: Int): Drawable {
        return withContext(Dispatchers.IO) {
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
        }
    }

    /**
     * Reads the global animator duration scale; a value of 0 means animations are off. If the
     * setting cannot be read, for example because it was never written, enabled stays true.
     */
    private fun isAnimatorEnabled(): Boolean {
        var enabled = true
        try {
            val applicationContext = Id123Application.getInstance().applicationContext
            enabled = Settings.Global.getFloat(
                applicationContext?.contentResolver,
                "animator_duration_scale"
            ) != 0.0f
        } catch (e: Exception) {
            // Animations stay enabled when the setting can't be read
        }
        return enabled
    }

    /**
     * A footer image replaces the code area only for an enabled card with a footer URL: it hides
     * the QR and barcode containers and shows the image instead. Tapping the image or its barcode
     * icon enlarges the code only when the card has a non-empty BARCODE_ID field.
     */
    private fun bindFooter(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val context = binding.root.context

        val padding15 = UtilsNew.dpToPx(15,context)
        val padding5 = UtilsNew.dpToPx(5,context)

        val isExpiredOrInactive = card.expired.toBoolean() || !card.cardDesign.cardActive ||
                UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())

        val footerImageUrl = card.cardDesign.cardFooterImage
        val isFooterImageEmpty = footerImageUrl.isNullOrEmpty()
        // Holds the first BARCODE_ID field that has a non-empty value, or null.
        val hasBarcode = card.cardFieldsList.find {
            it.fieldKey == CardFieldKeyEnum.BARCODE_ID.key && !it.fieldValue.isNullOrEmpty()
        }

        val shouldShowFooterImage = !isExpiredOrInactive && !isFooterImageEmpty

        if (shouldShowFooterImage) {
            binding.clFooterImage.setPadding(0, padding15, 0, 0)
            binding.clFooterImage.visibility = View.VISIBLE
            binding.clFooter.visibility = View.VISIBLE
            binding.clExpired.visibility = View.GONE
            binding.clBarcodeContainer.visibility = View.GONE
            binding.clQrCodeContainer.visibility = View.GONE
            binding.imgFooter.visibility = View.VISIBLE
            binding.clFooterInfo.visibility = View.GONE
            // Clears the old bitmap so the previous card's footer is not shown while Glide loads.
            binding.imgFooter.setImageBitmap(null)

            loadImageWithGlide(footerImageUrl.toString(), binding.imgFooter,card.cardId,"FOOTER",holder.getDatabaseHelper())

            binding.imgFooter.setOnClickListener {
                hasBarcode?.let {
                    toggleBarcodeEnlarged(holder, binding.clCardBody)
                    startCloseTimer(holder)
                }
            }

            // Both containers were hidden a few lines above, so this is true here, and the barcode
            // icon shows exactly when hasBarcode is set.
            val isNextEnabled = binding.clQrCodeContainer.visibility != View.VISIBLE &&
                    binding.clBarcodeContainer.visibility != View.VISIBLE

            binding.imgFooterBarcode.visibility =
                if (hasBarcode != null && isNextEnabled) View.VISIBLE else View.INVISIBLE
            binding.imgFooterBarcode.setOnClickListener {
                hasBarcode?.let {
                    toggleBarcodeEnlarged(holder, binding.clCardBody)
                    startCloseTimer(holder)
                }
            }

        } else {
            binding.clFooterImage.visibility = View.GONE
            binding.imgFooter.visibility = View.GONE
            binding.imgFooterBarcode.visibility = View.INVISIBLE
        }

        // Update padding and visibility for side footer
        if (binding.clQrCodeContainer.visibility == View.VISIBLE) {
            binding.clFooterTimerContainer.visibility = View.GONE
            binding.clFooter.setPadding(0, 0, 0, padding5)
        } else if (binding.clBarcodeContainer.visibility == View.VISIBLE) {
            binding.clFooterTimerContainer.visibility = View.VISIBLE
            binding.clFooter.setPadding(0, padding5, 0, padding5)
        } else {
            binding.clFooterTimerContainer.visibility = View.VISIBLE
            binding.clFooter.setPadding(0, padding15, 0, padding15)
        }
    }

    /**
     * The hologram needs an enabled card whose design enables both animation and hologram. With
     * system animations on, both hologram views run the shader animation continuously. With them
     * off, each view shows a static frame and starts or stops on tap through setupHologramClick.
     */
    private fun bindHologram(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val context = binding.root.context
        val padding15 = UtilsNew.dpToPx(15,context)

        val isInactive = card.expired.toBoolean() || !card.cardDesign.cardActive ||
                UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())

        val isHologramEligible = card.cardDesign.cardAnimation && card.cardDesign.cardHologram

        // Stop current animation if running
        val currentDrawable = binding.ivEnlargedHologramAnimation.background as? AnimationDrawable
        currentDrawable?.stop()

        binding.ivHologramAnimation.setOnClickListener(null)
        binding.ivEnlargedHologramAnimation.setOnClickListener(null)

        if (!isInactive && isHologramEligible) {
            binding.clHologram.visibility = View.VISIBLE
            binding.clFooter.visibility = View.VISIBLE
            binding.clQrCodeContainer.setPadding(0, padding15, 0, 0)

            if (isAnimatorEnabled()) {
                binding.ivHologramAnimation.setBackgroundResource(R.drawable.animation_shader)
                binding.ivEnlargedHologramAnimation.setBackgroundResource(R.drawable.animation_shader)

                (binding.ivHologramAnimation.background as? AnimationDrawable)?.start()
                (binding.ivEnlargedHologramAnimation.background as? AnimationDrawable)?.start()
            } else {
                listOf(binding.ivHologramAnimation, binding.ivEnlargedHologramAnimation).forEach { thisApply ->
                    setupHologramClick(holder, card, thisApply)
                }
            }
        } else {
            // Hologram not eligible or inactive
            if (binding.clQrCodeContainer.visibility == View.VISIBLE) {
                binding.clHologram.visibility = View.GONE
                binding.clFooter.visibility = View.GONE
                binding.clQrCodeContainer.setPadding(0, padding15, 0, padding15)
            } else if (binding.clBarcodeContainer.visibility == View.VISIBLE) {
                binding.clHologram.visibility = View.INVISIBLE // Keep the hologram's space
                binding.clFooter.visibility = View.VISIBLE
            }
        }
    }

    private fun setupHologramClick(holder: CardViewHolder, card: Card, view: ImageView) {
        // The static frame is shown until the first tap.
        view.setBackgroundResource(R.drawable.animation_default)

        // A tap toggles between the static frame and the shader. Stopping hides the moving circle
        // and regenerates the QR code without animation; starting forces the circle through
        // bindAnimation and regenerates the code with animation. Taps on a row that has no
        // position are ignored.
        view.setOnClickListener {
            val position = holder.bindingAdapterPosition

            if (position == RecyclerView.NO_POSITION) return@setOnClickListener

            val drawable = view.background as? AnimationDrawable

            // The drawable's running state is the toggle: a running shader means this tap stops
            // it.
            if (drawable?.isRunning == true) {
                // Stop animation
                drawable.stop()
                view.setBackgroundResource(R.drawable.animation_default)

                holder.getBinding().movableCircle.apply {
                    visibility = View.GONE
                    background = null
                }

                // Update QR
                updateQrCode(differ.currentList, position, holder, false)

            } else {
                // Start holographic animation
                bindAnimation(holder, card, true)

                view.setBackgroundResource(R.drawable.animation_shader)
                (view.background as? AnimationDrawable)?.start()

                // Update QR with animation enabled
                updateQrCode(differ.currentList, position, holder, true)
            }
        }
    }


    /**
     * Cancels the holder's previous updater and blanks the QR views before checking the type, so a
     * non-QR card ends with empty QR views. A TOTP configuration takes priority. Otherwise an
     * animated design alternates error correction levels when system animations are on or
     * isAnimated is true, and every other case gets one static image. Throws when the item context
     * is not a LifecycleOwner.
     */
    private fun updateQrCode(
        list: List<Card>,
        position: Int,
        holder: CardViewHolder,
        isAnimated: Boolean
    ) {
        // A position outside the current list does nothing.
        val card = list.getOrNull(position) ?: return
        val context = holder.itemView.context
        val lifecycleOwner = context as? LifecycleOwner
            ?: throw IllegalStateException("Context must implement LifecycleOwner")
        val scope = lifecycleOwner.lifecycleScope
        // The coroutines keep only a weak reference and compare the holder's current position with
        // position, so a holder rebound to another card is never written to.
        val weakHolder = WeakReference(holder)

        // An absent BARCODE_ID field gives an empty value, which generateQrBitmap rejects.
        val barcodeValue = card.cardFieldsList
            .firstOrNull { it.fieldKey == CardFieldKeyEnum.BARCODE_ID.key }?.fieldValue.orEmpty()

        Timber.tag("CardDashboardAdapter")
            .d("Updating QR image for position: $position, fieldValue length: ${barcodeValue.length}")

        // Cancelling here keeps at most one updater writing into this holder.
        holder.getJob()?.cancel()
        holder.getBinding().imgQrCode.setImageBitmap(null)
        holder.getBinding().ivEnlargedQrCode.setImageBitmap(null)

        val isQrOrAztec = card.barcodeType == BarcodeType.QR.type || card.barcodeType == BarcodeType.AZTEC.type
        if (!isQrOrAztec) {
            Timber.tag("CardDashboardAdapter").d("Skipping QR update as barcode type is not QR or AZTEC")
            return
        }

        val barcodeDetails = card.barcodeDetails

        // TOTP based QR generation
        if (barcodeDetails?.totpEnabled == true && barcodeDetails.totpDetails != null) {
            // The TOTP path passes the design's cardAnimation as isAnimated, so animated designs
            // alternate levels there even when system animations are off.
            startTotpUpdater(holder, scope, barcodeValue, this, weakHolder, position,barcodeDetails,card.cardDesign.cardAnimation)
            return
        }

        // Animated static QR: Alternate between M and L levels
        if (card.cardDesign.cardAnimation && (isAnimatorEnabled() || isAnimated)) {
            startQrUpdater(holder, scope, this, barcodeValue, isAnimated, weakHolder, position)
        } else {
            launchStaticQrUpdate(holder, scope, this, barcodeValue, weakHolder, position)
        }
    }

    /**
     * Redraws the QR code every second, alternating between levels M and L. When isAnimated is
     * false, the loop condition never ends the loop, so it runs until the job is cancelled or the
     * holder leaves position. When isAnimated is true, it stops after about 15 seconds, roughly 15
     * frames, and then clears the circle's background. After a normal exit or an error, the
     * finally block restarts the 30-second close timer if the holder still sits at position.
     */
    private fun startQrUpdater(
        holder: CardViewHolder,
        scope: LifecycleCoroutineScope,
        qrDashboardAdapter: CardDashboardAdapter,
        fieldValue: String,
        isAnimated: Boolean,
        weakHolder: WeakReference<CardViewHolder>,
        position: Int
    ) {
        // Length of an animated run, in milliseconds.
        val duration = 15_000L
        holder.setJob(scope.launch(Dispatchers.Default) {
            val start = System.currentTimeMillis()
            var alternate = true
            try {
                do {
                    // Checked before each frame, so a cancelled job or a holder rebound elsewhere
                    // stops drawing before the next write.
                    if (!isActive || !isHolderAtPosition(weakHolder, position)) return@launch

                    // alternate starts true, so the frames run M, L, M and so on.
                    val errorLevel = if (alternate) ErrorCorrectionLevel.M else ErrorCorrectionLevel.L
                    alternate = !alternate

                    // Only WriterException is handled here. Any other exception, such as the
                    // IllegalArgumentException that generateQrBitmap throws for a blank value,
                    // reaches the outer handler and ends the loop.
                    val bitmap = try {
                        qrDashboardAdapter.generateQrBitmap(fieldValue, errorLevel)
                    } catch (e: WriterException) {
                        Timber.tag("CardDashboardAdapter").e(e, "QR generation failed")
                        null
                    }

                    if (bitmap != null) {
                        withContext(Dispatchers.Main) {
                            applyBitmapToHolder(weakHolder, position, bitmap)
                        }
                    }

                    // The one-second pause also suspends, so cancellation takes effect here,
                    // between frames.
                    delay(1000)
                } while (!isAnimated || System.currentTimeMillis() - start < duration)

                withContext(Dispatchers.Main) {
                    clearHolderBackground(weakHolder, position)
                }

            } catch (e: CancellationException) {
                Timber.tag("CardDashboardAdapter").d("QR Updater job cancelled")
            } catch (e: Exception) {
                Timber.tag("CardDashboardAdapter").e(e, "Error in QR updater job")
            } finally {
                withContext(Dispatchers.Main) {
                    resetHolderTimer(weakHolder, position)
                }
            }
        })
    }

    /**
     * Resource 0 removes the circle's background, and only on a holder still at position.
     */
    private fun clearHolderBackground(weakHolder: WeakReference<CardViewHolder>, position: Int) {
        weakHolder.get()?.takeIf {
            it.bindingAdapterPosition == position
        }?.let {
            it.getBinding().movableCircle.setBackgroundResource(0) // Clear animation background
        }
    }

    /**
     * Encodes once, at level L, on Dispatchers.IO. A failed encode yields null, which clears the
     * QR views instead of keeping an old image.
     */
    private fun launchStaticQrUpdate(
        holder: CardViewHolder,
        scope: LifecycleCoroutineScope,
        adapter: CardDashboardAdapter,
        fieldValue: String,
        weakHolder: WeakReference<CardViewHolder>,
        position: Int,
    ) {
        try {
            // The job is stored on the holder so the next bind, the next updateQrCode call or a
            // recycle can cancel it.
            holder.setJob(scope.launch(Dispatchers.IO) {
                val bitmap = try {
                    adapter.generateQrBitmap(fieldValue, ErrorCorrectionLevel.L)
                } catch (e: Exception) {
                    Timber.e(e, "Error generating static QR code")
                    null
                }

                // Views are only touched on the main thread.
                withContext(Dispatchers.Main) {
                    applyBitmapAndResetTimer(bitmap, weakHolder, position)
                }
            })
        } catch (e: Exception) {
            Timber.tag("CardDashboardAdapter").e(e, "Error in static QR update job")
        }
    }
    /**
     * False once the holder has been garbage collected or rebound to another position; every
     * updater loop checks this before drawing.
     */
    private fun isHolderAtPosition(
        weakHolder: WeakReference<CardViewHolder>,
        position: Int
    ): Boolean {
        val holder = weakHolder.get()
        return holder?.bindingAdapterPosition == position
    }

    /**
     * Rebuilds the barcode payload from barcodeValuePattern on every pass, substituting the card's
     * barcode value and the current TOTP code, then redraws the QR. Without TOTP details or a
     * pattern it returns without starting a job, and the QR views that updateQrCode just cleared
     * stay empty.
     */
    private fun startTotpUpdater(
        holder: CardViewHolder,
        scope: LifecycleCoroutineScope,
        updatedFieldValue: String,
        adapter: CardDashboardAdapter,
        weakHolder: WeakReference<CardViewHolder>,
        position: Int,
        barcodeDetails: BarcodeDetails,
        isAnimated: Boolean
    ) {
        val totpDetails = barcodeDetails.totpDetails ?: return
        // The period is converted from seconds to milliseconds. Example: periodSec 30 gives 30000
        // ms, with TOTPGenerator's fallback for a period that is not positive.
        val periodMs = TOTPGenerator.periodSecOf(totpDetails) * 1000L
        val barcodePattern = barcodeDetails.barcodeValuePattern ?: return

        Timber.tag("CardDashboardAdapter").d("Starting TOTP updater with period: $periodMs ms")

        holder.setJob(scope.launch(Dispatchers.Default) {
            try {
                // Remembers the code the loop last waited on, for the non-animated timing below.
                var lastTOTP: String? = null

                val errorAlternate = listOf(ErrorCorrectionLevel.M, ErrorCorrectionLevel.L)
                var alternateIndex = 0

                // The loop ends by itself once the holder is rebound to another position or the
                // job is cancelled.
                while (isActive && isHolderAtPosition(weakHolder, position)) {
                    val currentTOTP =
                        barcodeDetails.totpDetails?.let { TOTPGenerator.generateTOTP(it) }
                    // Example: the pattern "{barcode-1}:{TOTP}" with field value "A7" and code
                    // "123456" gives "A7:123456". A null code is substituted as an empty string.
                    val replacedValue = barcodePattern
                        .replace("{barcode-1}", updatedFieldValue)
                        .replace("{TOTP}", currentTOTP.orEmpty())

                    // Animated cards alternate between M and L on each one-second pass, because
                    // the index grows by one per pass; other cards always use L.
                    val errorLevel = if (isAnimated) {
                        errorAlternate[alternateIndex % errorAlternate.size]
                    } else {
                        ErrorCorrectionLevel.L
                    }
                    val bitmap = try {
                        adapter.generateQrBitmap(replacedValue, errorLevel)
                    } catch (e: WriterException) {
                        Timber.tag("CardDashboardAdapter").e(e, "QR generation failed")
                        null
                    }

                    // A failed encode skips the frame and keeps the previous image.
                    if (bitmap != null) {
                        withContext(Dispatchers.Main) {
                            applyTitleAndBitmap(weakHolder, position, replacedValue, bitmap)
                        }
                    }

                    if (isAnimated) {
                        alternateIndex++
                        delay(1000)
                    } else {
                        // When not animated, the loop waits until the next period boundary after
                        // each new code. If the code has not changed yet, it checks again every
                        // 200 ms, so a boundary crossed mid-period is picked up quickly.
                        if (lastTOTP != currentTOTP) {
                            // Example: with a 30000 ms period and the clock 12000 ms past a
                            // boundary, the wait is 18000 ms. The first pass always waits this
                            // way, because lastTOTP starts as null.
                            delay(periodMs - System.currentTimeMillis() % periodMs)
                            lastTOTP = currentTOTP
                        } else {
                            delay(200)
                        }
                    }
                }
            } catch (e: CancellationException) {
                Timber.tag("CardDashboardAdapter").d("TOTP Updater job cancelled")
            } catch (e: Exception) {
                Timber.tag("CardDashboardAdapter").e(e, "Error in TOTP updater job")
            } finally {
                withContext(Dispatchers.Main) {
                    resetTimer(weakHolder, position)
                }
            }
        })
    }

    /**
     * Also writes the substituted payload to tvShowBarcodeValue, so revealing the value shows the
     * current payload instead of the raw field.
     */
    private fun applyTitleAndBitmap(
        holder: WeakReference<CardViewHolder>,
        position: Int,
        replacedValue: String,
        bitmap: Bitmap?
    ) {
        holder.get()?.takeIf { it.bindingAdapterPosition == position }?.let {
            it.getBinding().tvShowBarcodeValue.text = replacedValue
            it.getBinding().imgQrCode.setImageBitmap(bitmap)
            it.getBinding().ivEnlargedQrCode.setImageBitmap(bitmap)
            it.getBinding().ivEnlargedBarcode.setImageBitmap(bitmap)
        }
    }

    /**
     * Restarts the close timer only for a holder still at the position its updater was started
     * for.
     */
    private fun resetTimer(holder: WeakReference<CardViewHolder>, bindingAdapterPosition: Int) {
        holder.get()?.takeIf { it.bindingAdapterPosition == bindingAdapterPosition }?.let {
            startCloseTimer(it)
        }
    }

    private fun resetHolderTimer(holder: WeakReference<CardViewHolder>, bindingAdapterPosition: Int) {
        holder.get()?.takeIf { it.bindingAdapterPosition == bindingAdapterPosition }?.let {
            startCloseTimer(it)
        }
    }

    /**
     * Writes the frame to all three QR image views, including the enlarged barcode view, which
     * bindBarcode hides for QR and AZTEC cards.
     */
    private fun applyBitmapToHolder(holder: WeakReference<CardViewHolder>, position: Int, bitmap: Bitmap) {
        holder.get()?.takeIf { it.bindingAdapterPosition == position }?.let {
            it.getBinding().imgQrCode.setImageBitmap(bitmap)
            it.getBinding().ivEnlargedQrCode.setImageBitmap(bitmap)
            it.getBinding().ivEnlargedBarcode.setImageBitmap(bitmap)
        }
    }

    /**
     * Applies the one-shot static result, which may be null, to the three QR views of a holder
     * still at position.
     */
    private fun applyBitmapAndResetTimer(
        bitmap: Bitmap?,
        weakHolder: WeakReference<CardViewHolder>,
        position: Int
    ) {
        weakHolder.get()?.takeIf { it.bindingAdapterPosition == position }?.let {
            it.getBinding().imgQrCode.setImageBitmap(bitmap)
            it.getBinding().ivEnlargedQrCode.setImageBitmap(bitmap)
            it.getBinding().ivEnlargedBarcode.setImageBitmap(bitmap)
        }
    }

    /**
     * Handles three cases. An enabled card with a photo URL loads it into the small, right-hand
     * and both enlarged views, and makes the photo in the visible card body open the enlarged
     * view. A card without a URL that is active, allows photo navigation and is not SSO-flagged
     * shows placeholders and the moderation text, and both photos route taps to
     * listener.onItemDeleted. Anything else shows placeholders only.
     */
    private fun bindProfileImage(holder: CardViewHolder, imgUrl: String?, card: Card) {
        val binding = holder.getBinding()
        val context = binding.root.context
        val defaultRes = R.drawable.ic_placeholder_image
        val imgViews = listOf(binding.profileImage, binding.profileImageRight, binding.ivEnlargedProfileView, binding.ivEnlargedBarcodeProfile)

        binding.profileImage.setBackgroundResource(0) // Clear highlight initially

        // The same enabled rule as the other bind steps; isCardInactive is its negation.
        val isCardActive = !card.expired.toBoolean() && card.cardDesign.cardActive && !UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())
        val isCardInactive = !isCardActive

        when {
            // Profile image exists and is usable
            !imgUrl.isNullOrEmpty() && !isCardInactive -> {
                imgViews.forEach {
                    setupProfileImage(imgUrl, this, card, holder, context, defaultRes, it)
                }
                // Depends on bindLayoutAlignment having run earlier in onBindViewHolder.
                val view = if (binding.clCenterProfileCardBody.visibility == View.VISIBLE) binding.profileImage else binding.profileImageRight
                bindProfileClick(isCardInactive, imgUrl, this, holder, binding, view)

                binding.tvUploadIdCardPhoto.visibility = View.GONE
                binding.tvUploadIdCardPhotoRight.visibility = View.GONE
                binding.clProfileContainer.background = null
                Timber.tag("CardDashboardAdapter").d("Profile image set for card: ${card.cardId}")
            }

            // No image, but user can still upload
            imgUrl.isNullOrEmpty() && card.cardDesign.cardActive && card.allowPhotoNavigation && !UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper()) -> {
                imgViews.forEach { imgView ->
                    resetImageView(imgView, context, defaultRes)
                    // Clearing the Glide request stops an earlier card's download from landing on
                    // the placeholder.
                    Glide.with(imgView.context).clear(imgView)
                }
                setModerationUi(card, binding, context)
                bindProfileClick(isCardInactive, imgUrl, this, holder, binding, binding.profileImage)
                bindProfileClick(isCardInactive, imgUrl, this, holder, binding, binding.profileImageRight)
                Timber.tag("CardDashboardAdapter").d("No profile image but upload allowed for card: ${card.cardId}")
            }

            // No image and user cannot upload (default fallback)
            else -> {
                imgViews.forEach { imgView ->
                    resetImageView(imgView, context, defaultRes)
                    Glide.with(imgView.context).clear(imgView)
                }
                Timber.tag("CardDashboardAdapter").d("No profile image available for card: ${card.cardId}")
                binding.clProfileContainer.background = null
            }
        }
    }

    /**
     * Drops the current bitmap, then shows defaultRes.
     */
    private fun resetImageView(imageView: ImageView, context: Context, defaultRes: Int) {
        imageView.apply {
            setImageBitmap(null) // Reset the current bitmap (if any)
            setImageDrawable(ContextCompat.getDrawable(context, defaultRes)) // Set default image resource
        }
    }

    /**
     * No listener is set for an inactive card. With a URL, a tap toggles between the main content
     * and the enlarged photo and always hides the enlarged signature. Without a URL, it calls
     * listener.onItemDeleted with the current position. imgUrl is the value captured at bind time.
     */
    private fun bindProfileClick(
        isCardInactive: Boolean,
        imgUrl: String?,
        adapter: CardDashboardAdapter,
        holder: CardViewHolder,
        binding: CardDetailsBinding,
        imageView: ImageView
    ) {
        if (isCardInactive) return // Skip binding if card is inactive

        imageView.setOnClickListener {
            if (!imgUrl.isNullOrEmpty()) {
                val isVisible = binding.clEnlargedViewContainer.visibility == View.VISIBLE
                binding.ivEnlargedSignatureProfile.visibility = View.GONE // Always hide
                binding.clMainContent.visibility = if (isVisible) View.VISIBLE else View.GONE
                binding.clEnlargedViewContainer.visibility = if (isVisible) View.GONE else View.VISIBLE
                binding.tvCloseProfile.visibility = if (isVisible) View.GONE else View.VISIBLE
                binding.ivEnlargedProfileView.visibility = if (isVisible) View.GONE else View.VISIBLE
            } else {
                listener.onItemDeleted(holder.bindingAdapterPosition)
            }
        }
    }

    /**
     * Clears any pending Glide request and tags the view with the URL before loading, so a late
     * download for another URL is ignored when it arrives.
     */
    private fun setupProfileImage(
        imgUrl: String?,
        adapter: CardDashboardAdapter,
        card: Card,
        holder: CardViewHolder,
        context: Context,
        defaultRes: Int,
        imgViews: ImageView
    ) {
        resetImageView(imgViews,context,defaultRes)
        Glide.with(imgViews.context).clear(imgViews)
        imgViews.tag = imgUrl
        if (!imgUrl.isNullOrEmpty()) {
            adapter.loadImageWithGlide(
                imgUrl,
                imgViews,
                card.cardId,
                "PROFILE",
                holder.getDatabaseHelper()
            )
        }
    }

    /**
     * Non-empty moderation text is shown on both photo labels over the moderation background;
     * otherwise both labels are hidden and the background is removed.
     */
    private fun setModerationUi(card: Card, binding: CardDetailsBinding, context: Context) {
        val tempText = card.cardDesign.moderationText

        if (!tempText.isNullOrEmpty()) {
            binding.tvUploadIdCardPhoto.text = tempText
            binding.tvUploadIdCardPhotoRight.text = tempText
            binding.tvUploadIdCardPhoto.visibility = View.VISIBLE
            binding.tvUploadIdCardPhotoRight.visibility = View.VISIBLE
            binding.clProfileContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.moderation_background))
        } else {
            binding.clProfileContainer.background = null
            binding.tvUploadIdCardPhoto.visibility = View.GONE
            binding.tvUploadIdCardPhotoRight.visibility = View.GONE
        }
    }


    /**
     * A card that requires a signature shows it only while the card is enabled; a disabled card,
     * or one that does not require a signature, hides every signature view. The saved file is
     * decoded inside runCatching, and both a null result and an exception fall back to the
     * missing-signature prompts.
     */
    private fun bindSignature(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val context = binding.root.context

        val isCardInactive =
            !(!card.expired.toBoolean() && card.cardDesign.cardActive && !UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper()))
        val isSignatureEnabled = card.cardDesign.signature

        if (!isSignatureEnabled) {
            listOf(binding.clSignature, binding.ivSignatureRight, binding.tvMissingSignatureRight, binding.tvMissingSignature).forEach {
                it.visibility = View.GONE
            }
        } else if (isCardInactive) {

            listOf(binding.clSignature, binding.ivSignatureRight, binding.tvMissingSignatureRight, binding.tvMissingSignature).forEach {
                it.visibility = View.GONE
            }
        } else {
            if (holder.getSignatureHelper().hasSignature(context, card.cardId, card.cardTemplateId)) {
                val cardSignature = runCatching {
                    val file = holder.getSignatureHelper().getSignatureFile(context, card.cardId, card.cardTemplateId)
                    file?.let { holder.getSignatureHelper().decodeSignature(it) }
                }

                cardSignature.onSuccess {
                    if (it != null) {
                        listOf(binding.ivSignature, binding.ivSignatureRight, binding.ivEnlargedSignatureProfile).forEach { imageView ->
                            imageView.setImageBitmap(it)
                            imageView.visibility = View.VISIBLE
                        }
                        binding.ivEnlargedSignature.setImageBitmap(it)

                        listOf(binding.tvMissingSignature,binding.tvMissingSignatureRight).forEach { textView ->
                            textView.visibility = View.GONE
                        }
                        binding.clSignature.visibility = View.VISIBLE
                    } else {

                        showMissingSignature(holder)
                    }
                }.onFailure {
                    Timber.tag("CardDashboardAdapter").e(it, "Error loading signature image")

                    showMissingSignature(holder)
                }
            } else {
                showMissingSignature(holder)
            }

            // Set click listeners if not already set
            if (!binding.ivSignature.hasOnClickListeners()) {
                binding.ivSignature.setOnClickListener {
                    binding.tvCloseSignature.visibility = View.VISIBLE
                    binding.ivSignature.visibility = View.GONE
                    binding.ivEnlargedSignature.visibility = View.VISIBLE
                    binding.ivEnlargedProfileView.visibility = View.GONE
                }

                binding.tvCloseSignature.setOnClickListener {
                    binding.tvCloseSignature.visibility = View.GONE
                    binding.ivSignature.visibility = View.VISIBLE
                    binding.ivEnlargedSignature.visibility = View.GONE
                }

                binding.ivSignatureRight.setOnClickListener {
                    binding.tvCloseProfile.visibility = View.VISIBLE
                    binding.clMainContent.visibility = View.GONE
                    binding.clEnlargedViewContainer.visibility = View.VISIBLE
                    binding.ivEnlargedSignatureProfile.visibility = View.VISIBLE
                    binding.ivEnlargedProfileView.visibility = View.GONE
                }

                listOf(binding.tvMissingSignature,binding.tvMissingSignatureRight).forEach { textView ->
                    textView.setOnClickListener {
                        if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                            listener.onItemHidden(holder.bindingAdapterPosition)
                        }
                    }
                }
            }

            // Runs after the signature is bound, so in any layout other than center, clSignature
            // ends up hidden even when a signature was found.
            val isCenterLayout = card.cardDesign.cardLayout == CardLayoutType.CENTER.layout
            binding.clSignature.visibility = if (isCenterLayout) View.VISIBLE else View.GONE
        }
    }

    /**
     * Hides all four signature images and shows both missing-signature prompts, whose taps call
     * listener.onItemHidden.
     */
    private fun showMissingSignature(holder: CardViewHolder) {
        val binding = holder.getBinding()

        listOf(binding.ivSignature, binding.ivSignatureRight, binding.ivEnlargedSignature, binding.ivEnlargedSignatureProfile).forEach {
            it.visibility = View.GONE
        }

        listOf(binding.tvMissingSignature,binding.tvMissingSignatureRight).forEach { textView ->
            textView.visibility = View.VISIBLE
        }

    }

    /**
     * Sets the banner text and colors, then applies the disabled look: placeholder photos, no QR,
     * barcode or footer bitmaps, the expired overlay and a status icon.
     */
    private fun bindBanner(holder: CardViewHolder, card: Card) {

        val binding = holder.getBinding()


        // takeIf turns empty text into null, so only non-empty banners compete in the when below.
        val cardBanner = card.cardDesign.bannerText.takeIf { !it.isNullOrEmpty() }
        val ssoBanner = card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.bannerText
            .takeIf { !it.isNullOrEmpty() }

        // Missing colors default to the same strings that parseColorOrDefault falls back to, so
        // the banner always gets a parseable color.
        val bannerTextColor = card.cardDesign.bannerLabelColor.takeIf { !it.isNullOrEmpty() } ?: "#000000"
        val ssoBannerTextColor = card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.bannerLabelColor
            .takeIf { !it.isNullOrEmpty() } ?: "#000000"

        val bannerBgColor = card.cardDesign.bannerBgColor.takeIf { !it.isNullOrEmpty() } ?: "#FFFFFF"
        val ssoBannerBgColor = card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.bannerBgColor
            .takeIf { !it.isNullOrEmpty() } ?: "#FFFFFF"

        when {
            // The SSO banner wins only when the card is SSO-flagged. A malformed color string
            // falls back to the default color.
            !ssoBanner.isNullOrEmpty() && UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper()) -> {
                binding.tvBanner.apply {
                    // Upper-casing here follows the device's default locale.
                    text = ssoBanner.uppercase(Locale.getDefault())
                    visibility = View.VISIBLE
                    setTextColor(parseColorOrDefault(ssoBannerTextColor, "#000000"))
                    setBackgroundColor(parseColorOrDefault(ssoBannerBgColor, "#FFFFFF"))
                }
            }
            !cardBanner.isNullOrEmpty() -> {
                binding.tvBanner.apply {
                    text = cardBanner.uppercase(Locale.getDefault())
                    visibility = View.VISIBLE
                    setTextColor(parseColorOrDefault(bannerTextColor, "#000000"))
                    setBackgroundColor(parseColorOrDefault(bannerBgColor, "#FFFFFF"))
                }
            }
            else -> binding.tvBanner.visibility = View.GONE
        }

        val isCardInactive = !(!card.expired.toBoolean() && card.cardDesign
            .cardActive && !UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper()))


        // Records only whether the card is expired, which selects the status-icon branch below.
        val updateAvailable = card.expired.toBoolean()
        val alpha = if (isCardInactive) 0.5f else 1.0f

        if (isCardInactive) {
            Timber.tag("CardDashboardAdapter").d("Card is expired  inactive: ${card.expired}, ${card.cardDesign.cardActive}")
            binding.profileImage.apply {
                setImageBitmap(null)
            }
            binding.profileImageRight.apply {
                setImageBitmap(null)
            }
            binding.profileImage.setImageDrawable(
                ContextCompat.getDrawable(
                    binding.root.context,
                    R.drawable.ic_placeholder_image
                )
            )
            binding.profileImageRight.setImageDrawable(
                ContextCompat.getDrawable(
                    binding.root.context,
                    R.drawable.ic_placeholder_image
                )
            )

            binding.imgQrCode.setImageBitmap(null)
            binding.imgBarcode.setImageBitmap(null)
            binding.imgFooter.setImageBitmap(null)

            binding.profileImage.alpha = alpha
            binding.profileImageRight.alpha = alpha
            binding.profileImage.isClickable = false
            binding.profileImageRight.isClickable = false
            binding.clExpired.visibility = View.VISIBLE
            binding.clQrCodeContainer.visibility = View.GONE
            binding.clBarcodeContainer.visibility = View.GONE
            binding.clFooterImage.visibility = View.GONE
            // For an expired card, applyStatus picks deactive_card and returns; otherwise a status
            // text of "Deactivated", ignoring case, picks deactive_card, and any other text picks
            // btn_deactivated_status. A card disabled for another reason gets deactive_card when
            // applyStatus is true and deactivated_status otherwise.
            if (updateAvailable) {
                Timber.tag("CardDashboardAdapter").d("Card is expired: ${card.cardId}")
                if (card.cardDesign.cardStatus?.applyStatus == true) {
                    binding.ivStatus.setImageResource(R.drawable.deactive_card)
                    return
                }
                val cardStatus = card.cardDesign.cardStatus?.statusText
                if (cardStatus.equals("Deactivated", true)) {
                    Timber.tag("CardDashboardAdapter").d("Card is deactivated: ${card.cardId}")
                    binding.ivStatus.setImageResource(R.drawable.deactive_card)
                } else {
                    Timber.tag("CardDashboardAdapter").d("Card is expired 2: ${card.cardId}")
                    binding.ivStatus.setImageResource(R.drawable.btn_deactivated_status)
                }
            } else {
                if (card.cardDesign.cardStatus?.applyStatus == true) {
                    Timber.tag("CardDashboardAdapter").d("Card is apply staty: ${card.cardDesign.cardStatus?.applyStatus}")
                    binding.ivStatus.setImageResource(R.drawable.deactive_card)
                } else {
                    Timber.tag("CardDashboardAdapter").d("Card is status 2: ${card.cardId}")
                    binding.ivStatus.setImageResource(R.drawable.deactivated_status)
                }
            }
        } else {
            // Enabled cards remove the overlay and restore tapping on both photos.
            binding.profileImage.alpha = 1.0f
            binding.clExpired.visibility = View.GONE
            binding.profileImage.isClickable = true
            binding.profileImageRight.isClickable = true
        }
    }



    /**
     * Colors come from the SSO invalid template while UtilsNew.isCardSSOActivated is true,
     * otherwise from the design; a missing, blank or malformed value falls back to the default
     * passed in. Disabled cards are dimmed to alpha 0.5 and lose their images, as in bindBanner.
     */
    private fun bindCardColors(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()
        val context = binding.root.context

        val isInactive = card.expired.toBoolean() || !card.cardDesign.cardActive ||
                UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())

        val isSSO = UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())
        // Disabled rows are drawn at half opacity.
        val alpha = if (isInactive) 0.5f else 1.0f

        val cardBg = parseColorOrDefault(
            if (isSSO) card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardBgColor
            else card.cardDesign.cardBgColor, "#FFFFFF"
        )

        val cardBodyviewBg = parseColorOrDefault(
            if (isSSO) card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardBodyviewBgColor
            else card.cardDesign.cardBodyviewBgColor, "#CCCCCC"
        )

        val cardLabelColor = parseColorOrDefault(
            if (isSSO) card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardLabelColor
            else card.cardDesign.cardLabelColor, "#000000"
        )

        val cardBodyviewLabelColor = parseColorOrDefault(
            if (isSSO) card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardBodyviewLabelColor
            else card.cardDesign.cardBodyviewLabelColor, "#000000"
        )

        // Moderation colors
        val modBgColor = card.cardDesign.moderationBgColor?.let {
            parseColorOrDefault(it, "#FFFFFF")
        } ?: ContextCompat.getColor(context, android.R.color.holo_orange_dark)

        val modLabelColor = card.cardDesign.moderationLabelColor?.let {
            parseColorOrDefault(it, "#000000")
        } ?: ContextCompat.getColor(context, android.R.color.black)

        binding.tvUploadIdCardPhoto.setBackgroundColor(modBgColor)
        binding.tvUploadIdCardPhotoRight.setBackgroundColor(modBgColor)
        binding.tvUploadIdCardPhoto.setTextColor(modLabelColor)
        binding.tvUploadIdCardPhotoRight.setTextColor(modLabelColor)

        // Transparency handling
        listOf(
            binding.tvUserRole, binding.tvUserName, binding.tvExpirationDate,
            binding.tvUserRoleRight, binding.tvUserNameLeft, binding.tvExpirationLabelLeft, binding.tvExpirationValueLeft, binding.tvExpirationValueRight,
            binding.tvExpirationLabelRight, binding.tvUploadIdCardPhoto, binding.tvUploadIdCardPhotoRight, binding.profileImage, binding.profileImageRight
        ).forEach { it.alpha = alpha }

        if (isInactive) {
            binding.profileImage.setImageResource(R.drawable.ic_placeholder_image)
            binding.profileImageRight.setImageResource(R.drawable.ic_placeholder_image)
            binding.imgQrCode.setImageBitmap(null)
            binding.imgBarcode.setImageBitmap(null)
            binding.imgFooter.setImageBitmap(null)
            binding.profileImage.isClickable = false
            binding.profileImageRight.isClickable = false
        }

        // Background colors
        listOf(binding.clCardContainer, binding.clCardDetailsContainer).forEach {
            it.setBackgroundColor(cardBg)
        }

        listOf(binding.clCardBody, binding.clAdditional, binding.clEnlargedViewContainer).forEach {
            it.setBackgroundColor(cardBodyviewBg)
        }

        // Text/label colors
        listOf(binding.tvCardTitle, binding.tvCurrentDate, binding.tvCurrentTimer, binding.tvDateForQrCode, binding.tvTimerForQrCode).forEach {
            it.setTextColor(cardLabelColor)
        }

        listOf(
            binding.tvUserName, binding.tvUserRole, binding.tvExpirationDate, binding.tvUserNameLeft, binding.tvExpirationLabelLeft, binding.tvExpirationValueLeft, binding.tvExpirationValueRight,
            binding.tvExpirationLabelRight, binding.tvSignatureLabel
        ).forEach {
            it.setTextColor(cardBodyviewLabelColor)
        }
    }

    /**
     * Null or blank input, or a string that Color.parseColor rejects, gives default; for example,
     * "#12ZZ45" yields the default. default must itself be valid, because the catch parses it
     * again without protection.
     */
    private fun parseColorOrDefault(color: String?, default: String): Int =
        try {
            if (color != null && color.isNotBlank()) Color.parseColor(color) else Color.parseColor(default)
        } catch (e: Exception) {
            Color.parseColor(default)
        }

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * Two cards with the same cardId get the same id, which matches CardDiffCallback's identity
     * rule.
     */
    override fun getItemId(position: Int): Long {
        return differ.currentList[position].cardId.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToParent is false because RecyclerView adds the view itself.
        val binding = CardDetailsBinding.inflate(inflater,parent,false)
        return CardViewHolder(binding)
    }

    /**
     * Restarts what onViewDetachedFromWindow stopped: the border animation and the clock.
     */
    override fun onViewAttachedToWindow(holder: CardViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onAttach()
        holder.startClock()
    }

    /**
     * resetExpandedViews closes enlarged views by clicking their close buttons, which runs the
     * same listeners a user would, including the brightness restore. resetAnimation lets the
     * border animation play again on the next attach.
     */
    override fun onViewDetachedFromWindow(holder: CardViewHolder) {
        super.onViewDetachedFromWindow(holder)
        resetExpandedViews(holder)
        holder.resetAnimation()
        holder.stopClock()
    }

    /**
     * Cancels the QR updater before the holder is reused, and stops both timers so none of them
     * writes into the next card's views.
     */
    override fun onViewRecycled(holder: CardViewHolder) {
        holder.getJob()?.cancel()
        super.onViewRecycled(holder)
        holder.stopClock()
        holder.getTimer()?.cancel()
    }

    /**
     * Opens MediaScreenActivity with the tapped file list and index. The cast throws
     * ClassCastException if the list passed in is not Serializable.
     */
    override fun onItemSelected(context: Context, position: Int, fileList: List<File>) {
        val intent = Intent(context, MediaScreenActivity::class.java).apply {
            putExtra("MEDIA_LIST", fileList as Serializable)
            putExtra("SELECT_DATA_POSITION", position)
        }
        context.startActivity(intent)
    }

    /**
     * Shows the placeholder, then loads the URL with Glide into a CustomTarget. The view tag is
     * set to the URL, and both the success path and the cache fallback write only while the tag
     * still matches, so a late result for a rebound view is dropped. A failed load falls back to
     * bytes stored in the database for cardId and logotype, and each call also refreshes that
     * stored copy in the background.
     */
    private fun loadImageWithGlide(
        imgurl: String,
        imgview: ImageView,
        cardId: String,
        logotype: String,
        db: DatabaseHelperDashBoardInfo
    ) {

        val context = imgview.context

        // PROFILE uses the photo placeholder and every other type the logo placeholder; only
        // CIRCLE gets a circle crop.
        val placeholderRes = if (logotype == "PROFILE") R.drawable.ic_placeholder_image else R.drawable.ic_placeholder_logo

        imgview.tag = imgurl

        // Cancels any earlier request on this view before the new placeholder is set.
        Glide.with(context)
            .clear(imgview)

        imgview.setImageResource(placeholderRes)

        val requestOptions = RequestOptions().placeholder(placeholderRes)
            .let {
                if (logotype == "CIRCLE") it.circleCrop() else it
            }

        Glide.with(context)
            .asBitmap()
            .load(imgurl)
            .apply(requestOptions)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (imgview.tag == imgurl) imgview.setImageBitmap(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

                // The fallback starts a new main-thread coroutine; loadCachedImage moves its
                // database read to Dispatchers.IO itself.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    CoroutineScope(Dispatchers.Main).launch {
                        loadCachedImage(imgview, db, imgurl, cardId, placeholderRes, logotype)
                    }
                }
            })

        // Also perform background DB sync
        CoroutineScope(Dispatchers.IO).launch {
            updateCardLogo(imgurl, db, cardId, logotype)
        }
    }

    /**
     * Decodes the stored bytes for cardId and logotype on Dispatchers.IO, then writes on the main
     * thread only if the view's tag still equals imgurl. Missing or undecodable bytes show the
     * placeholder.
     */
    private suspend fun loadCachedImage(
        view: ImageView,
        db: DatabaseHelperDashBoardInfo,
        imgurl: String,
        cardId: String,
        placeholderRes: Int,
        logotype: String
    ) {
        withContext(Dispatchers.IO) {
            val cached = db.getCardLogoByteArray(cardId, logotype)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            withContext(Dispatchers.Main) {
                if (view.tag == imgurl) {
                    if (cached != null) view.setImageBitmap(cached) else view.setImageResource(placeholderRes)
                }
            }
        }
    }


    /**
     * The title aligns to the start when there is a logo URL and is centered otherwise. A logo
     * shows only when both the URL and the type are set and the type is CIRCLE or RECTANGLE, and a
     * rectangle logo replaces the title. When both are set, every bind also starts storing the
     * logo in the database on Dispatchers.IO.
     */
    private fun bindLogo(holder: CardViewHolder, card: Card) {
        val binding = holder.getBinding()

        val isInactive = card.expired.toBoolean() || !card.cardDesign.cardActive ||
                UtilsNew.isCardSSOActivated(card, holder.getDatabaseHelper())

        val logoUrl = card.cardDesign.cardLogoUrl
        if (!logoUrl.isNullOrEmpty()) {
            binding.tvCardTitle.gravity = Gravity.START
        } else {
            binding.tvCardTitle.gravity = Gravity.CENTER
        }

        val alpha = if (isInactive) 0.5f else 1.0f
        val logoshape = card.cardDesign.cardLogoType

        // With a URL and a type of any other value, both logo views stay hidden and the title
        // shows.
        if (logoUrl != null && logoshape != null) {
            val databaseHelperDashBoardInfo = holder.getDatabaseHelper()
            CoroutineScope(Dispatchers.IO).launch {
                insertCardLogo(card, logoshape, logoUrl, databaseHelperDashBoardInfo)
            }
            val isCircle = logoshape == "CIRCLE"
            val isRectangle = logoshape == "RECTANGLE"

            binding.imgLogoCircle.visibility = View.GONE
            binding.imgLogoRectangle.visibility = View.GONE
            binding.tvCardTitle.visibility = View.VISIBLE

            if (isCircle || isRectangle) {
                val targetView = if (isCircle) binding.imgLogoCircle else binding.imgLogoRectangle

                targetView.apply {
                    visibility = View.VISIBLE
                    this.alpha = alpha
                }

                if (isRectangle) {
                    binding.tvCardTitle.visibility = View.GONE
                }

                loadImageWithGlide(
                    logoUrl,
                    targetView,
                    card.cardId,
                    logoshape,
                    databaseHelperDashBoardInfo
                )
            }

        } else {
            binding.imgLogoCircle.visibility = View.GONE
            binding.imgLogoRectangle.visibility = View.GONE
        }
    }

    /**
     * Replaces the card at position with a copy whose design takes the offline template's active
     * flag, colors, animation, tint, moderation, banner and signature values. A card without an
     * offline template is left unchanged. The two-argument onBindViewHolder does not read
     * notifyItemChanged's payload, so the row is fully rebound. An out-of-range position throws
     * inside the try and is only logged.
     */
    fun updateCardAt(position: Int, updatedCard: Card) {
        try {
            val offlineTemplate =
                updatedCard.cardDesign.offlineCardSettings.offlineCardDesign?.offlineCardTemplate
                    ?: return

            val offlineSettings = updatedCard.cardDesign.offlineCardSettings.copy(
                cardActivationInfoList = updatedCard.cardDesign.offlineCardSettings.cardActivationInfoList
            )

            val updatedCardDesign = updatedCard.cardDesign.copy(
                cardActive = offlineTemplate.cardActive,
                cardBgColor = offlineTemplate.cardBgColor,
                cardLabelColor = offlineTemplate.cardLabelColor,
                cardAnimation = offlineTemplate.cardAnimation,
                cardTint = offlineTemplate.cardTint,
                underModeration = offlineTemplate.underModeration,
                bannerText = offlineTemplate.bannerText,
                bannerBgColor = offlineTemplate.bannerBgColor,
                bannerLabelColor = offlineTemplate.bannerLabelColor,
                signature = offlineTemplate.signature,
                offlineCardSettings = offlineSettings,
                cardBodyviewBgColor = offlineTemplate.cardBodyviewBgColor,
                cardBodyviewLabelColor = offlineTemplate.cardBodyviewLabelColor
            )

            val updatedCardInstance = updatedCard.copy(cardDesign = updatedCardDesign)

            // Builds a new list because the differ's current list cannot be modified; submitList
            // then diffs it against the old one.
            val currentList = differ.currentList.toMutableList().apply {
                this[position] = updatedCardInstance
            }

            differ.submitList(currentList)
            notifyItemChanged(position, updatedCardInstance)

        } catch (e: Exception) {
            Timber.e(e, "Error while syncing card at position: $position")
        }
    }

    /**
     * The visibility of view is the state: a visible card body means the code is about to be
     * enlarged. Opening also collapses the details panel; closing shows the enlarged image that
     * matches the visible code container and resets the value toggle. Example: at brightness 0.3,
     * opening raises it to 0.5 and closing restores 0.3; at 0.7, neither step changes it.
     */
    internal fun toggleBarcodeEnlarged(
        holder: CardViewHolder,
        view: View
    ) {
        val context = holder.getBinding().root.context

        if (view.visibility == View.VISIBLE) {
            // Barcode enlarged (unlocked state)
            screenBrightness = UtilsNew.getScreenBrightness(activity)
            if (screenBrightness < 0.5f)
                UtilsNew.setScreenBrightness(activity, 0.5f)
            holder.getBinding().clCardBody.visibility = View.GONE
            holder.getBinding().clAdditional.visibility = View.GONE

            holder.getBinding().clFooter.visibility = View.GONE
            holder.getBinding().clCardHeader.visibility = View.GONE

            holder.getBinding().scrollCardDetails.smoothScrollTo(0, 0)
            holder.getBinding().imgArrowDetails.rotation = 360f
            holder.getBinding().tvDetails.text = context.getString(R.string.show_details)
            holder.getBinding().clBarcodeEnlargedView.visibility = View.VISIBLE
        } else {
            // Reset brightness and show elements
            val brightness = screenBrightness
            // A brightness of 0.5 or more was not changed on opening, so it is left alone here.
            if (brightness < 0.5)
                UtilsNew.setScreenBrightness(activity, brightness)
            UtilsNew.resetLayoutParameters(activity)

            holder.getBinding().ivEnlargedBarcode.visibility = View.GONE
            holder.getBinding().tvShowBarcodeValue.visibility = View.GONE

            // The visible container shows which enlarged image belongs to this card.
            if (holder.getBinding().clBarcodeContainer.visibility == View.VISIBLE) {
                holder.getBinding().ivEnlargedBarcode.visibility = View.VISIBLE
            } else
                holder.getBinding().ivEnlargedQrCode.visibility = View.VISIBLE

            val text = context.getString(R.string.show_barcode_value)
            holder.getBinding().tvBarcodeValueToggle.text = UtilsNew.getUnderlinedText(text)

            holder.getBinding().clCardBody.visibility = View.VISIBLE

            holder.getBinding().clFooter.visibility = View.VISIBLE
            holder.getBinding().clCardHeader.visibility = View.VISIBLE

            holder.getBinding().clBarcodeEnlargedView.visibility = View.GONE
        }
    }

    /**
     * Throws IllegalArgumentException for blank input, and WriterException for content over 2950
     * bytes or for any failure inside BarcodeGenerator.encode. The size check counts bytes in the
     * default encoding, so a multi-byte character counts more than once, while the log prints the
     * character count.
     */
    private fun generateQrBitmap(
        fieldValue: String,
        errorLevel: ErrorCorrectionLevel,
    ): Bitmap? {
        if (fieldValue.isBlank()) {
            throw IllegalArgumentException("QR code content cannot be blank")
        }

        val dataBytes = fieldValue.toByteArray()
        val maxCapacity = 2950

        if (dataBytes.size > maxCapacity) {
            Timber.tag("CardDashboardAdapter").d("Value length: ${fieldValue.length}")

            Timber.tag("CardDashboardAdapter").e("QR code data too large: ${fieldValue.length} chars")
            throw WriterException("QR code data too large")
        }


        try {
            return BarcodeGenerator.encode(fieldValue, BarcodeFormat.QR_CODE, errorLevel)
        } catch (e: IllegalArgumentException) {
            Timber.tag("CardDashboardAdapter").e(e, "Invalid input for QR code generation")
            throw WriterException("Invalid input: ${e.message}")
        } catch (e: Exception) {
            Timber.tag("CardDashboardAdapter").e(e, "Unexpected error during QR code generation")
            throw WriterException("QR code generation failed: ${e.message}")
        }
    }
    /**
     * Resets every code view, then shows one of three results: the overlay for a disabled card,
     * nothing for a missing type or value, or one code encoded synchronously at level M. The
     * return for a disabled card leaves bindBarcode itself, because run is inline.
     */
    private fun bindBarcode(binding: CardViewHolder, card: Card, field: CardFields, position: Int) {
        val isInactive = card.expired.toBoolean() || !card.cardDesign.cardActive ||
                UtilsNew.isCardSSOActivated(card, binding.getDatabaseHelper())

        binding.getBinding().run {
            // Everything starts hidden or cleared, so a recycled row never shows the previous
            // card's code.
            clQrCodeContainer.visibility = View.GONE
            clBarcodeContainer.visibility = View.GONE
            clFooterImage.visibility = View.GONE
            clExpired.visibility = View.GONE
            clFooter.visibility = View.VISIBLE

            imgQrCode.setImageBitmap(null)
            imgBarcode.setImageBitmap(null)
            imgFooter.setImageBitmap(null)
            ivEnlargedBarcode.setImageBitmap(null)
            ivEnlargedQrCode.setImageBitmap(null)
            imgQrCode.visibility = View.GONE
            imgBarcode.visibility = View.GONE
            ivEnlargedBarcode.visibility = View.GONE
            ivEnlargedQrCode.visibility = View.GONE

            if (isInactive) {
                clExpired.visibility = View.VISIBLE
                clFooter.visibility = View.GONE
                return
            }

            val value = field.fieldValue.orEmpty()
            val type = card.barcodeType.orEmpty()

            if (type.isEmpty() || value.isEmpty()) return@run

            try {
                // The format comes from BarcodeGenerator.parseFormat applied to the card's type
                // string. An encode failure is caught below and logged, and all code views stay
                // hidden.
                val barcode = BarcodeGenerator
                    .encode(value, BarcodeGenerator.parseFormat(type), ErrorCorrectionLevel.M)

                when (type) {
                    BarcodeType.QR.type, BarcodeType.AZTEC.type -> {
                        // updateQrCode clears imgQrCode and launches its job synchronously, so the
                        // level-M image set right after stays on screen until the job delivers its
                        // first frame.
                        updateQrCode(differ.currentList,position,binding,false)

                        imgQrCode.setImageBitmap(barcode)
                        ivEnlargedQrCode.setImageBitmap(barcode)
                        clQrCodeContainer.visibility = View.VISIBLE
                        imgQrCode.visibility = View.VISIBLE
                        ivEnlargedQrCode.visibility = View.VISIBLE
                        ivEnlargedBarcode.visibility = View.GONE
                    }

                    BarcodeType.CODE39.type, BarcodeType.CODE128.type,
                    BarcodeType.PDF417.type -> {
                        imgBarcode.setImageBitmap(barcode)
                        ivEnlargedBarcode.setImageBitmap(barcode)
                        clBarcodeContainer.visibility = View.VISIBLE
                        imgBarcode.visibility = View.VISIBLE
                        ivEnlargedBarcode.visibility = View.VISIBLE
                        ivEnlargedQrCode.visibility = View.GONE
                    }

                    else -> return@run
                }

                bindBarcodeValueToggle(binding, type)

                tvShowBarcodeValue.text = value
                // Tapping any code image toggles the enlarged view and restarts the 30-second
                // close timer. An unknown type has already returned, so its views get no
                // listeners.
                binding.getBinding().imgQrCode.setOnClickListener {
                    binding.getBinding().clCardBody.let { view ->
                        toggleBarcodeEnlarged(binding,view)
                        startCloseTimer(binding)
                    }
                }

                binding.getBinding().imgBarcode.setOnClickListener {
                    binding.getBinding().clCardBody.let { view ->
                        toggleBarcodeEnlarged(binding,view)
                        startCloseTimer(binding)
                    }
                }

                binding.getBinding().ivEnlargedQrCode.setOnClickListener {
                    binding.getBinding().clCardBody.let { view ->
                        toggleBarcodeEnlarged(binding, view)
                        startCloseTimer(binding)
                    }
                }

                binding.getBinding().ivEnlargedBarcode.setOnClickListener {
                    binding.getBinding().clCardBody.let { view ->
                        toggleBarcodeEnlarged(binding, view)
                        startCloseTimer(binding)
                    }
                }

                // Closing by hand cancels the close timer instead of restarting it.
                binding.getBinding().tvCloseBarcode.setOnClickListener {
                    binding.getBinding().clCardBody.let { view ->
                        toggleBarcodeEnlarged(binding,view)
                        binding.getTimer()?.cancel()
                    }
                }

            } catch (e: Exception) {
                Timber.e(e, "Barcode generation failed for card ${card.cardId}")
            }
        }
    }

    /**
     * Replaces any running close timer. After 30 seconds it toggles back only if the enlarged view
     * is still open; clCardBody is hidden while the code is enlarged, so the toggle takes its
     * closing branch.
     */
    private fun startCloseTimer(holder: CardViewHolder) {
        val timer =holder.getTimer()
        timer?.cancel()
        holder.setTimer(object : CountDownTimer(30_000L, 100L) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                val binding = holder.getBinding()
                // This check stops a timer that outlived a manual close from reopening the view,
                // because toggling a closed view would open it.
                if (binding.clBarcodeEnlargedView.visibility == View.VISIBLE) {
                    toggleBarcodeEnlarged(holder, binding.clCardBody)
                }
            }
        })
        holder.getTimer()?.start()
    }

    /**
     * The label starts as the show-value text; isGrp2D decides whether the QR image or the linear
     * enlarged image is swapped for the value.
     */
    private fun bindBarcodeValueToggle(binding: CardViewHolder, type: String) {
        val context = binding.itemView.context
        val text = context.getString(R.string.show_barcode_value)
        val hint = context.getString(R.string.hide_barcode_value)
        // QR and AZTEC count as two-dimensional; every other type uses the linear enlarged image.
        val isGrp2D = type == BarcodeType.QR.type || type == BarcodeType.AZTEC.type

        binding.getBinding().tvBarcodeValueToggle.apply {
            this.text = text.underlineText()
            setOnClickListener {
                toggleBarcodeText(binding.getBinding(), isGrp2D, hint, text,it)
            }
        }
    }

    /**
     * Closes enlarged views through their close buttons so the same restore logic runs, then
     * collapses the details panel without an announcement.
     */
    private fun resetExpandedViews(holder: CardViewHolder) {
        val binding = holder.getBinding()

        // The order is barcode, then profile, then signature; each close runs only if its view is
        // open.
        if (binding.clBarcodeEnlargedView.visibility == View.VISIBLE) binding.tvCloseBarcode.performClick()
        if (binding.clEnlargedViewContainer.visibility == View.VISIBLE) binding.tvCloseProfile.performClick()
        if (binding.ivEnlargedSignature.visibility == View.VISIBLE) binding.tvCloseSignature.performClick()

        if (binding.clAdditional.visibility == View.VISIBLE) {
            binding.imgArrowDetails.rotation = 360f
            binding.tvDetails.text = holder.getBinding().root.context.getString(R.string.show_details)
            // The scroll is posted so it runs after the current layout pass.
            binding.scrollCardDetails.post {
                binding.scrollCardDetails.smoothScrollTo(0, 0)
            }
            binding.imgArrowDetails.rotation = 360f
            binding.clAdditional.visibility = View.GONE
        }
    }


    /**
     * isVisible is the state before the tap. Example: with the value hidden, a tap shows it, makes
     * the matching enlarged image INVISIBLE so its space is kept, and switches the label to the
     * hide text.
     */
    private fun toggleBarcodeText(binding: CardDetailsBinding, isGrp2D: Boolean, hint: String, text: String, view: View) {

        val isVisible = binding.tvShowBarcodeValue.visibility == View.VISIBLE

        binding.tvShowBarcodeValue.visibility = if (!isVisible) View.VISIBLE else View.GONE
        if (isGrp2D) {
            binding.ivEnlargedQrCode.visibility = if (!isVisible) View.INVISIBLE else View.VISIBLE
            binding.ivEnlargedBarcode.visibility = View.GONE
        } else {
            binding.ivEnlargedBarcode.visibility = if (!isVisible) View.INVISIBLE else View.VISIBLE
            binding.ivEnlargedQrCode.visibility = View.GONE
        }

        binding.tvBarcodeValueToggle.text = (if (isVisible) text else hint).underlineText()
    }

    // Extension for SpannableString underline
    private fun String.underlineText(): SpannableString {
        return SpannableString(this).apply {
            // The span covers the whole string.
            setSpan(UnderlineSpan(), 0, this@underlineText.length, 0)
        }
    }

    /**
     * Downloads the current bytes and calls downloadAndInsertCardLogo only when nothing is stored
     * for cardId and type, or when the stored bytes differ. A null download changes nothing, and
     * exceptions are logged.
     */
    private suspend fun updateCardLogo(url: String, db: DatabaseHelperDashBoardInfo, cardId: String, type: String) {
        try {
            val newImage = UtilsNew.getImageBytesFromUrl(url)
            val existing = db.getCardLogoByteArray(cardId, type)

            if (newImage != null) {
                // contentEquals compares the bytes, not the array references.
                if (existing == null || !existing.contentEquals(newImage)) {
                    UtilsNew.downloadAndInsertCardLogo(cardId, type, url, db) { success, msg ->
                        Timber.tag("DB").d("Logo ${if (success) "updated" else "failed: $msg"}")
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "DB update failed")
        }
    }

    /**
     * Only exceptions thrown synchronously by the call are caught here; results reach the
     * callback, which logs them.
     */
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
    /**
     * Draws a 700 by 700 circle whose radial gradient runs from color at the center to transparent
     * at radius 350, then blurs it in place with a RenderScript intrinsic blur of radius 5. On an
     * exception the bitmap is returned in whatever state it reached, or null if it was never
     * created. The RenderScript context is destroyed in finally.
     */
    private fun gradientBlur(color: Int, context: Context): Bitmap? {
        var rs: RenderScript? = null
        var bm: Bitmap? = null
        try {
            val w = 700
            val h = 700
            val radius = 350f
            val randomRadialGradient = RadialGradient(
                radius, radius, radius,
                color,   // Center color
                Color.TRANSPARENT,  // Edge color
                Shader.TileMode.CLAMP
            )
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.isDither = true
            paint.shader = randomRadialGradient
            // ARGB_8888 keeps the alpha channel the gradient fades into.
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            canvas.drawCircle(radius, radius, radius, paint)
            rs = RenderScript.create(context)
            val input = Allocation.createFromBitmap(rs, bm)
            val output = Allocation.createTyped(rs, input.type)
            // U8_4 elements match the four 8-bit channels of the ARGB_8888 bitmap.
            val gaussianBlur = ScriptIntrinsicBlur.create(
                rs,
                Element.U8_4(rs)
            )
            gaussianBlur.setInput(input)
            gaussianBlur.setRadius(5f)
            gaussianBlur.forEach(output)
            // The blurred result is copied back over the source bitmap.
            output.copyTo(bm)
            input.destroy()
            output.destroy()
            gaussianBlur.destroy()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            if (rs != null) {
                rs.destroy()
            }
        }
        return bm
    }


    /**
     * Item identity is cardId. Contents match only when Card.equals holds and the listed field
     * checks agree; because && short-circuits, the later checks run only when equals is already
     * true.
     */
    private class CardDiffCallback : DiffUtil.ItemCallback<Card>() {

        override fun areItemsTheSame(oldItem: Card, newItem: Card): Boolean {
            return oldItem.cardId == newItem.cardId
        }
        override fun areContentsTheSame(oldItem: Card, newItem: Card): Boolean {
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

        /**
         * The same reference, or two nulls, match; exactly one null does not; otherwise every
         * listed design field must be equal.
         */
        private fun isDesignSame(d1: CardDesign?, d2: CardDesign?): Boolean {
            return when {
                d1 === d2 -> true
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

        /**
         * Compares key and value position by position, so the same fields in a different order do
         * not match: [A, B] against [B, A] gives false.
         */
        private fun areFieldsSame(fields1: List<CardFields>?, fields2: List<CardFields>?): Boolean {
            // Underlying object reference may be same
            return when {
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
    /**
     * A Glide target that writes only while the view's tag equals tag. For a PROFILE load into the
     * profileImage view, it sizes the view first: a portrait bitmap's height is clamped between
     * dpToPx(200) and dpToPx(230) with a wrap-content width (-2), a landscape bitmap gets width
     * dpToPx(300) and a wrap-content height, and a square one wraps both; then the border drawable
     * is set. A failed load falls back to loadCachedImage.
     */
    class CardLogoTarget(private val imageView: ImageView,private val tag:String,private  val decodeImageFromUrl:String,
        private val adapter: CardDashboardAdapter,private  val dataBaseHandler: DatabaseHelperDashBoardInfo,private  val cardId:String,private  val cardLogoType:Int) : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // The tag check drops results meant for a URL the view no longer shows.
            if (imageView.tag == tag ) {
                if (decodeImageFromUrl == "PROFILE") {
                    if (imageView.id == ResourceIds.profileImage) {
                            val bitmapWidth = resource.getWidth()
                            val bitmapHeight = resource.getHeight()
                            val min = UtilsNew.dpToPx(200)
                            val max = UtilsNew.dpToPx(150)
                            val max2 = UtilsNew.dpToPx(300)
                            val max3 = UtilsNew.dpToPx(230)
                            val layoutParams = imageView.getLayoutParams()
                            // The comparison uses the raw pixel dimensions of the bitmap.
                            if (bitmapHeight > bitmapWidth) {
                                layoutParams.height = bitmapHeight.coerceIn(min, max3)
                                layoutParams.width = -2
                            } else if (bitmapWidth > bitmapHeight) {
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
                imageView.setImageBitmap(resource)
            }
        }
        override fun onLoadFailed(errorDrawable: Drawable?) {
            // On failure downloading image, fall back to device memory
            CoroutineScope(Dispatchers.Main).launch {
                adapter.loadCachedImage(imageView, dataBaseHandler, tag, cardId, cardLogoType, decodeImageFromUrl)
            }
        }
        override fun onLoadCleared(placeholder: Drawable?) { }

    }


   /**
    * Builds the blurred gradient on Dispatchers.IO, with watermarkSize passed as gradientBlur's
    * color argument. A null result hides the background; otherwise the background is shown at
    * alpha 0.5, and the border animation starts after layout.
    */
   suspend private fun showCardBackground(
        adapter: CardDashboardAdapter,
        binding: CardDetailsBinding,
        context: Context,
        watermarkSize: Int
    ) {
        val bitmap = withContext(Dispatchers.IO) {
            adapter.gradientBlur(watermarkSize, context)
        }

        if (bitmap == null) {
            binding.cardBackground.run {
                background = null
                visibility = View.GONE
            }
            return
        }
        val backgroundDrawable = BitmapDrawable(context.resources, bitmap)
        binding.cardBackground.run {
            clearAnimation()
            alpha = 0.5f
            background = backgroundDrawable
            visibility = View.VISIBLE
            // Posted so the animation starts once the background view has been laid out.
            post {
                showHintBubble(this,binding)
            }
        }
    }
    /**
     * Runs BorderAnimator over the given view and clCardDetailsContainer with the same 3000 and
     * false arguments that onAttach uses.
     */
    private fun showHintBubble(confettiView: View,binding:CardDetailsBinding) {
        val borderAnimator = BorderAnimator()
        borderAnimator.animateBorder(
            confettiView,
            binding.clCardDetailsContainer,
            3000,
            false
        )

    }
}
