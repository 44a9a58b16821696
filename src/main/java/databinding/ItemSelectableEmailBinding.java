/*
 * Gives typed access to the views of one selectable email row. Either inflate overload builds the
 * layout and hands its root to bind. bind looks up the email text and both image views by id and
 * throws if any is absent. After that the fields never change.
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
 * View binding of item_selectable_email.xml: its root and one field per view the code binds.
 */
public final class ItemSelectableEmailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivArrow;

  private ItemSelectableEmailBinding(@NonNull LinearLayout rootView, @NonNull TextView tvEmail, @NonNull ImageView ivCheck, @NonNull ImageView ivArrow) {
    this.rootView = rootView;
    this.tvEmail = tvEmail;
    this.ivCheck = ivCheck;
    this.ivArrow = ivArrow;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectableEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectableEmailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater gets the parent but is never told to attach, so the parent only supplies layout
    // params for the root. Attaching is a separate addView call, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_selectable_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectableEmailBinding bind(@NonNull View rootView) {
    // The root must be a LinearLayout or the cast throws ClassCastException. The lookups run left
    // to right, so the first missing id is the one reported.
    return new ItemSelectableEmailBinding((LinearLayout) rootView,
        find(rootView, R.id.tvEmail),
        find(rootView, R.id.ivCheck),
        find(rootView, R.id.ivArrow));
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
