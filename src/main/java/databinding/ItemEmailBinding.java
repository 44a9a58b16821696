/*
 * Binds the item_email layout, which exposes one child view, tvEmail, alongside the LinearLayout
 * root; inflate inflates and optionally attaches the layout, then bind casts the root and finds
 * tvEmail.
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
 * View binding of item_email.xml: its root and one field per view the code binds.
 */
public final class ItemEmailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvEmail;

  private ItemEmailBinding(@NonNull LinearLayout rootView, @NonNull TextView tvEmail) {
    this.rootView = rootView;
    this.tvEmail = tvEmail;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, since addView is called on it after inflation.
   */
  @NonNull
  public static ItemEmailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if the root is not a LinearLayout, and a NullPointerException naming
   * the ID if tvEmail is missing.
   */
  @NonNull
  public static ItemEmailBinding bind(@NonNull View rootView) {
    return new ItemEmailBinding((LinearLayout) rootView,
        find(rootView, R.id.tvEmail));
  }

  /**
   * Searches rootView itself and its descendants.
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
