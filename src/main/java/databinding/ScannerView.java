/*
 * Gives typed access to a layout with a title text, a subtitle text and an action text under a
 * LinearLayout root. inflate builds scanner_view and passes the root to bind. bind looks up the
 * three ids and constructs the immutable holder.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dorbedex.dorbedex.R;

/**
 * View binding of scanner_view.xml: its root and one field per view the code binds.
 */
public final class ScannerView {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subTitleText;

  @NonNull
  public final TextView actionButton;

  private ScannerView(@NonNull LinearLayout rootView, @NonNull TextView titleText, @NonNull TextView subTitleText, @NonNull TextView actionButton) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.subTitleText = subTitleText;
    this.actionButton = actionButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScannerView inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScannerView inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater does not attach the root. The explicit addView below does, and it needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.scanner_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScannerView bind(@NonNull View rootView) {
    // actionButton is bound as a TextView, so the layout's view at that id must be a TextView or a
    // subclass.
    return new ScannerView((LinearLayout) rootView,
        find(rootView, R.id.titleText),
        find(rootView, R.id.subTitleText),
        find(rootView, R.id.actionButton));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    // An absent id stops binding with an exception that names the resource, so the constructor
    // never receives null.
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
