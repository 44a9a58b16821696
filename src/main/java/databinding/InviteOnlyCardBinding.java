/*
 * Binds the invite_only_card layout: bind casts the root to LinearLayout and finds infoText,
 * errorText and inviteButton by ID, and both inflate overloads end in bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dorbedex.dorbedex.R;

/**
 * View binding of invite_only_card.xml: its root and one field per view the code binds.
 */
public final class InviteOnlyCardBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final TextView errorText;

  /**
   * Declared as TextView, so the view with this ID must be a TextView or one of its subclasses,
   * such as Button, for bind to succeed.
   */
  @NonNull
  public final TextView inviteButton;

  private InviteOnlyCardBinding(@NonNull LinearLayout rootView, @NonNull TextView infoText, @NonNull TextView errorText, @NonNull TextView inviteButton) {
    this.rootView = rootView;
    this.infoText = infoText;
    this.errorText = errorText;
    this.inviteButton = inviteButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InviteOnlyCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so bind receives the layout root; parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static InviteOnlyCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.invite_only_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InviteOnlyCardBinding bind(@NonNull View rootView) {
    return new InviteOnlyCardBinding((LinearLayout) rootView,
        find(rootView, R.id.infoText),
        find(rootView, R.id.errorText),
        find(rootView, R.id.inviteButton));
  }

  /**
   * Throws a NullPointerException with the resource name of the ID when the view is missing, so
   * bind never stores a null.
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
