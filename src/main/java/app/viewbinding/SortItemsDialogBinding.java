/*
 * Wraps the sort-items bottom sheet layout with its apply button and two SegmentedControl widgets
 * for the sort field and direction. inflate builds the view from this layout and passes it to
 * bind, which checks each child in order and throws a NullPointerException naming the first absent
 * one. The fields and ids match SortAlbumsDialogBinding; only the inflated layout differs.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

public final class SortItemsDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button applySortButton;

  @NonNull
  public final SegmentedControl fieldSortSegmentedControl;

  @NonNull
  public final SegmentedControl orderSortSegmentControl;

  private SortItemsDialogBinding(@NonNull LinearLayout rootView, @NonNull Button applySortButton,
      @NonNull SegmentedControl fieldSortSegmentedControl,
      @NonNull SegmentedControl orderSortSegmentControl) {
    this.rootView = rootView;
    this.applySortButton = applySortButton;
    this.fieldSortSegmentedControl = fieldSortSegmentedControl;
    this.orderSortSegmentControl = orderSortSegmentControl;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SortItemsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's own root, which bind then searches;
    // attaching here would return the parent instead.
    View root = inflater.inflate(R.layout.fragment_bottom_sheet_sort_items_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SortItemsDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups are limited to this root, so the same ids in the sort-albums layout never resolve
      // here.
      id = R.id.applySortButton;
      Button applySortButton = ViewBindings.findChildViewById(rootView, id);
      if (applySortButton == null) {
        break missingId;
      }

      id = R.id.fieldSortSegmentedControl;
      SegmentedControl fieldSortSegmentedControl = ViewBindings.findChildViewById(rootView, id);
      if (fieldSortSegmentedControl == null) {
        break missingId;
      }

      id = R.id.orderSortSegmentControl;
      SegmentedControl orderSortSegmentControl = ViewBindings.findChildViewById(rootView, id);
      if (orderSortSegmentControl == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new SortItemsDialogBinding((LinearLayout) rootView, applySortButton,
          fieldSortSegmentedControl, orderSortSegmentControl);
    }
    // The resource name gives the readable package, type and entry of the missing id for the error
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
