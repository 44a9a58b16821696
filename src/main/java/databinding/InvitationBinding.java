/*
 * Binds the invitation layout, whose root is a CoordinatorLayout rather than a LinearLayout. bind
 * casts the root and finds the child views by ID. For the emailSelector ID it hands the found view
 * to LayoutEmailSelectorBinding.bind, so that part of the layout is exposed as its own binding.
 * inflate inflates without attaching, adds the root to a parent only when asked, and then calls
 * bind.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dorbedex.dorbedex.R;

/**
 * View binding of invitation.xml: its root and one field per view the code binds.
 */
public final class InvitationBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Refers to the same object as rootView: bind passes the cast root for both, so no ID lookup is
   * made for it.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final TextView alternateEmails;

  @NonNull
  public final TextView tvAddAdditionalEmail;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final LinearLayout noResultsView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar bottomLoader;

  /**
   * A nested binding rather than a view; it is built from the view with ID emailSelector, so a
   * missing view fails in find before LayoutEmailSelectorBinding.bind is reached.
   */
  @NonNull
  public final LayoutEmailSelectorBinding emailSelector;

  private InvitationBinding(@NonNull CoordinatorLayout rootView, @NonNull CoordinatorLayout coordinatorLayout, @NonNull TextView alternateEmails, @NonNull TextView tvAddAdditionalEmail, @NonNull LinearLayout loadingLayout, @NonNull LinearLayout emptyState, @NonNull LinearLayout noResultsView, @NonNull SwipeRefreshLayout swipeRefresh, @NonNull RecyclerView recyclerView, @NonNull ProgressBar bottomLoader, @NonNull LayoutEmailSelectorBinding emailSelector) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.alternateEmails = alternateEmails;
    this.tvAddAdditionalEmail = tvAddAdditionalEmail;
    this.loadingLayout = loadingLayout;
    this.emptyState = emptyState;
    this.noResultsView = noResultsView;
    this.swipeRefresh = swipeRefresh;
    this.recyclerView = recyclerView;
    this.bottomLoader = bottomLoader;
    this.emailSelector = emailSelector;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InvitationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params without the root being attached; when attachToParent is true
   * parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static InvitationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.invitation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InvitationBinding bind(@NonNull View rootView) {
    // The root cast throws ClassCastException if the layout root is not a CoordinatorLayout; the
    // lookups then run in argument order, with the nested binding built last.
    return new InvitationBinding((CoordinatorLayout) rootView,
        (CoordinatorLayout) rootView,
        find(rootView, R.id.alternateEmails),
        find(rootView, R.id.tvAddAdditionalEmail),
        find(rootView, R.id.loadingLayout),
        find(rootView, R.id.emptyState),
        find(rootView, R.id.noResultsView),
        find(rootView, R.id.swipeRefresh),
        find(rootView, R.id.recyclerView),
        find(rootView, R.id.bottomLoader),
        LayoutEmailSelectorBinding.bind(find(rootView, R.id.emailSelector)));
  }

  /**
   * Returns the view with this ID from rootView or its descendants, typed by the parameter it
   * fills, and throws a NullPointerException naming the ID when it is absent.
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
