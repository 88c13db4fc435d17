/*
 * Gives typed access to the camera screen's views: the camera preview, its buttons, the mode list,
 * the recording timer, the zoom controls and a nested binding for the saving indicator. Callers
 * inflate through inflate(), which builds the tree from the layout and passes it to bind(). bind()
 * resolves each child in a fixed order and either returns a complete binding or throws, naming the
 * first ID it could not find. Every field is non-null once a binding exists.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;
import com.otaliastudios.cameraview.CameraView;

/**
 * Binding for activity_my_camera (MyCameraActivity).
 */
public final class ActivityMyCameraBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final CameraView cameraView;

  public final ImageView effectButton;

  public final ImageView flashButton;

  public final View modeIndicator;

  public final RecyclerView modeRecycler;

  public final Chronometer recordingTimer;

  /**
   * Binding of the included saving-indicator layout, built from the view found under
   * R.id.savingIndicator rather than stored as a plain View.
   */
  public final LayoutSavingIndicatorBinding savingIndicator;

  public final View shutterFlash;

  public final ImageView switchCameraButton;

  public final LinearLayout zoomIndicator;

  public final SeekBar zoomSeekBar;

  private ActivityMyCameraBinding(FrameLayout rootView, CameraView cameraView,
      ImageView effectButton, ImageView flashButton,
      View modeIndicator, RecyclerView modeRecycler,
      Chronometer recordingTimer, LayoutSavingIndicatorBinding savingIndicator,
      View shutterFlash, ImageView switchCameraButton,
      LinearLayout zoomIndicator, SeekBar zoomSeekBar) {
    this.rootView = rootView;
    this.cameraView = cameraView;
    this.effectButton = effectButton;
    this.flashButton = flashButton;
    this.modeIndicator = modeIndicator;
    this.modeRecycler = modeRecycler;
    this.recordingTimer = recordingTimer;
    this.savingIndicator = savingIndicator;
    this.shutterFlash = shutterFlash;
    this.switchCameraButton = switchCameraButton;
    this.zoomIndicator = zoomIndicator;
    this.zoomSeekBar = zoomSeekBar;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMyCameraBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMyCameraBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false so the inflater returns the layout's own
    // root rather than the parent. The explicit addView then attaches it, which fails on a null
    // parent.
    View root = inflater.inflate(R.layout.activity_my_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMyCameraBinding bind(View rootView) {
    int id;
    // The lookups run in this order, and the first null breaks out with id set to that view. So
    // with both flashButton and zoomSeekBar absent, the message names flashButton.
    missingId: {
      id = R.id.cameraView;
      CameraView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.effectButton;
      ImageView effectButton = ViewBindings.findChildViewById(rootView, id);
      if (effectButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      ImageView flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.modeIndicator;
      View modeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (modeIndicator == null) {
        break missingId;
      }

      id = R.id.modeRecycler;
      RecyclerView modeRecycler = ViewBindings.findChildViewById(rootView, id);
      if (modeRecycler == null) {
        break missingId;
      }

      id = R.id.recordingTimer;
      Chronometer recordingTimer = ViewBindings.findChildViewById(rootView, id);
      if (recordingTimer == null) {
        break missingId;
      }

      id = R.id.savingIndicator;
      View savingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (savingIndicator == null) {
        break missingId;
      }
      // The nested binding is built right after its host view is found, before the remaining
      // lookups, and a later missing view discards it.
      LayoutSavingIndicatorBinding binding_savingIndicator = LayoutSavingIndicatorBinding.bind(savingIndicator);

      id = R.id.shutterFlash;
      View shutterFlash = ViewBindings.findChildViewById(rootView, id);
      if (shutterFlash == null) {
        break missingId;
      }

      id = R.id.switchCameraButton;
      ImageView switchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraButton == null) {
        break missingId;
      }

      id = R.id.zoomIndicator;
      LinearLayout zoomIndicator = ViewBindings.findChildViewById(rootView, id);
      if (zoomIndicator == null) {
        break missingId;
      }

      id = R.id.zoomSeekBar;
      SeekBar zoomSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (zoomSeekBar == null) {
        break missingId;
      }

      // rootView must be a FrameLayout; any other root type fails here with a ClassCastException
      // even when all children were found.
      return new ActivityMyCameraBinding((FrameLayout) rootView, cameraView, effectButton,
          flashButton, modeIndicator, modeRecycler, recordingTimer, binding_savingIndicator,
          shutterFlash, switchCameraButton, zoomIndicator, zoomSeekBar);
    }
    // getResourceName turns the numeric ID back into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
