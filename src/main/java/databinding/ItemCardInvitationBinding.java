/*
 * Binds the item_card_invitation layout. The inflate overloads inflate it without attaching and
 * pass the root to bind, which casts it to LinearLayout and finds each child view by ID. The
 * binding's fields then stay fixed for its lifetime, so one binding serves one inflated card.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dorbedex.dorbedex.R;

/**
 * View binding of item_card_invitation.xml: its root and one field per view the code binds.
 */
public final class ItemCardInvitationBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout found by ID, held apart from the root reference; findViewById also matches the
   * root itself if the root carries this ID.
   */
  @NonNull
  public final LinearLayout cardLayout;

  @NonNull
  public final TextView tvInstituteName;

  @NonNull
  public final TextView tvLinkedEmail;

  @NonNull
  public final TextView tvInvitationDate;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubStatus;

  @NonNull
  public final ImageView ivStatusIcon;

  private ItemCardInvitationBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardLayout, @NonNull TextView tvInstituteName, @NonNull TextView tvLinkedEmail, @NonNull TextView tvInvitationDate, @NonNull TextView tvStatus, @NonNull TextView tvSubStatus, @NonNull ImageView ivStatusIcon) {
    this.rootView = rootView;
    this.cardLayout = cardLayout;
    this.tvInstituteName = tvInstituteName;
    this.tvLinkedEmail = tvLinkedEmail;
    this.tvInvitationDate = tvInvitationDate;
    this.tvStatus = tvStatus;
    this.tvSubStatus = tvSubStatus;
    this.ivStatusIcon = ivStatusIcon;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardInvitationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent with attachToParent false gives the root layout params from that parent
   * without adding it, for callers whose container adds the view itself; true appends it and needs
   * a non-null parent.
   */
  @NonNull
  public static ItemCardInvitationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_card_invitation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardInvitationBinding bind(@NonNull View rootView) {
    // Each lookup runs in the listed order; a missing ID throws a NullPointerException naming it,
    // and a view whose class differs from its field type throws ClassCastException.
    return new ItemCardInvitationBinding((LinearLayout) rootView,
        find(rootView, R.id.cardLayout),
        find(rootView, R.id.tvInstituteName),
        find(rootView, R.id.tvLinkedEmail),
        find(rootView, R.id.tvInvitationDate),
        find(rootView, R.id.tvStatus),
        find(rootView, R.id.tvSubStatus),
        find(rootView, R.id.ivStatusIcon));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
