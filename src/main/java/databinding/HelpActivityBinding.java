/*
 * Binds the help_activity layout: either inflate overload inflates it and passes the root to bind,
 * which casts it to LinearLayout and finds backButton, primaryOption and secondaryOption by ID
 * before building the binding with final fields.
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
 * View binding of help_activity.xml: its root and one field per view the code binds.
 */
public final class HelpActivityBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView primaryOption;

  @NonNull
  public final TextView secondaryOption;

  private HelpActivityBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton, @NonNull TextView primaryOption, @NonNull TextView secondaryOption) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.primaryOption = primaryOption;
    this.secondaryOption = secondaryOption;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so the returned view is the layout root; attaching happens only
   * when asked, and then parent must be non-null.
   */
  @NonNull
  public static HelpActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.help_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails with a NullPointerException naming the ID if any of the three views is missing, and with
   * ClassCastException if a view's class differs from its field type.
   */
  @NonNull
  public static HelpActivityBinding bind(@NonNull View rootView) {
    return new HelpActivityBinding((LinearLayout) rootView,
        find(rootView, R.id.backButton),
        find(rootView, R.id.primaryOption),
        find(rootView, R.id.secondaryOption));
  }

  /**
   * The type parameter comes from the constructor parameter being filled, so a type mismatch
   * surfaces in bind.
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
