/*
 * Shows invitation cards in a RecyclerView and sends taps, long presses and delete confirmations
 * to the listeners given to the constructor. Binding sets each card's look from its expiry date
 * and status through updateStatus, and records at bind time whether a tap is allowed. A tap goes
 * straight to the region listener. onItemClick, which the long press uses, first checks that the
 * invitation's region is stored in the database and switches the default region in preferences
 * when needed. It then opens either the delete dialog or the invitation. Archiving and marking as
 * viewed are requested through the delete callback, and the adapter itself never removes or edits
 * list items.
 */
package com.meldeto

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanleria.model.submodel.LanleRia
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.SessionState
import com.login.LoginCallbacks
import com.zenmedex.model.Organization
import com.utilities.Constants
import com.utilities.DateFormats
import com.utilities.ErrorCodeJson
import com.utilities.Utils
import com.utilities.UtilsNew
import databinding.ItemCardInvitationBinding
import invitation.IDeleteCardInvitationListener
import app.notification.IReadNotificationListener
import app.prefs.PreferenceStore
import region.IInvitationRegionLoginListener
import app.resources.ColorIds
import app.resources.StringIds
import timber.log.Timber
import java.util.Locale

class LanleRiaAdapter(
    private val context: Context,
    lanleRiaList: ArrayList<LanleRia>,
    private val invitationViews: LoginCallbacks,
    private val deleteCallback: IDeleteCardInvitationListener,
    private val readNotificationListener: IReadNotificationListener,
    private val coordinatorLayout: CoordinatorLayout,
    private val regionLoginListener: IInvitationRegionLoginListener,
    private val databaseHelper: DatabaseHelperDashBoardInfo
) : RecyclerView.Adapter<LanleRiaAdapter.InvitationViewHolder>() {
    companion object {
        private val TAG = LanleRiaAdapter::class.java.simpleName
    }

    /**
     * Holds the caller's list object itself, not a copy, so changes made by the caller or through
     * getLanleRiaList show up only after a notify call.
     */
    private val lanleRiaList: ArrayList<LanleRia> = lanleRiaList
    private val appPreferences =
        PreferenceStore()
    private var isDeleteDialogShowing: Boolean = false
    private var pendingDeletePosition: Int = 0

    /**
     * Used when the delete dialog closes without deleting: it clears the dialog flag and redraws
     * every row.
     */
    private fun resetDeleteState() {
        isDeleteDialogShowing = false
        notifyDataSetChanged()
    }

    /**
     * Asks the callback to archive the invitation at this position instead of removing it here, so
     * the row stays in the list until someone else changes the list. A bad index is caught and
     * logged.
     */
    private fun deleteLanleRia(position: Int) {
        try {
            isDeleteDialogShowing = false
            notifyDataSetChanged()
            val itemToDelete = lanleRiaList[position]
            deleteCallback.updateLanleRia(
                itemToDelete.invitationId,
                "archive"
            )
        } catch (e: Exception) {
            Timber.e(e, "Error processing OK button press in deleteLanleRia")
        }
    }

    fun getLanleRiaList(): ArrayList<LanleRia> {
        return this.lanleRiaList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitationViewHolder {
        val binding = ItemCardInvitationBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return InvitationViewHolder(binding)
    }

    /**
     * Applies one visual state to a card. The alpha dims the card and its three text views
     * together, and a null colour leaves the current text colour unchanged. When remarks is
     * present, it appears after the expiry label, for example an expiry date on a new invitation.
     */
    private fun updateStatus(
        statusText: String?,
        @ColorRes colorResId: Int?,
        alpha: kotlin.Float,
        isClickable: Boolean,
        isTextVisible: Boolean,
        isIconVisible: Boolean,
        binding: ItemCardInvitationBinding,
        remarks: String?,
    ) {
        with(binding) {
            tvStatus.apply {
                text = statusText ?: ""
                visibility = if (isTextVisible) View.VISIBLE else View.GONE
                colorResId?.let { setTextColor(resources.getColor(it, null)) }
            }
            ivStatusIcon.visibility = if (isIconVisible) View.VISIBLE else View.GONE
            if (UtilsNew.isNull(remarks)) tvSubStatus.visibility =
                View.GONE
            else {
                tvSubStatus.text = context.getString(StringIds.expiresOn) + " " + remarks
                tvSubStatus.visibility =
                    View.VISIBLE
            }
            cardLayout.apply {
                this.alpha = alpha
                this.isClickable =
                    isClickable
            }
            arrayOf(tvInstituteName, tvLinkedEmail, tvInvitationDate).forEach {
                it.alpha =
                    alpha
            }
        }
    }

    /**
     * Inner class, so its listeners can reach the adapter's context, list, listeners and
     * onItemClick.
     */
    inner class InvitationViewHolder(private val binding: ItemCardInvitationBinding) :
        RecyclerView.ViewHolder(binding.root) {

        @SuppressLint("SetTextI18n")
        fun bind(lanleRia: LanleRia) {
            // The email is set plainly first, so if formatting the sent date throws, the row keeps
            // the bare email and its status views are not updated.
            binding.tvInstituteName.text = lanleRia.institutionName
            binding.tvLinkedEmail.text = lanleRia.invitationEmail
            // Stays false if binding throws, so a row that failed to bind can still be tapped.
            var isClickDisabled = false
            try {
                binding.tvInvitationDate.text = context.getString(StringIds.sentOn) +
                        " " +
                        DateFormats().dateToDay(
                            lanleRia.sentOn,
                            context
                        )
                binding.tvLinkedEmail.text =
                    context.getString(StringIds.linkedEmail) +
                            " " + lanleRia.invitationEmail
                // Expiry is checked only when a date exists, against the current UTC time. It is
                // tested before status, so an accepted invitation that is past its expiry shows as
                // expired.
                var isExpired =
                    if (!UtilsNew.isNull(lanleRia.expirationDate)) {
                        DateFormats().isLanleRiaExpired(
                            lanleRia.expirationDate,
                            DateFormats()
                                .getCurrentDateWithISOUTCFormat()
                        )
                    } else false
                // Formatted here but passed on only for new or viewed invitations, where it
                // becomes the sub-status line.
                var expDate = lanleRia.expirationDate?.let {
                    DateFormats().dateToDay(it, context)
                } ?: ""
                when {
                    isExpired -> {
                        // Expired: dimmed to 0.7, not clickable, status text shown, icon and
                        // sub-status hidden.
                        isClickDisabled = true
                        updateStatus(
                            context.getString(StringIds.expired),
                            ColorIds.expiredStatusColor, 0.7f, false, true, false,
                            binding, null
                        )
                    }

                    else -> {
                        // A status outside these values hides the status text and icon and resets
                        // the dimming, so a recycled holder does not keep its previous state.
                        when (lanleRia.status.lowercase(Locale.getDefault())) {
                            "accepted" -> {
                                // Accepted invitations look like expired ones except for the label
                                // and colour.
                                isClickDisabled = true
                                updateStatus(
                                    context.getString(StringIds.accepted),
                                    ColorIds.acceptedStatusColor, 0.7f, false, true, false,
                                    binding, null
                                )
                            }

                            "new", "viewed" -> {
                                // New or viewed: full opacity, clickable, icon and expiry line
                                // shown, status text hidden.
                                isClickDisabled = false
                                updateStatus(
                                    null,
                                    null, 1.0f, true, false, true,
                                    binding, expDate
                                )
                            }

                            else -> {
                                isClickDisabled = false
                                updateStatus(
                                    null,
                                    null, 1.0f, true, false, false,
                                    binding, null
                                )
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                Timber.d(e)
            }

            // The listener captures this row's lanleRia and isClickDisabled at bind time.
            // The position is read from bindingAdapterPosition when the click happens.
            binding.cardLayout.setOnClickListener {
                if (!isClickDisabled) {
                    // When offline, shows the error message loaded from assets and stops before
                    // any session state is changed.
                    if (!UtilsNew.isInternetAvailable(
                            context
                        )
                    ) {
                        Utils.showSnackBar(
                            coordinatorLayout,
                            ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                                context,
                                "ENO01", null
                            ),
                            true
                        )
                        return@setOnClickListener
                    }
                    try {
                        // Sets the session flag and the shared invite region before the listener
                        // gets the row's current position, ids and this holder. Any exception here
                        // is ignored.
                        SessionState.getInstance()!!.setWithBorder(true)
                        com.utilities.Constants.inviteRegion = lanleRia.region
                        regionLoginListener.onInvitationClicked(
                            bindingAdapterPosition, lanleRia.invitationId,
                            lanleRia.institutionId, false, this
                        )
                    } catch (_: Exception) {

                    }
                }
            }
            // Unlike a tap, the long press ignores isClickDisabled, so expired and accepted
            // invitations can still be deleted. Returning true consumes the press, so no click
            // follows it.
            binding.cardLayout.setOnLongClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onItemClick(pos, true, this)
                }
                true
            }

        }
    }

    /**
     * Stores the position and captures the invitation id before the dialog opens. It then redraws
     * the list, and any failure restores the state that resetDeleteState sets.
     */
    fun showDeleteDialog(position: Int) {
        try {
            isDeleteDialogShowing = true
            pendingDeletePosition = position
            val invitationId = lanleRiaList[position].invitationId
            notifyDataSetChanged()

            com.utilities.DialogBox(
                context,
                context.getString(StringIds.deleteInvitationTitle),
                context.getString(StringIds.deleteInvitationMessage),
                context.getString(StringIds.confirm),
                context.getString(android.R.string.cancel),
                true,
                object : com.utilities.IDialogBoxListener {
                    override fun onDialogOkPressed() {
                        // The invitation chosen when the dialog opened is looked up again by id,
                        // so changes to the list while the dialog is showing do not shift it.
                        val current = lanleRiaList.indexOfFirst { it.invitationId == invitationId }
                        // If the invitation has left the list by the time OK is pressed, nothing
                        // is archived and the rows are only redrawn.
                        if (current >= 0) {
                            deleteLanleRia(current)
                        } else {
                            resetDeleteState()
                        }
                    }

                    override fun onDialogCancelPressed() {
                        resetDeleteState()
                    }

                    // This confirm dialog takes no text input or list choice, so these callbacks
                    // do nothing.
                    override fun getInputData(input: CharSequence) = Unit
                    override fun getListSelectData(
                        pos: Int, selectData: String, selectDataUrl: String,

                        organization: Organization
                    ) = Unit
                }
            )
        } catch (e: Exception) {
            Timber.e(e, "Error deleting card invitation")
            resetDeleteState()
        }
    }

    override fun onBindViewHolder(holder: InvitationViewHolder, position: Int) {
        val lanleRia = lanleRiaList[position]
        holder.bind(lanleRia)
    }

    /**
     * All rows share one layout, so one view type is enough.
     */
    override fun getItemViewType(position: Int): Int = 0

    override fun getItemCount(): Int = lanleRiaList.size

    /**
     * Sets the lock deep-link flag in preferences before anything else, whatever path follows. If
     * the region is known but differs from the stored default, for example current region A and
     * invitation region B, then B is saved as the default and the session is watermarked. Only
     * after that does it show the dialog or open the invitation. An unknown region goes to the
     * login listener with longPressed forwarded.
     */
    fun onItemClick(position: Int, longPressed: Boolean, holder: InvitationViewHolder) {
        val invitation =
            lanleRiaList[position]
        val region = invitation.region
        val currentRegion =
            appPreferences.getSecureString(context, "DEFAULT_REGION")
        appPreferences.putBoolean(context, "IS_FROM_DEEP_LINK_FOR_LOCK", true)
        if (UtilsNew.isRegionPresentInDB(
                region,
                databaseHelper
            )
        ) {
            if (currentRegion != region) {
                Timber.tag(TAG).d("Switching region to: $region")
                SessionState.getInstance()?.setWatermarked(true)
                appPreferences.putString(
                    context,
                    "DEFAULT_REGION", region
                )
            }
            if (longPressed) {
                showDeleteDialog(position)
                return
            } else {
                Timber.tag(TAG).d("Opening invitation: ${invitation.invitationId}")
                openInvitation(invitation, position, holder)
            }
        } else {
            regionLoginListener.loginToInvitationRegion(
                position, invitation.invitationId,
                invitation.institutionId, longPressed
            )
        }
    }

    /**
     * A new invitation is not opened here. Its link and position go to the read listener, and it
     * is marked as viewed through the callback. Other statuses need a network connection to open
     * the link.
     */
    private fun openInvitation(invitation: LanleRia, position: Int, holder: InvitationViewHolder) {
        if (invitation.status.equals("new", ignoreCase = true)) {
            readNotificationListener.onInvitationLinkClicked(invitation.invitationLink, position)
            deleteCallback.updateLanleRia(
                invitation.invitationId, "view"
            )
            return
        } else if (Utils.isNetworkAvailable(context)) {
            SessionState.getInstance()!!.setHidden(true)
            Constants.isFromWithinApp = true
            // The context must be an Activity, or this cast throws.
            val activity = context as Activity
            if (!Utils.isNull(invitation.invitationLink)) {
                Utils.callBrowserOrAppByLink(activity, invitation.invitationLink)
            }
            return
        } else {
            Utils.showSnackBar(
                coordinatorLayout,
                ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(context, "ENO01", null), true
            )
        }

    }
}
