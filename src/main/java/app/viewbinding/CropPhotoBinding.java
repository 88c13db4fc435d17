/*
 * Wraps the photo crop screen layout, exposing the CropImageView from the cropper library together
 * with the flip, rotate and done controls and their two containing layouts. The one-argument
 * inflate forwards to the three-argument form with no parent, which inflates the layout and calls
 * bind. bind resolves seven children in order and constructs the holder only if all are found;
 * otherwise it throws with the first absent id.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public final class CropPhotoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout constraintTools;

  @NonNull
  public final CropImageView cropImageView;

  @NonNull
  public final ImageView imgFlipHorizontal;

  @NonNull
  public final ImageView imgFlipVertical;

  @NonNull
  public final ImageView imgRotate;

  @NonNull
  public final ConstraintLayout menu;

  @NonNull
  public final TextView txtDone;

  private CropPhotoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintTools, @NonNull CropImageView cropImageView,
      @NonNull ImageView imgFlipHorizontal, @NonNull ImageView imgFlipVertical,
      @NonNull ImageView imgRotate, @NonNull ConstraintLayout menu, @NonNull TextView txtDone) {
    this.rootView = rootView;
    this.constraintTools = constraintTools;
    this.cropImageView = cropImageView;
    this.imgFlipHorizontal = imgFlipHorizontal;
    this.imgFlipVertical = imgFlipVertical;
    this.imgRotate = imgRotate;
    this.menu = menu;
    this.txtDone = txtDone;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CropPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the root gets no parent layout params and is
    // never added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CropPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed as attachToRoot here. Attaching is left to the attachToParent branch,
    // so the returned root is the inflated layout itself rather than the parent.
    View root = inflater.inflate(R.layout.crop_photo_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CropPhotoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.constraintTools;
      ConstraintLayout constraintTools = ViewBindings.findChildViewById(rootView, id);
      if (constraintTools == null) {
        break missingId;
      }

      id = R.id.cropImageView;
      // findChildViewById is generic, so the declared type sets the cast, and a view of another
      // class with this id would fail at this assignment.
      CropImageView cropImageView = ViewBindings.findChildViewById(rootView, id);
      if (cropImageView == null) {
        break missingId;
      }

      id = R.id.imgFlipHorizontal;
      ImageView imgFlipHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (imgFlipHorizontal == null) {
        break missingId;
      }

      id = R.id.imgFlipVertical;
      ImageView imgFlipVertical = ViewBindings.findChildViewById(rootView, id);
      if (imgFlipVertical == null) {
        break missingId;
      }

      id = R.id.imgRotate;
      ImageView imgRotate = ViewBindings.findChildViewById(rootView, id);
      if (imgRotate == null) {
        break missingId;
      }

      id = R.id.menu;
      ConstraintLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.txtDone;
      TextView txtDone = ViewBindings.findChildViewById(rootView, id);
      if (txtDone == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; constraintTools and menu are separate
      // ConstraintLayout children found by id, not the root.
      return new CropPhotoBinding((ConstraintLayout) rootView, constraintTools, cropImageView,
          imgFlipHorizontal, imgFlipVertical, imgRotate, menu, txtDone);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
