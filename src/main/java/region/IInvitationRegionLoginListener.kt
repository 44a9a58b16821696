package region

import com.meldeto.LanleRiaAdapter

/**
 * Told by the card-invitation list which invitation was tapped: one whose region the app knows, or one whose
 * region the user must first sign in to.
 */
interface IInvitationRegionLoginListener {
    fun onInvitationClicked(
        position: Int,
        invitationId: String,
        organisationId: String,
        isForDeleteInvitation: Boolean,
        invitationViewHolder: LanleRiaAdapter.InvitationViewHolder
    )

    fun loginToInvitationRegion(position: Int, invitationId: String, organisationId: String, isForDeleteInvitation: Boolean)
}
