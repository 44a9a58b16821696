/*
 * Gives typed access to a timer card with a progress bar and a timer text under a LinearLayout
 * root. inflate builds the layout, and bind finds both children by id. Every later update goes
 * through the two public fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dorbedex.dorbedex.R;

/**
 * View binding of layout_card_timer.xml: its root and one field per view the code binds.
 */
public final class LayoutCardTimerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvTimer;

  private LayoutCardTimerBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar, @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.tvTimer = tvTimer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCardTimerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment. The caller then places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCardTimerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching is done by hand after inflation, so the inflater never adds the view. Asking to
    // attach with a null parent throws when addView is called.
    View root = inflater.inflate(R.layout.layout_card_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCardTimerBinding bind(@NonNull View rootView) {
    // Both ids are required. If either is missing, find throws before any binding object exists.
    return new LayoutCardTimerBinding((LinearLayout) rootView,
        find(rootView, R.id.progressBar),
        find(rootView, R.id.tvTimer));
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
