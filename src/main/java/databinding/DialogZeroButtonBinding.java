/*
 * Wraps the dialog_zero_button layout: a LinearLayout root with an icon ImageView and title and
 * subtitle TextViews. Its field names and lookup IDs match the first three of the two-button
 * dialog binding, so code filling icon and text reads the same-named fields on either. Inflation,
 * lookup and construction follow the same inflate-to-bind-to-constructor path.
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
 * View binding of dialog_zero_button.xml: its root and one field per view the code binds.
 */
public final class DialogZeroButtonBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subTitleText;

  private DialogZeroButtonBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconView, @NonNull TextView titleText, @NonNull TextView subTitleText) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.titleText = titleText;
    this.subTitleText = subTitleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogZeroButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the returned root has no parent and no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogZeroButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the root itself, which keeps the return value the inflated root
    // rather than the parent; the optional addView below does the attaching.
    View root = inflater.inflate(R.layout.dialog_zero_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogZeroButtonBinding bind(@NonNull View rootView) {
    // Only three children are required; any other views in the layout are not checked.
    return new DialogZeroButtonBinding((LinearLayout) rootView,
        find(rootView, R.id.iconView),
        find(rootView, R.id.titleText),
        find(rootView, R.id.subTitleText));
  }

  /**
   * Throws NullPointerException with the resource name when the subtree, root included, has no
   * view with that ID.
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
