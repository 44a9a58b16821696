/*
 * Gives typed access to a notification screen: two images, a details layout, three texts and a
 * text that acts as a button, under a LinearLayout root. The layout is inflated or bound once and
 * each of the seven ids is found a single time. Callers then fill the texts and attach click
 * handling through the public fields. A missing id throws during bind, so a binding object always
 * holds all seven views.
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
 * View binding of sso_notification.xml: its root and one field per view the code binds.
 */
public final class SsoNotificationBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout layoutDetails;

  @NonNull
  public final TextView tvInstituteName;

  @NonNull
  public final TextView tvInviteEmail;

  @NonNull
  public final TextView tvSourceIdp;

  @NonNull
  public final TextView btnLogout;

  private SsoNotificationBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack, @NonNull ImageView ivLogo, @NonNull LinearLayout layoutDetails, @NonNull TextView tvInstituteName, @NonNull TextView tvInviteEmail, @NonNull TextView tvSourceIdp, @NonNull TextView btnLogout) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.ivLogo = ivLogo;
    this.layoutDetails = layoutDetails;
    this.tvInstituteName = tvInstituteName;
    this.tvInviteEmail = tvInviteEmail;
    this.tvSourceIdp = tvSourceIdp;
    this.btnLogout = btnLogout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SsoNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SsoNotificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only gives the root its layout params. The root joins the parent solely through
    // the addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.sso_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SsoNotificationBinding bind(@NonNull View rootView) {
    // btnBack is bound as an ImageView and btnLogout as a TextView. The layout's views at those
    // ids must match, or the call fails with ClassCastException.
    return new SsoNotificationBinding((LinearLayout) rootView,
        find(rootView, R.id.btnBack),
        find(rootView, R.id.ivLogo),
        find(rootView, R.id.layoutDetails),
        find(rootView, R.id.tvInstituteName),
        find(rootView, R.id.tvInviteEmail),
        find(rootView, R.id.tvSourceIdp),
        find(rootView, R.id.btnLogout));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    // Each lookup searches the subtree under the root. The exception text turns the id into its
    // resource name.
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
