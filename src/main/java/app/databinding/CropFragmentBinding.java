/*
 * Inflates crop_fragment without attaching, adds the root to the parent only when asked, then
 * binds it: bind casts the root to LinearLayout and finds the three child views by id. find throws
 * a NullPointerException with the id's resource name when a view is missing, so an incomplete
 * layout fails at bind time.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.cropview.CropView;
import com.dorbedex.dorbedex.R;

/**
 * View binding of crop_fragment.xml: its root and one field per view the code binds.
 */
public final class CropFragmentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView cropButton;

  @NonNull
  public final CropView cropImageView;

  private CropFragmentBinding(@NonNull LinearLayout rootView, @NonNull TextView cancelButton, @NonNull TextView cropButton, @NonNull CropView cropImageView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.cropButton = cropButton;
    this.cropImageView = cropImageView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CropFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CropFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Returns the layout root rather than the parent because attachToRoot is false; addView
    // attaches it only when asked.
    View root = inflater.inflate(R.layout.crop_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CropFragmentBinding bind(@NonNull View rootView) {
    // The crop view's id is crop_image even though its field is cropImageView; renaming that id in
    // the layout breaks this lookup.
    return new CropFragmentBinding((LinearLayout) rootView,
        find(rootView, R.id.cancelButton),
        find(rootView, R.id.cropButton),
        find(rootView, R.id.crop_image));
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
