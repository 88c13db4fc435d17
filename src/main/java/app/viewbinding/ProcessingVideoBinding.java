/*
 * Binds an already inflated processing-video view whose root is a ConstraintLayout, giving typed
 * access to its title, description and progress bar. Only bind is offered and the root has no
 * getter, but the public layout field refers to the same root object.
 */
package app.viewbinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class ProcessingVideoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final TextView processingVideoDescription;

  @NonNull
  public final TextView processingVideoTitle;

  @NonNull
  public final ProgressBar progressBar;

  private ProcessingVideoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull TextView processingVideoDescription,
      @NonNull TextView processingVideoTitle, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.layout = layout;
    this.processingVideoDescription = processingVideoDescription;
    this.processingVideoTitle = processingVideoTitle;
    this.progressBar = progressBar;
  }

  @NonNull
  public static ProcessingVideoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast up front rather than searched by id, so a root of another type fails with
      // ClassCastException before any child is checked.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.processingVideoDescription;
      TextView processingVideoDescription = ViewBindings.findChildViewById(rootView, id);
      if (processingVideoDescription == null) {
        break missingId;
      }

      id = R.id.processingVideoTitle;
      TextView processingVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (processingVideoTitle == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // layout is passed twice, once as the private root and once as the public field, so both
      // reference one view.
      return new ProcessingVideoBinding(layout, layout, processingVideoDescription,
          processingVideoTitle, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
