/*
 * Wraps the add-to-album-from-external-share layout, holding typed references to its text view,
 * new-album row and list. inflate builds the view tree and hands it to bind. bind looks up each
 * required child by id and builds the holder only when all three are found; otherwise it throws,
 * naming the first absent id.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class AddToAlbumExternalShareBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addSharedFilesToTxtView;

  @NonNull
  public final RelativeLayout newAlbumLayout;

  @NonNull
  public final RecyclerView recyclerView;

  private AddToAlbumExternalShareBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addSharedFilesToTxtView, @NonNull RelativeLayout newAlbumLayout,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.addSharedFilesToTxtView = addSharedFilesToTxtView;
    this.newAlbumLayout = newAlbumLayout;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddToAlbumExternalShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root from the parent's layout params
    // without attaching it, so attachment happens at most once, in the branch below.
    View root = inflater.inflate(R.layout.add_to_album_from_external_share_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddToAlbumExternalShareBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id in id before checking. A break jumps past the return to the
    // throw, so the message names the first child not found.
    missingId: {
      id = R.id.addSharedFilesToTxtView;
      TextView addSharedFilesToTxtView = ViewBindings.findChildViewById(rootView, id);
      if (addSharedFilesToTxtView == null) {
        break missingId;
      }

      id = R.id.mNewAlbumLayout;
      RelativeLayout newAlbumLayout = ViewBindings.findChildViewById(rootView, id);
      if (newAlbumLayout == null) {
        break missingId;
      }

      id = R.id.mRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new AddToAlbumExternalShareBinding((LinearLayout) rootView, addSharedFilesToTxtView,
          newAlbumLayout, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
