/*
 * Builds the ID-card home-screen widget from stored preferences and pushes it to all widgets of
 * WidgetIdCardProvider. Each start command creates a fresh PreferenceStore and RemoteViews, fills
 * the views through updateIdCardWidget, then sends them with the companion's updateAppWidget.
 * Colors, texts, the barcode and the photo each come from their own preference keys. The photo
 * loads asynchronously, and BitmapCallback writes the result into the RemoteViews and pushes the
 * widget a second time through the same companion method.
 */
package com.obrora

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews
import barcode.BarcodeGenerator
import com.utilities.DateFormats
import com.utilities.Utils
import com.utilities.UtilsNew.isNull
import com.utilities.imageloader.cache.ImageLoader
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import timber.log.Timber

class WidgetsService : Service() {
    private val TAG = "WidgetsService"

    /**
     * Holds the views built by the latest onStartCommand; BitmapCallback reads this field through
     * its context when it pushes the widget, so it must be assigned before updateIdCardWidget
     * starts the photo load.
     */
    private var remoteViews: RemoteViews? = null
    /**
     * Replaced with a new instance on every onStartCommand.
     */
    private var sharedPreferenceData = PreferenceStore()

    companion object Updater {
        // Replaces the views of every widget of WidgetIdCardProvider with the given RemoteViews;
        // any exception from the widget manager is logged at debug level and swallowed, so a
        // failed push leaves the previous widget content on screen.
        private fun updateAppWidget(context: Context, remoteViews: RemoteViews?) {
            val mComponentName =
                ComponentName(context, WidgetIdCardProvider::class.java)
            val widgetManager = AppWidgetManager.getInstance(context)
            try {
                widgetManager.updateAppWidget(mComponentName, remoteViews)
            } catch (e: Exception) {
                Timber.d(e)
            }
        }
    }

    /**
     * Receives the result of the photo load started at the end of updateIdCardWidget; it edits
     * remoteView but pushes context.remoteViews, which are the same object as long as no newer
     * onStartCommand has replaced the field.
     */
    class BitmapCallback internal constructor(
        private val remoteView: RemoteViews,
        private val context: WidgetsService
    ) : ImageLoader.BitmapLoadCallback {
        /**
         * Only this path pushes the widget; if compression yields null or a recycled bitmap, the
         * placeholder is pushed instead, while an exception sets the placeholder without any push.
         */
        override fun onBitmapLoaded(bitmap: Bitmap) {
            try {
                val bp = Utils.getCompressBitmap(bitmap)
                if (bp != null && !bp.isRecycled) {
                    remoteView.setImageViewBitmap(R.id.user_image, bp) // Widget Imageview Id
                } else {
                    Timber.e("Bitmap is recycled or invalid")
                    remoteView.setImageViewResource(R.id.user_image, R.drawable.user_placeholder)
                }
                Updater.updateAppWidget(context, context.remoteViews)
            } catch (ex: Exception) {
                Timber.e(ex, "Error loading bitmap")
                remoteView.setImageViewResource(R.id.user_image, R.drawable.user_placeholder)
            }
        }

        /**
         * Sets the placeholder without pushing, so the visible widget only shows it after a later
         * push.
         */
        override fun onBitmapFailed() {
            try {
                remoteView.setImageViewResource(R.id.user_image, R.drawable.user_placeholder)
            } catch (ex: Exception) {
                Timber.e(ex, "Error handling failed bitmap load")
            }
        }

        /**
         * Puts the placeholder in place while the load is still running.
         */
        override fun onPrepareLoad() {
            remoteView.setImageViewResource(R.id.user_image, R.drawable.user_placeholder)
        }
    }

    /**
     * Returning null means clients cannot bind; the service is driven only by start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Order matters: the views are filled before the first push, and the loaded photo arrives
     * later through BitmapCallback's own push.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        this.sharedPreferenceData = PreferenceStore()
        remoteViews = RemoteViews(packageName, R.layout.widget_id_card)
        updateIdCardWidget(remoteViews!!, sharedPreferenceData)
        updateAppWidget(this, this.remoteViews)
        // If the process is killed after this start, the system restarts the service and
        // redelivers the last intent, rebuilding the widget.
        return START_REDELIVER_INTENT
    }


    /**
     * Reads from both the mSharedPreferenceData parameter and the sharedPreferenceData field; from
     * onStartCommand they are the same instance. It chooses one of three card states, then sets
     * texts, barcode, photo and the root click, whatever the state.
     */
    private fun updateIdCardWidget(
        mIdCardRemoteView: RemoteViews,
        mSharedPreferenceData: PreferenceStore
    ) {
        // Example: SUCCESS_DASHBOARD non-empty and NO_CARD false shows the card; non-empty and
        // true shows the create-card prompt; empty shows the sign-in prompt whatever NO_CARD
        // holds.
        if (sharedPreferenceData.getSecureString(
                this,
                "SUCCESS_DASHBOARD"
            ).length > 0 && !sharedPreferenceData.getBoolean(
                this,
                "ID_CARD_WIDGETS_NO_CARD"
            )
        ) {
            // Color.parseColor throws on an unparseable string, and the single catch skips the
            // rest: an invalid card color applies nothing, while an invalid body color keeps the
            // card color but skips all text colors.
            try {
                val cardDemoTextBg =
                    sharedPreferenceData.getSecureString(
                        this@WidgetsService,
                        "ID_CARD_WIDGETS_CARD_COLOR"
                    )
                val cardTextColor = sharedPreferenceData.getSecureString(
                    this@WidgetsService,
                    "ID_CARD_WIDGETS_CARD_LABEL_COLOR"
                )
                val cardViewBackground = sharedPreferenceData.getSecureString(
                    this@WidgetsService,
                    "ID_CARD_WIDGETS_CARD_BODY_COLOR"
                )
                // An empty value keeps the layout's own color.
                if (cardDemoTextBg.length > 0)
                    mIdCardRemoteView.setInt(
                        R.id.default_id_card,
                        "setBackgroundColor",
                        Color.parseColor(cardDemoTextBg)
                    )
                if (cardViewBackground.length > 0) mIdCardRemoteView.setInt(
                    R.id.back_image,
                    "setBackgroundColor",
                    Color.parseColor(cardViewBackground)
                )
                if (cardTextColor.length > 0) {
                    mIdCardRemoteView.setInt(
                        R.id.college_name_text,
                        "setTextColor",
                        Color.parseColor(cardTextColor)
                    ) //College Name
                    mIdCardRemoteView.setInt(
                        R.id.min_pri_text,
                        "setTextColor",
                        Color.parseColor(cardTextColor)
                    ) // MinPri Text
                    mIdCardRemoteView.setInt(
                        R.id.user_id_text,
                        "setTextColor",
                        Color.parseColor(cardTextColor)
                    ) // User ID
                }
            } catch (e: java.lang.Exception) {
                Timber.d(e)
            }
            // Kept outside the try so the card is shown even when a color fails to parse.
            mIdCardRemoteView.setViewVisibility(
                R.id.default_id_card,
                View.VISIBLE
            )
            mIdCardRemoteView.setViewVisibility(
                R.id.undefined_card,
                View.GONE
            )
        } else if (sharedPreferenceData.getSecureString(
                this,
                "SUCCESS_DASHBOARD"
            ).length > 0 && sharedPreferenceData.getBoolean(
                this,
                "ID_CARD_WIDGETS_NO_CARD"
            )
        ) {
            mIdCardRemoteView.setTextViewText(
                R.id.logoutbtn,
                getString(R.string.créer_une_nouvelle_carte)
            )
            Utils.openAppForCardView(this, mIdCardRemoteView, R.id.undefined_card)
            mIdCardRemoteView.setViewVisibility(
                R.id.connect_existing_card,
                View.GONE
            )
            mIdCardRemoteView.setViewVisibility(
                R.id.default_id_card,
                View.GONE
            )
            mIdCardRemoteView.setViewVisibility(
                R.id.undefined_card,
                View.VISIBLE
            )
        } else {
            // Differs from the create-card branch only in its label and in using
            // Utils.openAppFromWidgets for undefined_card.
            mIdCardRemoteView.setTextViewText(
                R.id.logoutbtn,
                getString(R.string.connectez_vous_à_votre_carte_étudiante)
            )
            Utils.openAppFromWidgets(this, mIdCardRemoteView, R.id.undefined_card)
            mIdCardRemoteView.setViewVisibility(
                R.id.connect_existing_card,
                View.GONE
            )
            mIdCardRemoteView.setViewVisibility(
                R.id.default_id_card,
                View.GONE
            )
            mIdCardRemoteView.setViewVisibility(
                R.id.undefined_card,
                View.VISIBLE
            )
        }
        // Runs in all three states; the name is shown only when isNull returns false.
        if (!isNull(
                mSharedPreferenceData.getSecureString(
                    this,
                    "ID_CARD_WIDGETS_INSTITUTE_NAME"
                )
            )
        ) {
            mIdCardRemoteView.setTextViewText(
                R.id.college_name_text,
                sharedPreferenceData.getSecureString(this, "ID_CARD_WIDGETS_INSTITUTE_NAME")
            )
            mIdCardRemoteView.setViewVisibility(R.id.college_name_text, View.VISIBLE) //College Name
        } else {
            mIdCardRemoteView.setViewVisibility(R.id.college_name_text, View.GONE) //College Name
        }
        // Worked case: with type "DATE" and a value passing isIsoFormatValidate, the text is
        // reformatted with the stored date format; a conversion exception is only logged and
        // leaves min_pri_text's earlier text, yet the view is still made visible below.
        if (!isNull(
                mSharedPreferenceData.getSecureString(
                    this,
                    "ID_CARD_WIDGETS_PRIMARY_1"
                )
            )
        ) {
            if (mSharedPreferenceData.getSecureString(
                    this,
                    "ID_CARD_WIDGETS_PRIMARY_1_TYPE"
                ).equals("date", true)
            ) {
                if (DateFormats().isIsoFormatValidate
                        (mSharedPreferenceData.getSecureString(
                            this,
                            "ID_CARD_WIDGETS_PRIMARY_1"
                        ))) {
                    try {
                        mIdCardRemoteView.setTextViewText(
                            R.id.min_pri_text, DateFormats().convertIsoFormatToDateAsDateFormat(
                                mSharedPreferenceData.getSecureString(
                                    this,
                                    "ID_CARD_WIDGETS_PRIMARY_1"
                                ),
                                mSharedPreferenceData.getSecureString(
                                    this,
                                    "ID_CARD_WIDGETS_PRIMARY_1_DATE_FORMAT"
                                )
                            )
                        ) //MinPri Text
                    } catch (ex: Exception) {
                        Timber.d(ex)
                    }
                } else if (mSharedPreferenceData.getSecureString(
                        this,
                        "ID_CARD_WIDGETS_PRIMARY_1"
                    ).equals("null", true)
                ) {
                    mIdCardRemoteView.setTextViewText(
                        R.id.min_pri_text,
                        ""
                    ) //MinPri Text
                } else {
                    mIdCardRemoteView.setTextViewText(
                        R.id.min_pri_text, mSharedPreferenceData.getSecureString(
                            this,
                            "ID_CARD_WIDGETS_PRIMARY_1"
                        )
                    ) //MinPri Text
                }
            } else if (mSharedPreferenceData.getSecureString(
                    this,
                    "ID_CARD_WIDGETS_PRIMARY_1"
                ).equals("null", true)
            ) {
                mIdCardRemoteView.setTextViewText(R.id.min_pri_text, "") //MinPri Text
            } else {
                mIdCardRemoteView.setTextViewText(
                    R.id.min_pri_text, mSharedPreferenceData.getSecureString(
                        this,
                        "ID_CARD_WIDGETS_PRIMARY_1"
                    )
                ) //MinPri Text
            }
            mIdCardRemoteView.setViewVisibility(R.id.min_pri_text, View.VISIBLE) // MinPri Text
        } else {
            mIdCardRemoteView.setViewVisibility(R.id.min_pri_text, View.GONE) // MinPri Text
        }

        // The card type is shown in user_id_text, which was also tinted with the label color
        // above.
        if (!isNull(mSharedPreferenceData.getSecureString(this, "ID_CARD_WIDGETS_CARD_TYPE"))) {
            mIdCardRemoteView.setTextViewText(
                R.id.user_id_text,
                mSharedPreferenceData.getSecureString(this, "ID_CARD_WIDGETS_CARD_TYPE")
            )
            mIdCardRemoteView.setViewVisibility(R.id.user_id_text, View.VISIBLE) // User Id Text
        } else {
            mIdCardRemoteView.setViewVisibility(R.id.user_id_text, View.GONE) // User Id Text
        }
        // Despite its key, this preference holds whether the card is active (CardWidgetUpdater).
        val active = sharedPreferenceData.getBoolean(this, "ID_CARD_DEACTIVATED")
        val expired = sharedPreferenceData.getBoolean(this, "ID_CARD_WIDGETS_EXPIRED")
        // Fall back to the barcode id when no barcode value is stored
        var cardNumber: String? = mSharedPreferenceData.getSecureString(this, "ID_CARD_WIDGETS_BARCODE")
        // Normalizing to null lets the next check fall back to BARCODE_ID whenever isNull rejects
        // the stored barcode.
        if (isNull(cardNumber)) {
            cardNumber = null
        }
        if (cardNumber == null) {
            cardNumber = mSharedPreferenceData.getSecureString(
                this,
                "ID_CARD_WIDGETS_BARCODE_ID"
            )
        }
        // With no card number, both barcode views are hidden and the active check is skipped.
        if (isNull(cardNumber)) {
            // On this path connect_existing_card is not touched here and keeps whatever the state
            // branch above set.
            mIdCardRemoteView.setViewVisibility(R.id.paper_qr_view, View.GONE) // QR Barcode view
            mIdCardRemoteView.setViewVisibility(R.id.paper_bar_code_view_background_wrapper, View.GONE)  //background View
        } else {
            // Matching ignores case: qrcode and aztec use the paper_qr image, code128, code39 and
            // pdf417 use paper_bar_code; any other type encodes nothing and leaves both views
            // hidden.
            val type =
                mSharedPreferenceData.getSecureString(this, "ID_CARD_WIDGETS_BARCODE_TYPE")
            val isQRCode = type.equals(
                "qrcode", true
            ) || type.equals("aztec", true)
            val isBarCode = type.equals("code128", true) || type.equals(
                "code39", true
            ) || type.equals("pdf417", true)
            // Shown only while the widget settings' "Show barcode" switch is on.
            val showCode = mSharedPreferenceData.getBoolean(this, "ID_CARD_SHOW_BAR_CODE_ALLOW")
            // Example: type "AZTEC" with showCode true shows only the QR view; with showCode false
            // both are hidden, though the bitmap is still encoded below.
            val gqView = if (isQRCode && showCode) View.VISIBLE else View.GONE
            val bqView = if (isBarCode && showCode) View.VISIBLE else View.GONE
            if (isQRCode || isBarCode) {
                // Encodes the card number into a bitmap in the format parsed from the type, using
                // ZXing's medium error correction level.
                val _barcodeEncode = BarcodeGenerator.encode(
                    cardNumber, BarcodeGenerator.parseFormat(type), ErrorCorrectionLevel.M
                )
                if (isQRCode) {
                    mIdCardRemoteView.setImageViewBitmap(
                        R.id.paper_qr,
                        _barcodeEncode
                    ) // Paper Qr Image View
                } else {
                    mIdCardRemoteView.setImageViewBitmap(
                        R.id.paper_bar_code,
                        _barcodeEncode
                    ) // Paper Bar Code Image View
                }
            }
            mIdCardRemoteView.setViewVisibility(R.id.paper_qr_view, gqView) // QR Barcode view
            mIdCardRemoteView.setViewVisibility(
                R.id.paper_bar_code_view_background_wrapper,
                bqView
            )  //background View
            // Must come after the visibilities above: unless active and not expired, it hides
            // both barcode views again and shows connect_existing_card.
            if (active && !expired) {
                // Example: active true and expired false keeps the barcode views as set above;
                // active false with expired false still takes the else branch.
                mIdCardRemoteView.setViewVisibility(R.id.connect_existing_card, View.GONE)
            } else {
                mIdCardRemoteView.setViewVisibility(R.id.connect_existing_card, View.VISIBLE)
                mIdCardRemoteView.setViewVisibility(R.id.paper_qr_view, View.GONE) // QR Barcode view
                mIdCardRemoteView.setViewVisibility(
                    R.id.paper_bar_code_view_background_wrapper,
                    View.GONE
                )  //background View
            }
        }

        // The user image is cleared before the asynchronous load so a previous photo is not shown;
        // the callback then sets the placeholder or the new photo.
        if (!isNull(
                mSharedPreferenceData.getSecureString(
                    this,
                    "ID_CARD_WIDGETS_URL_PHOTO"
                )
            )
        ) {
            mIdCardRemoteView.setImageViewBitmap(R.id.user_image, null)
            ImageLoader.getInstance().getBitmap(
                mSharedPreferenceData.getSecureString(this, "ID_CARD_WIDGETS_URL_PHOTO"),
                BitmapCallback(mIdCardRemoteView, this)
            )
        } else {
            mIdCardRemoteView.setImageViewResource(R.id.user_image, R.drawable.user_placeholder)
        }
        // Set last and in every state, so tapping anywhere on the card root goes through
        // Utils.openAppForCardView.
        Utils.openAppForCardView(this, mIdCardRemoteView, R.id.id_card_root)
    }
}
