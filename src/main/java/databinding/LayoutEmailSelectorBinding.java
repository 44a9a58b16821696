/*
 * Gives typed access to an email chooser layout: an inner FrameLayout, a RecyclerView and a cancel
 * text under a FrameLayout root. bind resolves the three children once. Callers then fill the list
 * and handle the cancel text through the fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.dorbedex.dorbedex.R;

/**
 * View binding of layout_email_selector.xml: its root and one field per view the code binds.
 */
public final class LayoutEmailSelectorBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final RecyclerView emailList;

  @NonNull
  public final TextView cancel;

  private LayoutEmailSelectorBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container, @NonNull RecyclerView emailList, @NonNull TextView cancel) {
    this.rootView = rootView;
    this.container = container;
    this.emailList = emailList;
    this.cancel = cancel;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEmailSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEmailSelectorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is always called with attachToRoot false. The optional addView afterwards needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.layout_email_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEmailSelectorBinding bind(@NonNull View rootView) {
    // container is a separate FrameLayout found by id, not the root; getRoot returns the outer
    // view. Each find call runs in argument order.
    return new LayoutEmailSelectorBinding((FrameLayout) rootView,
        find(rootView, R.id.container),
        find(rootView, R.id.emailList),
        find(rootView, R.id.cancel));
  }

  /**
   * The generic return spares bind any casts. A mismatched view class fails at the constructor
   * call instead.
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
