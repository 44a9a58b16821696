/*
 * Binds the fragment_card_invitation layout: a LinearLayout root with an invitation-count
 * TextView, two LinearLayouts and a RelativeLayout. The inflate overloads inflate the layout,
 * optionally add it to a parent, and pass the result to bind. bind requires all four children and
 * the LinearLayout root before the private constructor stores them.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dorbedex.dorbedex.R;

/**
 * View binding of fragment_card_invitation.xml: its root and one field per view the code binds.
 */
public final class FragmentCardInvitationBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView invitationCountText;

  @NonNull
  public final LinearLayout linearAddCard;

  /**
   * Named linearLanleRia to match its ID in the layout; bind looks it up by that ID.
   */
  @NonNull
  public final LinearLayout linearLanleRia;

  /**
   * Must be a RelativeLayout or a subclass; any other type under this ID fails the cast in bind.
   */
  @NonNull
  public final RelativeLayout relativeScanQr;

  private FragmentCardInvitationBinding(@NonNull LinearLayout rootView, @NonNull TextView invitationCountText, @NonNull LinearLayout linearAddCard, @NonNull LinearLayout linearLanleRia, @NonNull RelativeLayout relativeScanQr) {
    this.rootView = rootView;
    this.invitationCountText = invitationCountText;
    this.linearAddCard = linearAddCard;
    this.linearLanleRia = linearLanleRia;
    this.relativeScanQr = relativeScanQr;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCardInvitationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCardInvitationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is never passed to the inflater, so the returned root is always the inflated
    // LinearLayout, never the parent.
    View root = inflater.inflate(R.layout.fragment_card_invitation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCardInvitationBinding bind(@NonNull View rootView) {
    // The cast and four lookups run in argument order; the first one that fails aborts the call.
    return new FragmentCardInvitationBinding((LinearLayout) rootView,
        find(rootView, R.id.invitationCountText),
        find(rootView, R.id.linearAddCard),
        find(rootView, R.id.linearLanleRia),
        find(rootView, R.id.relativeScanQr));
  }

  /**
   * Returns the first view in the root's subtree with the ID, or throws NullPointerException
   * naming the missing resource.
   */
  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
