/*
 * Gives typed access to a country list row. It resolves the same six ids as
 * ItemSelectcountryLayoutBinding, but from list_item_select_country. bind runs one lookup per id,
 * casts the root to LinearLayout and throws on the first id it cannot find. The fields are final,
 * so the binding always refers to the views of the one root it was built from.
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
 * View binding of list_item_select_country.xml: its root and one field per view the code binds.
 */
public final class ListItemSelectCountryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final LinearLayout layoutCountry;

  @NonNull
  public final ImageView ivFlag;

  @NonNull
  public final TextView tvCountryName;

  @NonNull
  public final TextView tvCountryCode;

  @NonNull
  public final TextView tvDialCode;

  private ListItemSelectCountryBinding(@NonNull LinearLayout rootView, @NonNull TextView tvHeader, @NonNull LinearLayout layoutCountry, @NonNull ImageView ivFlag, @NonNull TextView tvCountryName, @NonNull TextView tvCountryCode, @NonNull TextView tvDialCode) {
    this.rootView = rootView;
    this.tvHeader = tvHeader;
    this.layoutCountry = layoutCountry;
    this.ivFlag = ivFlag;
    this.tvCountryName = tvCountryName;
    this.tvCountryCode = tvCountryCode;
    this.tvDialCode = tvDialCode;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSelectCountryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSelectCountryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent's type decides the layout params the root receives. The inflater never attaches
    // the root; addView does that only when asked.
    View root = inflater.inflate(R.layout.list_item_select_country, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSelectCountryBinding bind(@NonNull View rootView) {
    // All six lookups search the root's subtree in the order written. If one is absent, none of
    // the later ones run, because the exception is raised first.
    return new ListItemSelectCountryBinding((LinearLayout) rootView,
        find(rootView, R.id.tvHeader),
        find(rootView, R.id.layoutCountry),
        find(rootView, R.id.ivFlag),
        find(rootView, R.id.tvCountryName),
        find(rootView, R.id.tvCountryCode),
        find(rootView, R.id.tvDialCode));
  }

  /**
   * Unchecked generic lookup: the caller's parameter type picks T. A view of the wrong class would
   * fail at that assignment.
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
