/*
 * Gives typed access to an organisation card. It holds a container layout, a name text, a label
 * text and two icons, all found once by id under a LinearLayout root. Callers inflate or bind it,
 * then set the text and toggle the views through the fields. If any of the five ids is missing,
 * bind throws instead of returning a partial binding.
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
 * View binding of org_card_item.xml: its root and one field per view the code binds.
 */
public final class OrgCardItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final TextView cardName;

  @NonNull
  public final TextView inviteOnlyLabel;

  @NonNull
  public final ImageView inviteOnlyIcon;

  @NonNull
  public final ImageView availableIcon;

  private OrgCardItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardContainer, @NonNull TextView cardName, @NonNull TextView inviteOnlyLabel, @NonNull ImageView inviteOnlyIcon, @NonNull ImageView availableIcon) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.cardName = cardName;
    this.inviteOnlyLabel = inviteOnlyLabel;
    this.inviteOnlyIcon = inviteOnlyIcon;
    this.availableIcon = availableIcon;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrgCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrgCardItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets matching layout params. The root stays detached
    // unless attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.org_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrgCardItemBinding bind(@NonNull View rootView) {
    // The five lookups run in argument order. The root itself must be a LinearLayout for the cast
    // to succeed.
    return new OrgCardItemBinding((LinearLayout) rootView,
        find(rootView, R.id.cardContainer),
        find(rootView, R.id.cardName),
        find(rootView, R.id.inviteOnlyLabel),
        find(rootView, R.id.inviteOnlyIcon),
        find(rootView, R.id.availableIcon));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    // findViewById yields null for an absent id. The exception message resolves that id to its
    // resource name.
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
