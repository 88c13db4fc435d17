/*
 * Wraps the third-party software screen layout, holding a ScrollView and eleven text views, one
 * per library section. Either inflate, including the one-argument form with no parent, creates the
 * layout and hands the root to bind. bind looks up all twelve children in a fixed order and builds
 * the holder only when every one exists. The first absent child ends binding with a
 * NullPointerException naming its resource.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

public final class ThirdPartySoftwareBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView apacheCommonsSection;

  @NonNull
  public final TextView appIntroSection;

  @NonNull
  public final TextView dragSelectRecyclerViewSection;

  @NonNull
  public final TextView facebookConcealSection;

  @NonNull
  public final TextView firebaseSection;

  @NonNull
  public final TextView glideSection;

  @NonNull
  public final TextView imagePickerSection;

  @NonNull
  public final TextView patternLockViewSection;

  @NonNull
  public final TextView photoViewSection;

  @NonNull
  public final TextView pinLockViewSection;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tapTargetViewSection;

  private ThirdPartySoftwareBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView apacheCommonsSection, @NonNull TextView appIntroSection,
      @NonNull TextView dragSelectRecyclerViewSection, @NonNull TextView facebookConcealSection,
      @NonNull TextView firebaseSection, @NonNull TextView glideSection,
      @NonNull TextView imagePickerSection, @NonNull TextView patternLockViewSection,
      @NonNull TextView photoViewSection, @NonNull TextView pinLockViewSection,
      @NonNull ScrollView scrollView, @NonNull TextView tapTargetViewSection) {
    this.rootView = rootView;
    this.apacheCommonsSection = apacheCommonsSection;
    this.appIntroSection = appIntroSection;
    this.dragSelectRecyclerViewSection = dragSelectRecyclerViewSection;
    this.facebookConcealSection = facebookConcealSection;
    this.firebaseSection = firebaseSection;
    this.glideSection = glideSection;
    this.imagePickerSection = imagePickerSection;
    this.patternLockViewSection = patternLockViewSection;
    this.photoViewSection = photoViewSection;
    this.pinLockViewSection = pinLockViewSection;
    this.scrollView = scrollView;
    this.tapTargetViewSection = tapTargetViewSection;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThirdPartySoftwareBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with attachToParent false skips both the parent's layout params and
    // the addView branch, so the root stands alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThirdPartySoftwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root itself, whose children bind
    // needs to search.
    View root = inflater.inflate(R.layout.activity_third_party_software, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThirdPartySoftwareBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, then breaks out of this block on null, so after the block
    // id holds exactly the view that stopped binding.
    missingId: {
      // Search order follows the constructor's parameter order, which is why an absent
      // apacheCommonsSection is reported ahead of any later missing section.
      id = R.id.apacheCommonsSection;
      TextView apacheCommonsSection = ViewBindings.findChildViewById(rootView, id);
      if (apacheCommonsSection == null) {
        break missingId;
      }

      id = R.id.appIntroSection;
      TextView appIntroSection = ViewBindings.findChildViewById(rootView, id);
      if (appIntroSection == null) {
        break missingId;
      }

      id = R.id.dragSelectRecyclerViewSection;
      TextView dragSelectRecyclerViewSection = ViewBindings.findChildViewById(rootView, id);
      if (dragSelectRecyclerViewSection == null) {
        break missingId;
      }

      id = R.id.facebookConcealSection;
      TextView facebookConcealSection = ViewBindings.findChildViewById(rootView, id);
      if (facebookConcealSection == null) {
        break missingId;
      }

      id = R.id.firebaseSection;
      TextView firebaseSection = ViewBindings.findChildViewById(rootView, id);
      if (firebaseSection == null) {
        break missingId;
      }

      id = R.id.glideSection;
      TextView glideSection = ViewBindings.findChildViewById(rootView, id);
      if (glideSection == null) {
        break missingId;
      }

      id = R.id.imagePickerSection;
      TextView imagePickerSection = ViewBindings.findChildViewById(rootView, id);
      if (imagePickerSection == null) {
        break missingId;
      }

      id = R.id.patternLockViewSection;
      TextView patternLockViewSection = ViewBindings.findChildViewById(rootView, id);
      if (patternLockViewSection == null) {
        break missingId;
      }

      // For example, if photoViewSection and tapTargetViewSection are both absent, binding stops
      // here and only photoViewSection is named; the later section is never searched.
      id = R.id.photoViewSection;
      TextView photoViewSection = ViewBindings.findChildViewById(rootView, id);
      if (photoViewSection == null) {
        break missingId;
      }

      id = R.id.pinLockViewSection;
      TextView pinLockViewSection = ViewBindings.findChildViewById(rootView, id);
      if (pinLockViewSection == null) {
        break missingId;
      }

      // The layout's own ScrollView id (the app's R).
      id = R.id.scrollView;
      // Declared as ScrollView, so a view with this id of another class fails at this assignment
      // with ClassCastException rather than returning null.
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tapTargetViewSection;
      TextView tapTargetViewSection = ViewBindings.findChildViewById(rootView, id);
      if (tapTargetViewSection == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; the ScrollView is a child found above, not the root.
      return new ThirdPartySoftwareBinding((ConstraintLayout) rootView, apacheCommonsSection,
          appIntroSection, dragSelectRecyclerViewSection, facebookConcealSection, firebaseSection,
          glideSection, imagePickerSection, patternLockViewSection, photoViewSection,
          pinLockViewSection, scrollView, tapTargetViewSection);
    }
    // getResourceName converts the stored id into its full resource name for the message text.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as an unchecked NullPointerException, so bind needs no throws clause
    // and callers see it only at run time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
