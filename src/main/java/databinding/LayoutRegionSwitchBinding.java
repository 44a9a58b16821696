/*
 * Gives typed access to a region-switch screen: two texts, a region list and an embedded email
 * dialog. bind finds the direct views by id. It also builds a second binding for the view with id
 * layoutEmailDialog, so the dialog's inner views are reachable through one field. Both levels
 * throw if an id is missing.
 */
package databinding;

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
 * View binding of layout_region_switch.xml: its root and one field per view the code binds.
 */
public final class LayoutRegionSwitchBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvStepName;

  @NonNull
  public final TextView tvCantFindRegion;

  @NonNull
  public final RecyclerView rvRegions;

  /**
   * A nested binding rather than a plain view. Its root is the view found under id
   * layoutEmailDialog, and its own children were looked up when this binding was built.
   */
  @NonNull
  public final LayoutDialogEmailSelectionRegionBinding layoutEmailDialog;

  private LayoutRegionSwitchBinding(@NonNull LinearLayout rootView, @NonNull TextView tvStepName, @NonNull TextView tvCantFindRegion, @NonNull RecyclerView rvRegions, @NonNull LayoutDialogEmailSelectionRegionBinding layoutEmailDialog) {
    this.rootView = rootView;
    this.tvStepName = tvStepName;
    this.tvCantFindRegion = tvCantFindRegion;
    this.rvRegions = rvRegions;
    this.layoutEmailDialog = layoutEmailDialog;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRegionSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRegionSwitchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation leaves the root detached. Adding it to the parent is a separate, optional step
    // that needs the parent to be non-null.
    View root = inflater.inflate(R.layout.layout_region_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRegionSwitchBinding bind(@NonNull View rootView) {
    // The nested bind runs only after find has returned the layoutEmailDialog view. That view must
    // be a FrameLayout holding layoutEmailPopup, btnClose and rvEmails, or construction fails
    // there.
    return new LayoutRegionSwitchBinding((LinearLayout) rootView,
        find(rootView, R.id.tvStepName),
        find(rootView, R.id.tvCantFindRegion),
        find(rootView, R.id.rvRegions),
        LayoutDialogEmailSelectionRegionBinding.bind(find(rootView, R.id.layoutEmailDialog)));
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
