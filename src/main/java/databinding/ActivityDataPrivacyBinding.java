/*
 * Binds activity_data_privacy.xml into final fields: the root LinearLayout, the ViewPager2, the
 * back and next containers, and two text views. inflate always goes through bind, and bind
 * requires every one of these ids to exist under the root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;
import com.dorbedex.dorbedex.R;

/**
 * View binding of activity_data_privacy.xml: its root and one field per view the code binds.
 */
public final class ActivityDataPrivacyBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final LinearLayout layoutBack;

  @NonNull
  public final LinearLayout layoutNext;

  @NonNull
  public final TextView tvNext;

  @NonNull
  public final TextView tvSkipp;

  private ActivityDataPrivacyBinding(@NonNull LinearLayout rootView, @NonNull ViewPager2 viewPager, @NonNull LinearLayout layoutBack, @NonNull LinearLayout layoutNext, @NonNull TextView tvNext, @NonNull TextView tvSkipp) {
    this.rootView = rootView;
    this.viewPager = viewPager;
    this.layoutBack = layoutBack;
    this.layoutNext = layoutNext;
    this.tvNext = tvNext;
    this.tvSkipp = tvSkipp;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDataPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDataPrivacyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching lets bind run on the detached view. When attachToParent is true
    // the view is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_data_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDataPrivacyBinding bind(@NonNull View rootView) {
    // Ids are looked up in constructor-argument order, so the first missing id is the one named in
    // the exception.
    return new ActivityDataPrivacyBinding((LinearLayout) rootView,
        find(rootView, R.id.viewPager),
        find(rootView, R.id.layoutBack),
        find(rootView, R.id.layoutNext),
        find(rootView, R.id.tvNext),
        find(rootView, R.id.tvSkipp));
  }

  /**
   * findViewById searches the root and all its descendants. A null result means the layout lacks
   * the id, and the error reports its resource name.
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
