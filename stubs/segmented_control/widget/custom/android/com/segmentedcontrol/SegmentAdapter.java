// Stand-in for the SegmentedControl library's segment adapter (not served here): creates the view
// holder of each segment.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class SegmentAdapter<D, VH extends SegmentViewHolder<D>> {
    protected abstract VH onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int viewType);
}
