/*
 * Binds the item_device layout: inflate inflates it without attaching, adds it to the parent only
 * when asked, and passes the root to bind. bind casts the root to LinearLayout and finds each
 * child by ID, so all fields are non-null.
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
 * View binding of item_device.xml: its root and one field per view the code binds.
 */
public final class ItemDeviceBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView deviceModelText;

  @NonNull
  public final TextView registeredText;

  @NonNull
  public final TextView currentDeviceIndicator;

  /**
   * Must be an ImageView in the layout, like deviceIcon; bind throws ClassCastException if its
   * class differs.
   */
  @NonNull
  public final ImageView revokeIndicator;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout itemLayout, @NonNull ImageView deviceIcon, @NonNull TextView deviceModelText, @NonNull TextView registeredText, @NonNull TextView currentDeviceIndicator, @NonNull ImageView revokeIndicator) {
    this.rootView = rootView;
    this.itemLayout = itemLayout;
    this.deviceIcon = deviceIcon;
    this.deviceModelText = deviceModelText;
    this.registeredText = registeredText;
    this.currentDeviceIndicator = currentDeviceIndicator;
    this.revokeIndicator = revokeIndicator;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout_ attributes on the XML root are not applied; prefer the parent-taking
    // form when the parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can wrap a root inflated by other code, as long as it is a LinearLayout containing every
   * required ID.
   */
  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    return new ItemDeviceBinding((LinearLayout) rootView,
        find(rootView, R.id.itemLayout),
        find(rootView, R.id.deviceIcon),
        find(rootView, R.id.deviceModelText),
        find(rootView, R.id.registeredText),
        find(rootView, R.id.currentDeviceIndicator),
        find(rootView, R.id.revokeIndicator));
  }

  /**
   * The unchecked result takes the type of the constructor parameter it fills, and a missing ID
   * throws a NullPointerException with the ID's resource name.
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
