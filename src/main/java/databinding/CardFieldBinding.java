/*
 * Inflates or wraps the card_field layout and keeps typed references to its LinearLayout root and
 * two TextViews. Both inflate overloads end in bind, which looks up each child through find and
 * only then calls the private constructor, so an instance exists only when every view was found.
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
 * View binding of card_field.xml: its root and one field per view the code binds.
 */
public final class CardFieldBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvValue;

  @NonNull
  public final TextView tvPlainText;

  private CardFieldBinding(@NonNull LinearLayout rootView, @NonNull TextView tvValue, @NonNull TextView tvPlainText) {
    this.rootView = rootView;
    this.tvValue = tvValue;
    this.tvPlainText = tvPlainText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardFieldBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is never asked to attach. Passing parent still lets it build layout params for
    // the root, and any attaching is done by addView below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.card_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardFieldBinding bind(@NonNull View rootView) {
    return new CardFieldBinding((LinearLayout) rootView,
        find(rootView, R.id.tvValue),
        find(rootView, R.id.tvPlainText));
  }

  /**
   * Searches rootView and its descendants for the ID and throws, naming the resource, instead of
   * returning null. T is inferred from the constructor parameter the result fills.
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
