/*
 * View binding for the photo editor layout, holding the root and ten child views found by id.
 * inflate inflates the layout unattached, adds it to the parent only when asked, and passes the
 * root to bind. bind looks up each view in turn and builds the binding only if every one is found.
 * The first missing id ends the lookup and is reported by its resource name in a
 * NullPointerException.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;
import com.google.android.material.appbar.MaterialToolbar;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

/**
 * Binding for activity_edit_photo (EditPhotoActivity).
 */
public final class ActivityEditPhotoBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts it to ConstraintLayout, so a root of another type
   * throws ClassCastException.
   */
  private final ConstraintLayout rootView;

  public final ConstraintLayout filterPanel;

  public final RecyclerView filterRecyclerView;

  public final ImageView imgCropper;

  public final ImageView imgEmoji;

  public final ImageView imgFilter;

  public final ImageView imgPencil;

  public final ImageView imgText;

  public final ImageView imgUndo;

  public final PhotoEditorView photoEditorView;

  public final MaterialToolbar toolbar;

  /**
   * Called only from bind, once every view has been found.
   */
  private ActivityEditPhotoBinding(ConstraintLayout rootView,
      ConstraintLayout filterPanel, RecyclerView filterRecyclerView,
      ImageView imgCropper, ImageView imgEmoji, ImageView imgFilter,
      ImageView imgPencil, ImageView imgText, ImageView imgUndo,
      PhotoEditorView photoEditorView, MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.filterPanel = filterPanel;
    this.filterRecyclerView = filterRecyclerView;
    this.imgCropper = imgCropper;
    this.imgEmoji = imgEmoji;
    this.imgFilter = imgFilter;
    this.imgPencil = imgPencil;
    this.imgText = imgText;
    this.imgUndo = imgUndo;
    this.photoEditorView = photoEditorView;
    this.toolbar = toolbar;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityEditPhotoBinding inflate(LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes cannot be resolved against a parent.
    return inflate(inflater, null, false);
  }

  public static ActivityEditPhotoBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added by addView below. When
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_edit_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityEditPhotoBinding bind(View rootView) {
    // Holds the id looked up last, so after a break it names the view that was not found.
    int id;
    // Labeled block: any break skips the constructor and falls through to the error after the
    // block.
    missingId: {
      id = R.id.filterPanel;
      // findChildViewById searches below the root. A null result means the layout has no view with
      // this id.
      ConstraintLayout filterPanel = ViewBindings.findChildViewById(rootView, id);
      if (filterPanel == null) {
        break missingId;
      }

      id = R.id.filterRecyclerView;
      RecyclerView filterRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (filterRecyclerView == null) {
        break missingId;
      }

      id = R.id.imgCropper;
      ImageView imgCropper = ViewBindings.findChildViewById(rootView, id);
      if (imgCropper == null) {
        break missingId;
      }

      id = R.id.imgEmoji;
      ImageView imgEmoji = ViewBindings.findChildViewById(rootView, id);
      if (imgEmoji == null) {
        break missingId;
      }

      id = R.id.imgFilter;
      ImageView imgFilter = ViewBindings.findChildViewById(rootView, id);
      if (imgFilter == null) {
        break missingId;
      }

      id = R.id.imgPencil;
      ImageView imgPencil = ViewBindings.findChildViewById(rootView, id);
      if (imgPencil == null) {
        break missingId;
      }

      id = R.id.imgText;
      ImageView imgText = ViewBindings.findChildViewById(rootView, id);
      if (imgText == null) {
        break missingId;
      }

      id = R.id.imgUndo;
      ImageView imgUndo = ViewBindings.findChildViewById(rootView, id);
      if (imgUndo == null) {
        break missingId;
      }

      id = R.id.photoEditorView;
      PhotoEditorView photoEditorView = ViewBindings.findChildViewById(rootView, id);
      if (photoEditorView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The lookups have all succeeded, so none of the arguments is null.
      return new ActivityEditPhotoBinding((ConstraintLayout) rootView, filterPanel,
          filterRecyclerView, imgCropper, imgEmoji, imgFilter, imgPencil, imgText, imgUndo,
          photoEditorView, toolbar);
    }
    // Reached only through a break. getResourceName turns the id into its package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
