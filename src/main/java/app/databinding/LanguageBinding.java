/*
 * Inflates the language layout without attaching, adds the root to the parent only when asked, and
 * binds it: bind casts the root to LinearLayout and finds rvLanguage and textViewSupportHours by
 * id. find throws a NullPointerException naming the missing id, so a layout without either view
 * fails at bind time.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.dorbedex.dorbedex.R;

/**
 * View binding of language.xml: its root and one field per view the code binds.
 */
public final class LanguageBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvLanguage;

  @NonNull
  public final TextView textViewSupportHours;

  private LanguageBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvLanguage, @NonNull TextView textViewSupportHours) {
    this.rootView = rootView;
    this.rvLanguage = rvLanguage;
    this.textViewSupportHours = textViewSupportHours;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from its layout_* attributes until a caller
    // adds it to a ViewGroup.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanguageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageBinding bind(@NonNull View rootView) {
    return new LanguageBinding((LinearLayout) rootView,
        find(rootView, R.id.rvLanguage),
        find(rootView, R.id.textViewSupportHours));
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
