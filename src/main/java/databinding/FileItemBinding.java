/*
 * Binds the file_item layout: a LinearLayout root with two ImageViews, a LinearLayout of media
 * details, a display TextView and a placeholder typed as a plain View. Callers inflate or bind,
 * then reach these five children through final public fields. Each lookup happens once in bind, so
 * the layout must contain every ID or construction fails.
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
 * View binding of file_item.xml: its root and one field per view the code binds.
 */
public final class FileItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout layoutMediaDetails;

  @NonNull
  public final TextView tvDisplayText;

  /**
   * Typed as plain View, so whatever widget sits under placeholderView is accepted without a type
   * check.
   */
  @NonNull
  public final View placeholderView;

  private FileItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivImage, @NonNull ImageView imageView, @NonNull LinearLayout layoutMediaDetails, @NonNull TextView tvDisplayText, @NonNull View placeholderView) {
    this.rootView = rootView;
    this.ivImage = ivImage;
    this.imageView = imageView;
    this.layoutMediaDetails = layoutMediaDetails;
    this.tvDisplayText = tvDisplayText;
    this.placeholderView = placeholderView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Example: inflate(inflater) calls this with parent null and attachToParent false; the tree is
    // inflated without layout params from a parent, and nothing is added.
    View root = inflater.inflate(R.layout.file_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileItemBinding bind(@NonNull View rootView) {
    // Arguments are evaluated left to right: the root cast first, then ivImage through
    // placeholderView; the first failure ends the call.
    return new FileItemBinding((LinearLayout) rootView,
        find(rootView, R.id.ivImage),
        find(rootView, R.id.imageView),
        find(rootView, R.id.layoutMediaDetails),
        find(rootView, R.id.tvDisplayText),
        find(rootView, R.id.placeholderView));
  }

  /**
   * Searches the subtree, root included, and turns a missing ID into a NullPointerException whose
   * message carries the resource name.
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
