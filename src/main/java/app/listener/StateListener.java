/*
 * Single-method callback that receives a SegmentViewHolder of data type D and two boolean flags on
 * a state change.
 */
package app.listener;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder;

public interface StateListener<D> {
    void onStateChanged(SegmentViewHolder<D> holder, boolean leaveOrBoth, boolean checkStateChanged);
}
