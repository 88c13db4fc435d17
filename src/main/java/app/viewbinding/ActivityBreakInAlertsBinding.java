/*
 * Wraps an inflated alert-list layout so callers reach its root FrameLayout, its RecyclerView and
 * its empty-state view through fields instead of lookups. inflate() builds the view tree and hands
 * it to bind(), which finds both children and fails fast if either is absent.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;

/**
 * Binding for R.layout.activity_break_in_alerts: the alert list and the view shown when it is empty.
 */
public final class ActivityBreakInAlertsBinding {
  private final FrameLayout rootView;

  public final RecyclerView recyclerView;

  public final View emptyView;

  private ActivityBreakInAlertsBinding(FrameLayout rootView, RecyclerView recyclerView, View emptyView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.emptyView = emptyView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityBreakInAlertsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityBreakInAlertsBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                boolean attachToParent) {
    // The inflater gets the parent only for layout params and never attaches. Attaching happens on
    // the next line, so attachToParent true needs a non-null parent.
    View view = inflater.inflate(R.layout.activity_break_in_alerts, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static ActivityBreakInAlertsBinding bind(View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding that view's ID, so the
    // exception below names the first missing view.
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }
      id = R.id.emptyView;
      View emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }
      return new ActivityBreakInAlertsBinding((FrameLayout) rootView, recyclerView, emptyView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
