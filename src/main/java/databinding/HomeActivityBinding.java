/*
 * Binds the home_activity layout to typed fields. inflate inflates the layout without attaching
 * it, adds it to the given parent only when asked, and passes the root to bind. bind casts that
 * root to LinearLayout, finds each child by ID and builds the binding, so a caller holding the
 * binding has every listed view non-null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import com.dorbedex.dorbedex.R;

/**
 * View binding of home_activity.xml: its root and one field per view the code binds.
 */
public final class HomeActivityBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView disclaimerText;

  @NonNull
  public final TextView needAssistanceText;

  @NonNull
  public final TextView countdownText;

  /**
   * Must be a ProgressBar in the layout; find's inferred type makes bind throw ClassCastException
   * otherwise.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView lockedLabel;

  @NonNull
  public final TextView unlockedLabel;

  /**
   * Found by ID like the others, so this MotionLayout must be a descendant of the LinearLayout
   * root, and its class must match or bind fails.
   */
  @NonNull
  public final MotionLayout motionLayout;

  @NonNull
  public final ImageView lockIndicator;

  private HomeActivityBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton, @NonNull TextView disclaimerText, @NonNull TextView needAssistanceText, @NonNull TextView countdownText, @NonNull ProgressBar progressBar, @NonNull TextView lockedLabel, @NonNull TextView unlockedLabel, @NonNull MotionLayout motionLayout, @NonNull ImageView lockIndicator) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.disclaimerText = disclaimerText;
    this.needAssistanceText = needAssistanceText;
    this.countdownText = countdownText;
    this.progressBar = progressBar;
    this.lockedLabel = lockedLabel;
    this.unlockedLabel = unlockedLabel;
    this.motionLayout = motionLayout;
    this.lockIndicator = lockIndicator;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_ attributes from the XML are not turned into
    // layout params.
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToRoot false keeps the layout root as the returned view; attachToParent
   * true with a null parent fails at addView.
   */
  @NonNull
  public static HomeActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeActivityBinding bind(@NonNull View rootView) {
    // Lookups run in argument order; the first missing ID stops bind with a NullPointerException
    // naming that ID.
    return new HomeActivityBinding((LinearLayout) rootView,
        find(rootView, R.id.backButton),
        find(rootView, R.id.disclaimerText),
        find(rootView, R.id.needAssistanceText),
        find(rootView, R.id.countdownText),
        find(rootView, R.id.progressBar),
        find(rootView, R.id.lockedLabel),
        find(rootView, R.id.unlockedLabel),
        find(rootView, R.id.motionLayout),
        find(rootView, R.id.lockIndicator));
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
