/*
 * Binds the item_notification layout: the inflate overloads inflate it without attaching and pass
 * the root to bind. bind casts the root to LinearLayout, finds each child by ID in argument order
 * and hands them to the private constructor.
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
 * View binding of item_notification.xml: its root and one field per view the code binds.
 */
public final class ItemNotificationBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * itemContainer and itemBackground are both LinearLayouts found by separate lookups, so each ID
   * must exist in the layout.
   */
  @NonNull
  public final LinearLayout itemContainer;

  @NonNull
  public final LinearLayout itemBackground;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView sentAtText;

  @NonNull
  public final TextView expirationText;

  private ItemNotificationBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout itemContainer, @NonNull LinearLayout itemBackground, @NonNull ImageView statusIcon, @NonNull TextView titleText, @NonNull TextView messageText, @NonNull TextView sentAtText, @NonNull TextView expirationText) {
    this.rootView = rootView;
    this.itemContainer = itemContainer;
    this.itemBackground = itemBackground;
    this.statusIcon = statusIcon;
    this.titleText = titleText;
    this.messageText = messageText;
    this.sentAtText = sentAtText;
    this.expirationText = expirationText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToRoot false returns the layout root itself; it is added to parent only
   * when attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static ItemNotificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups stop at the first missing ID with a NullPointerException naming it; a view of the
   * wrong class, such as a statusIcon that is not an ImageView, throws ClassCastException.
   */
  @NonNull
  public static ItemNotificationBinding bind(@NonNull View rootView) {
    return new ItemNotificationBinding((LinearLayout) rootView,
        find(rootView, R.id.itemContainer),
        find(rootView, R.id.itemBackground),
        find(rootView, R.id.statusIcon),
        find(rootView, R.id.titleText),
        find(rootView, R.id.messageText),
        find(rootView, R.id.sentAtText),
        find(rootView, R.id.expirationText));
  }

  /**
   * T is inferred from the target parameter, so the cast of the found view happens in bind.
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
