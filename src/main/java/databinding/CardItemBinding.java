/*
 * Holds the card_item layout's LinearLayout root plus a nested container LinearLayout, a selection
 * ImageView and two TextViews. Callers either inflate a new tree or bind one they already have,
 * then read the public final fields; none of the references change after construction.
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
 * View binding of card_item.xml: its root and one field per view the code binds.
 */
public final class CardItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final ImageView selectedMark;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final TextView cardType;

  private CardItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardContainer, @NonNull ImageView selectedMark, @NonNull TextView cardTitle, @NonNull TextView cardType) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.selectedMark = selectedMark;
    this.cardTitle = cardTitle;
    this.cardType = cardType;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form yields a detached root: with no parent, no layout params are derived
    // from one and nothing is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardItemBinding bind(@NonNull View rootView) {
    // The root must be a LinearLayout or the cast throws ClassCastException. Arguments are
    // evaluated left to right, so the cast runs first, then the four lookups in order, and the
    // first missing ID is the one reported.
    return new CardItemBinding((LinearLayout) rootView,
        find(rootView, R.id.cardContainer),
        find(rootView, R.id.selectedMark),
        find(rootView, R.id.cardTitle),
        find(rootView, R.id.cardType));
  }

  /**
   * If a view is found under the ID but has another type than the constructor parameter, the
   * ClassCastException is raised at the call site in bind, not here, because T is erased.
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
