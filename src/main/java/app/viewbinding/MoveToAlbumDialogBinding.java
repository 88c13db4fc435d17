/*
 * Wraps the move-to-album bottom dialog layout, holding its new-album row and album list. inflate
 * builds the view from that layout and passes it to bind, which finds both children by id and
 * throws naming the first one absent. The ids match those used by AddToAlbumExternalShareBinding,
 * but each search is limited to the given root, so the two layouts do not interfere.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class MoveToAlbumDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout newAlbumLayout;

  @NonNull
  public final RecyclerView recyclerView;

  private MoveToAlbumDialogBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout newAlbumLayout, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.newAlbumLayout = newAlbumLayout;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoveToAlbumDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root. The parent, when
    // supplied, only shapes its layout params until addView runs.
    View root = inflater.inflate(R.layout.bottom_dialog_fragment_move_to_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MoveToAlbumDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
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

      // Requires a LinearLayout root, or the cast throws.
      return new MoveToAlbumDialogBinding((LinearLayout) rootView, newAlbumLayout, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
