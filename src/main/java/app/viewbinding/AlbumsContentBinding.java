/*
 * Holds typed references to the children of an albums content view: the stored-files text, the
 * empty-state layout and text, and the album list. Only bind is offered, so the caller supplies a
 * view that is already inflated, as AlbumsFragmentBinding.bind does for its contentAlbums child.
 * The root is kept but not exposed.
 */
package app.viewbinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class AlbumsContentBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView filesStoredDeviceTxt;

  @NonNull
  public final RelativeLayout noAlbumsLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView noAlbums;

  private AlbumsContentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView filesStoredDeviceTxt, @NonNull RelativeLayout noAlbumsLayout,
      @NonNull RecyclerView recyclerView, @NonNull TextView noAlbums) {
    this.rootView = rootView;
    this.filesStoredDeviceTxt = filesStoredDeviceTxt;
    this.noAlbumsLayout = noAlbumsLayout;
    this.recyclerView = recyclerView;
    this.noAlbums = noAlbums;
  }

  @NonNull
  public static AlbumsContentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first absent child. id then still holds that
    // child's id, which the code after the block turns into a readable resource name for the
    // exception.
    missingId: {
      id = R.id.files_stored_device_txt;
      TextView filesStoredDeviceTxt = ViewBindings.findChildViewById(rootView, id);
      if (filesStoredDeviceTxt == null) {
        break missingId;
      }

      id = R.id.mNoAlbumsLayout;
      RelativeLayout noAlbumsLayout = ViewBindings.findChildViewById(rootView, id);
      if (noAlbumsLayout == null) {
        break missingId;
      }

      id = R.id.mRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.no_albums;
      TextView noAlbums = ViewBindings.findChildViewById(rootView, id);
      if (noAlbums == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws.
      return new AlbumsContentBinding((RelativeLayout) rootView, filesStoredDeviceTxt,
          noAlbumsLayout, recyclerView, noAlbums);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
