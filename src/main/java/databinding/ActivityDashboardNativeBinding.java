/*
 * Binds activity_dashboard_native.xml. inflate inflates the layout and hands the root to bind,
 * which looks up each required view by id and stores it in a final field. The root is also passed
 * as coordinatorLayout, so both fields point to the same CoordinatorLayout. A missing id makes
 * bind throw NullPointerException naming the resource, so this class and the layout must change
 * together.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.dorbedex.dorbedex.R;
import com.google.android.material.tabs.TabLayout;

/**
 * View binding of activity_dashboard_native.xml: its root and one field per view the code binds.
 */
public final class ActivityDashboardNativeBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final CoordinatorLayout cardContainer;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityDashboardNativeBinding(@NonNull CoordinatorLayout rootView, @NonNull CoordinatorLayout coordinatorLayout, @NonNull Toolbar toolbar, @NonNull TabLayout tabLayout, @NonNull CoordinatorLayout cardContainer, @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.toolbar = toolbar;
    this.tabLayout = tabLayout;
    this.cardContainer = cardContainer;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.viewPager = viewPager;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDashboardNativeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardNativeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed with attachToRoot set to false, so it only supplies layout params. The
    // view is added by hand below, which requires a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_dashboard_native, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDashboardNativeBinding bind(@NonNull View rootView) {
    // The first argument is cast twice from the same root. Both casts throw ClassCastException if
    // the layout's root is not a CoordinatorLayout.
    return new ActivityDashboardNativeBinding((CoordinatorLayout) rootView,
        (CoordinatorLayout) rootView,
        find(rootView, R.id.toolbar),
        find(rootView, R.id.tabLayout),
        find(rootView, R.id.cardContainer),
        find(rootView, R.id.swipeRefreshLayout),
        find(rootView, R.id.viewPager));
  }

  /**
   * The generic return type lets each call site take the view type it needs without a cast. A view
   * of the wrong type therefore fails with ClassCastException at the call site, not here.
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
