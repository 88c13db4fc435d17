/*
 * Wraps the albums fragment layout: a coordinator root holding the add-album button, app bar,
 * toolbar and an embedded albums content section. inflate builds the tree and calls bind, which
 * resolves each child in order. For the content section, bind finds its container view and
 * delegates to AlbumsContentBinding.bind, so that section's children are reached through
 * contentAlbums. Any absent required view stops binding with a NullPointerException.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evnemex.photoguard.R;

public final class AlbumsFragmentBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton addAlbumFab;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final AlbumsContentBinding contentAlbums;

  @NonNull
  public final Toolbar toolbar;

  private AlbumsFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton addAlbumFab, @NonNull AppBarLayout appbarLayout,
      @NonNull AlbumsContentBinding contentAlbums, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.addAlbumFab = addAlbumFab;
    this.appbarLayout = appbarLayout;
    this.contentAlbums = contentAlbums;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlbumsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_albums, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlbumsFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.add_album_fab;
      FloatingActionButton addAlbumFab = ViewBindings.findChildViewById(rootView, id);
      if (addAlbumFab == null) {
        break missingId;
      }

      id = R.id.appbar_layout;
      AppBarLayout appbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appbarLayout == null) {
        break missingId;
      }

      id = R.id.contentAlbums;
      // The content section is fetched as a plain View because it is handed on to
      // AlbumsContentBinding.bind rather than stored directly.
      View contentAlbums = ViewBindings.findChildViewById(rootView, id);
      if (contentAlbums == null) {
        break missingId;
      }
      // The nested bind searches only inside contentAlbums, so its ids resolve within that
      // section. If one of its children is absent, it throws its own exception before the toolbar
      // below is checked.
      AlbumsContentBinding binding_contentAlbums = AlbumsContentBinding.bind(contentAlbums);

      id = R.id.mToolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout, or this cast fails.
      return new AlbumsFragmentBinding((CoordinatorLayout) rootView, addAlbumFab, appbarLayout,
          binding_contentAlbums, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
