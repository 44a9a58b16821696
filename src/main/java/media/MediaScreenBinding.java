/*
 * Holds the views of the media_screen layout so callers reach the close text, tab strip and pager
 * without looking them up. Both inflate overloads end in bind, which looks up every view by id and
 * throws at once, naming the missing view's resource, so a binding never holds a null view.
 */
package media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;
import com.dorbedex.dorbedex.R;
import com.google.android.material.tabs.TabLayout;

/**
 * View binding of media_screen.xml: its root and one field per view the code binds.
 */
public final class MediaScreenBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtClose;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  private MediaScreenBinding(@NonNull LinearLayout rootView, @NonNull TextView txtClose, @NonNull TabLayout tabLayout, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.txtClose = txtClose;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches by itself, so the inflated root is returned rather than the parent,
    // and attaching is done by hand; attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.media_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaScreenBinding bind(@NonNull View rootView) {
    // The layout's root must be a LinearLayout or this cast throws.
    return new MediaScreenBinding((LinearLayout) rootView,
        find(rootView, R.id.txtClose),
        find(rootView, R.id.tabLayout),
        find(rootView, R.id.viewPager));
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
