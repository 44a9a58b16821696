/*
 * Binds the field_item layout: a LinearLayout root, an inner LinearLayout under its own ID, and
 * label and value TextViews. bind resolves the three children through find and hands them to the
 * private constructor, so the public fields are set once and never null.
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
 * View binding of field_item.xml: its root and one field per view the code binds.
 */
public final class FieldItemBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by ID with findViewById, which also checks the root itself; if the root carries this
   * ID, this field and getRoot return the same view.
   */
  @NonNull
  public final LinearLayout parentLinearLayout;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView value;

  private FieldItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout parentLinearLayout, @NonNull TextView label, @NonNull TextView value) {
    this.rootView = rootView;
    this.parentLinearLayout = parentLinearLayout;
    this.label = label;
    this.value = value;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.field_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldItemBinding bind(@NonNull View rootView) {
    // Lookups run in order parentLinearLayout, label, value, after the LinearLayout cast of the
    // root.
    return new FieldItemBinding((LinearLayout) rootView,
        find(rootView, R.id.parentLinearLayout),
        find(rootView, R.id.label),
        find(rootView, R.id.value));
  }

  /**
   * A view of the wrong widget type under a found ID fails with ClassCastException in bind,
   * because T is erased at this point.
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
