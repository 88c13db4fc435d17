/*
 * Wraps the slideshow configuration dialog layout, giving typed access to the interval row with
 * its two text views and the order row with its text view. inflate creates the view tree from the
 * dialog layout and passes it to bind. bind checks five children in a fixed order and builds the
 * holder only if every one is present.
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
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class ConfigureSlideshowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout slideshowIntervalLayout;

  @NonNull
  public final TextView slideshowIntervalSeconds;

  @NonNull
  public final TextView slideshowIntervalSecondsNumTxtView;

  @NonNull
  public final RelativeLayout slideshowOrderLayout;

  @NonNull
  public final TextView slideshowOrderTxtView;

  private ConfigureSlideshowBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout slideshowIntervalLayout, @NonNull TextView slideshowIntervalSeconds,
      @NonNull TextView slideshowIntervalSecondsNumTxtView,
      @NonNull RelativeLayout slideshowOrderLayout, @NonNull TextView slideshowOrderTxtView) {
    this.rootView = rootView;
    this.slideshowIntervalLayout = slideshowIntervalLayout;
    this.slideshowIntervalSeconds = slideshowIntervalSeconds;
    this.slideshowIntervalSecondsNumTxtView = slideshowIntervalSecondsNumTxtView;
    this.slideshowOrderLayout = slideshowOrderLayout;
    this.slideshowOrderTxtView = slideshowOrderTxtView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfigureSlideshowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives the parent only for layout parameters. attachToRoot stays false, so
    // the optional addView below is the single point where the root joins the parent.
    View root = inflater.inflate(R.layout.dialog_configure_slideshow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfigureSlideshowBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as an early exit: each failed lookup breaks out with id still set to
    // the view just searched, skipping the constructor call.
    missingId: {
      id = R.id.slideshowIntervalLayout;
      RelativeLayout slideshowIntervalLayout = ViewBindings.findChildViewById(rootView, id);
      if (slideshowIntervalLayout == null) {
        break missingId;
      }

      id = R.id.slideshowIntervalSeconds;
      TextView slideshowIntervalSeconds = ViewBindings.findChildViewById(rootView, id);
      if (slideshowIntervalSeconds == null) {
        break missingId;
      }

      // id is overwritten before each search, so after the block it identifies exactly one child,
      // the first missing one in this sequence. For example, if the interval row and seconds label
      // exist but this view does not, the message names slideshowIntervalSecondsNumTxtView's
      // resource.
      id = R.id.slideshowIntervalSecondsNumTxtView;
      TextView slideshowIntervalSecondsNumTxtView = ViewBindings.findChildViewById(rootView, id);
      if (slideshowIntervalSecondsNumTxtView == null) {
        break missingId;
      }

      id = R.id.slideshowOrderLayout;
      RelativeLayout slideshowOrderLayout = ViewBindings.findChildViewById(rootView, id);
      if (slideshowOrderLayout == null) {
        break missingId;
      }

      id = R.id.slideshowOrderTxtView;
      TextView slideshowOrderTxtView = ViewBindings.findChildViewById(rootView, id);
      if (slideshowOrderTxtView == null) {
        break missingId;
      }

      return new ConfigureSlideshowBinding((LinearLayout) rootView, slideshowIntervalLayout,
          slideshowIntervalSeconds, slideshowIntervalSecondsNumTxtView, slideshowOrderLayout,
          slideshowOrderTxtView);
    }
    // getResourceName turns the numeric id into its package, type and entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
