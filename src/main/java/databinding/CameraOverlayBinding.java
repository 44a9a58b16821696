/*
 * Binds camera_overlay.xml: a LinearLayout root holding four ImageView buttons. The constructor is
 * private, so inflate or bind are the only ways to get a binding, and bind fails at once if any of
 * the four ids is missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dorbedex.dorbedex.R;

/**
 * View binding of camera_overlay.xml: its root and one field per view the code binds.
 */
public final class CameraOverlayBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView captureButton;

  @NonNull
  public final ImageView flipCameraButton;

  @NonNull
  public final ImageView flashButton;

  @NonNull
  public final ImageView closeButton;

  private CameraOverlayBinding(@NonNull LinearLayout rootView, @NonNull ImageView captureButton, @NonNull ImageView flipCameraButton, @NonNull ImageView flashButton, @NonNull ImageView closeButton) {
    this.rootView = rootView;
    this.captureButton = captureButton;
    this.flipCameraButton = flipCameraButton;
    this.flashButton = flashButton;
    this.closeButton = closeButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraOverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies layout params here. The view is attached afterwards, and only when
    // attachToParent is true, in which case parent must not be null.
    View root = inflater.inflate(R.layout.camera_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraOverlayBinding bind(@NonNull View rootView) {
    // Each find result takes its type from the constructor parameter. An id whose view is not an
    // ImageView fails with ClassCastException.
    return new CameraOverlayBinding((LinearLayout) rootView,
        find(rootView, R.id.captureButton),
        find(rootView, R.id.flipCameraButton),
        find(rootView, R.id.flashButton),
        find(rootView, R.id.closeButton));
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
