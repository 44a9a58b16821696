/*
 * Gives typed access to an email-choice panel: a relative layout, a close text and a list view
 * inside a FrameLayout root. Apart from being built directly, it is bound from
 * LayoutRegionSwitchBinding.bind on the view with id layoutEmailDialog. That view must therefore
 * be a FrameLayout that contains these three ids.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.dorbedex.dorbedex.R;

/**
 * View binding of layout_dialog_email_selection_region.xml: its root and one field per view the code binds.
 */
public final class LayoutDialogEmailSelectionRegionBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout layoutEmailPopup;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final RecyclerView rvEmails;

  private LayoutDialogEmailSelectionRegionBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout layoutEmailPopup, @NonNull TextView btnClose, @NonNull RecyclerView rvEmails) {
    this.rootView = rootView;
    this.layoutEmailPopup = layoutEmailPopup;
    this.btnClose = btnClose;
    this.rvEmails = rvEmails;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDialogEmailSelectionRegionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDialogEmailSelectionRegionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only shapes the layout params. Whether the root joins the parent is decided by
    // attachToParent alone.
    View root = inflater.inflate(R.layout.layout_dialog_email_selection_region, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDialogEmailSelectionRegionBinding bind(@NonNull View rootView) {
    // The root is cast to FrameLayout, unlike the LinearLayout roots of the row bindings. Binding
    // a view of another class throws ClassCastException.
    return new LayoutDialogEmailSelectionRegionBinding((FrameLayout) rootView,
        find(rootView, R.id.layoutEmailPopup),
        find(rootView, R.id.btnClose),
        find(rootView, R.id.rvEmails));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    // A null lookup turns into an exception that names the id. No field is ever left null.
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
