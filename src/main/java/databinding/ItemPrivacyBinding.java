/*
 * Binds the item_privacy layout: bind casts the root to LinearLayout and finds pageContent,
 * ivPrivacySlide, tvPrivacyNote, layoutReadFullPolicy and tvReadFullPolicy by ID. Both inflate
 * overloads end by calling bind on the inflated root.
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
 * View binding of item_privacy.xml: its root and one field per view the code binds.
 */
public final class ItemPrivacyBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pageContent;

  @NonNull
  public final ImageView ivPrivacySlide;

  @NonNull
  public final TextView tvPrivacyNote;

  /**
   * layoutReadFullPolicy and tvReadFullPolicy are separate lookups, so both IDs must be present
   * even if one sits inside the other.
   */
  @NonNull
  public final LinearLayout layoutReadFullPolicy;

  @NonNull
  public final TextView tvReadFullPolicy;

  private ItemPrivacyBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout pageContent, @NonNull ImageView ivPrivacySlide, @NonNull TextView tvPrivacyNote, @NonNull LinearLayout layoutReadFullPolicy, @NonNull TextView tvReadFullPolicy) {
    this.rootView = rootView;
    this.pageContent = pageContent;
    this.ivPrivacySlide = ivPrivacySlide;
    this.tvPrivacyNote = tvPrivacyNote;
    this.layoutReadFullPolicy = layoutReadFullPolicy;
    this.tvReadFullPolicy = tvReadFullPolicy;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToRoot false so bind gets the layout root; with
   * attachToParent true it is then appended to parent, which must be non-null.
   */
  @NonNull
  public static ItemPrivacyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrivacyBinding bind(@NonNull View rootView) {
    return new ItemPrivacyBinding((LinearLayout) rootView,
        find(rootView, R.id.pageContent),
        find(rootView, R.id.ivPrivacySlide),
        find(rootView, R.id.tvPrivacyNote),
        find(rootView, R.id.layoutReadFullPolicy),
        find(rootView, R.id.tvReadFullPolicy));
  }

  /**
   * Returns a view with this ID from rootView or its descendants, and throws a
   * NullPointerException with the resource name when none exists.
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
