package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

/**
 * Binding for layout_saving_indicator (included by activity_my_camera as savingIndicator).
 */
public final class LayoutSavingIndicatorBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final LinearLayout progressView;

  private LayoutSavingIndicatorBinding(FrameLayout rootView,
      LinearLayout progressView) {
    this.rootView = rootView;
    this.progressView = progressView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static LayoutSavingIndicatorBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_saving_indicator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutSavingIndicatorBinding bind(View rootView) {
    int id = R.id.progressView;
    LinearLayout progressView = ViewBindings.findChildViewById(rootView, id);
    if (progressView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new LayoutSavingIndicatorBinding((FrameLayout) rootView, progressView);
  }
}
