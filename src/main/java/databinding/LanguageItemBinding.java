/*
 * Gives typed access to one language row: an inner card layout, the language text and the
 * selection image. Inflating delegates to bind. bind resolves all three ids once and throws on the
 * first missing one, so a constructed binding always holds three non-null views.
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
 * View binding of language_item.xml: its root and one field per view the code binds.
 */
public final class LanguageItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linearCardName;

  @NonNull
  public final TextView tvLanguage;

  @NonNull
  public final ImageView selectedIndicator;

  private LanguageItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout linearCardName, @NonNull TextView tvLanguage, @NonNull ImageView selectedIndicator) {
    this.rootView = rootView;
    this.linearCardName = linearCardName;
    this.tvLanguage = tvLanguage;
    this.selectedIndicator = selectedIndicator;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanguageItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.language_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageItemBinding bind(@NonNull View rootView) {
    // The cast needs the layout's root to be a LinearLayout. The three lookups are made in
    // argument order.
    return new LanguageItemBinding((LinearLayout) rootView,
        find(rootView, R.id.linearCardName),
        find(rootView, R.id.tvLanguage),
        find(rootView, R.id.selectedIndicator));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    // findViewById returns null when no view in the subtree has this id. The exception turns that
    // null into an error that names the resource.
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
