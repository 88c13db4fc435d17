/*
 * Wraps the finish-add-to-album dialog layout, holding its two text views. inflate creates the
 * layout and calls bind, which looks up the files-added text and then the safely-delete text. bind
 * returns the holder only if both exist, and otherwise throws a NullPointerException naming the
 * first absent one.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class FinishAddToAlbumBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView filesAddedTxtView;

  @NonNull
  public final TextView safelyDeleteTxtView;

  private FinishAddToAlbumBinding(@NonNull LinearLayout rootView,
      @NonNull TextView filesAddedTxtView, @NonNull TextView safelyDeleteTxtView) {
    this.rootView = rootView;
    this.filesAddedTxtView = filesAddedTxtView;
    this.safelyDeleteTxtView = safelyDeleteTxtView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FinishAddToAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_finish_add_to_album_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FinishAddToAlbumBinding bind(@NonNull View rootView) {
    int id;
    // With two lookups, the reported id is filesAddedTxtView whenever it is absent, even if
    // safelyDeleteTxtView is also absent, because checking stops at the first failure.
    missingId: {
      id = R.id.filesAddedTxtView;
      TextView filesAddedTxtView = ViewBindings.findChildViewById(rootView, id);
      if (filesAddedTxtView == null) {
        break missingId;
      }

      id = R.id.safelyDeleteTxtView;
      TextView safelyDeleteTxtView = ViewBindings.findChildViewById(rootView, id);
      if (safelyDeleteTxtView == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new FinishAddToAlbumBinding((LinearLayout) rootView, filesAddedTxtView,
          safelyDeleteTxtView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
