/*
 * Single-method generic check on a SegmentViewHolder of data type D, returning true to accept it.
 */
package app.listener;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder;

public interface Filter<D> {
    boolean accept(SegmentViewHolder<D> holder);
}
