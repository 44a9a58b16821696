/*
 * Lists linked devices through a BaseAdapter. It marks the row whose identifier matches this
 * device's id, picks an icon by device type and shows a last-used date. A long press stores the
 * row in revokePending and selectedPosition, redraws the list so getView highlights it, and opens
 * a confirmation DialogBox. Confirming clears the highlight, passes the device identifier to
 * UnlinkAuthListener and logs an analytics event. Cancelling only clears the highlight.
 */
package com.meldeto

import analytics.AnalyticsTracker
import databinding.ItemDeviceBinding
import unlink.UnlinkAuthListener
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.StringIds
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.telsanor.model.submodel.Device
import com.zenmedex.model.Organization
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import timber.log.Timber
import java.text.ParseException
import java.util.ArrayList

class DeviceListAdapter(
    private val context: Context,
    private var devicesList: ArrayList<Device>,
    private var unlinkAuth: UnlinkAuthListener,
) : BaseAdapter() {
    private var layoutInflater: LayoutInflater
    private var revokePending: Boolean = false
    /**
     * A value of -1 matches no row, so nothing is highlighted until the first long press.
     */
    private var selectedPosition: Int = -1

    override fun getItem(position: Int): Device = devicesList[position]

    override fun getCount(): Int = devicesList.size

    /**
     * The row id is simply its position, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        // A recycled convertView is rebound instead of inflated again. A new row is not attached
        // here, because the ListView adds it itself.
        val binding =
            if (convertView == null) {
                ItemDeviceBinding.inflate(layoutInflater, parent, false )
            } else {
                ItemDeviceBinding.bind(convertView)
            }

        val device = getItem(position)

        // Both branches set the same model text; only the current-device indicator differs. The id
        // comparison ignores case.
        if (DeviceID().getDeviceId(context).equals(
                device.deviceIdentifier,
                ignoreCase = true,
            )
        ) {
            binding.deviceModelText.text = device.deviceModel
            binding.currentDeviceIndicator.visibility = View.VISIBLE
        } else {
            binding.deviceModelText.text = device.deviceModel
            binding.currentDeviceIndicator.visibility = View.GONE
        }

        // A device type of "android", in any case, gets the Android icon; every other type,
        // including an empty one, gets the generic icon.
        val deviceIcon =
            if (device.deviceType.equals("android", ignoreCase = true)) {
                VectorDrawableCompat.create(
                    context.resources,
                    DrawableIds.androidDeviceIcon,
                    null,
                )
            } else {
                VectorDrawableCompat.create(context.resources, DrawableIds.otherDeviceIcon, null)
            }
        binding.deviceIcon.setImageDrawable(deviceIcon)

        // format date
        try {
            // A ParseException from the date conversion clears registeredText, so a recycled row
            // never keeps another device's date.
            val formattedDate =
                context.getString(StringIds.lastUsedLabel) + " " +
                        DateFormats().timeStampConvertInToDateForMyDeviceWithoutDAY(device.deviceRegistered)
            binding.registeredText.text = formattedDate
        } catch (e: ParseException) {
            Timber.d(e)
            binding.registeredText.text = ""
        }

        // The listener captures this row's position and device. Returning true consumes the long
        // press.
        binding.itemLayout.setOnLongClickListener { view: View? ->
            revokePending = true
            selectedPosition = position
            // Every row is redrawn so that getView can paint the selected background on this
            // position.
            notifyDataSetChanged()

            val confirmationListener: IDialogBoxListener =
                object : IDialogBoxListener {
                    override fun onDialogOkPressed() {
                        try {
                            // The highlight is cleared before the revoke call, so it goes away
                            // even if onDeviceIdSelected throws.
                            revokePending = false
                            notifyDataSetChanged()

                            // The device being revoked is identified by its own identifier. The
                            // analytics call that follows logs the current device's id instead.
                            unlinkAuth.onDeviceIdSelected(device.deviceIdentifier)

                            AnalyticsTracker.logEvent(
                                AnalyticsTracker.category,
                                "device-id",
                                DeviceID().getDeviceId(context),
                            )
                        } catch (e: Exception) {
                            Timber.d(e)
                        }
                    }

                    override fun onDialogCancelPressed() {
                        // selectedPosition is left as it is, but it has no effect while
                        // revokePending is false.
                        revokePending = false
                        notifyDataSetChanged()
                    }

                    override fun getInputData(bString: CharSequence) {}

                    override fun getListSelectData(
                        which: Int,
                        selectData: String,
                        listUrl: String,
                        selectedOrg: Organization,
                    ) {}
                }

            // The dialog object is not kept; the outcome reaches only the listener above.
            DialogBox(
                context,
                context.getString(StringIds.revokeTitle),
                context.getString(StringIds.revokeMessage),
                context.getString(StringIds.confirmLabel),
                context.getString(StringIds.cancelLabel),
                confirmationListener,
            )

            true
        }

        // Both branches set the background and the indicator, so a recycled row never keeps
        // another row's highlight.
        if (revokePending && position == selectedPosition) {
            binding.itemLayout.setBackgroundColor(
                context.getColor(ColorIds.selectedBackgroundColor),
            )
            binding.revokeIndicator.visibility = View.VISIBLE
        } else {
            binding.itemLayout.setBackgroundColor(
                context.getColor(ColorIds.defaultBackgroundColor),
            )
            binding.revokeIndicator.visibility = View.GONE
        }

        return binding.root
    }

    init {
        // This is the only assignment to layoutInflater, and it runs before any getView call.
        this.layoutInflater = LayoutInflater.from(context)
    }
}
