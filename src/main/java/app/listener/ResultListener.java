/*
 * Single-method callback that receives a SegmentViewHolder of data type D as a result.
 */
package app.listener;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentViewHolder;

public interface ResultListener<D> {
    void onResult(SegmentViewHolder<D> holder);
}
