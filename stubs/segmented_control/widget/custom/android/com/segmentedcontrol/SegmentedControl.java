// Stand-in for the SegmentedControl library (com.github.RobertApikyan:SegmentedControl), which is not
// served here: a horizontal row of segments built by a SegmentAdapter; only the members the app calls.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnemex.photoguard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SegmentedControl<D> extends LinearLayout {

    /** Told when a segment becomes selected (isReselected: it already was). */
    public interface OnSegmentSelectedListener<D> {
        void onSegmentSelected(SegmentViewHolder<D> holder, boolean isSelected, boolean isReselected);
    }

    private SegmentAdapter<D, ? extends SegmentViewHolder<D>> adapter;
    private final List<SegmentViewHolder<D>> holders = new ArrayList<>();
    private final List<OnSegmentSelectedListener<D>> listeners = new ArrayList<>();
    private int lastSelectedAbsolutePosition = -1;

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All segments sit in one horizontal row here, whereas the library can spread them over
        // several rows by its column count.
        setOrientation(HORIZONTAL);
        // app:segments names a string array: one plain text segment per entry, in its order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
        // Only the segments attribute is read here, and the library's other styling attributes are
        // ignored.
        int segmentsId = a.getResourceId(R.styleable.SegmentedControl_segments, 0);
        a.recycle();
        if (segmentsId != 0) {
            setAdapter(new TextSegmentAdapter<D>());
            @SuppressWarnings("unchecked")
            List<D> labels = (List<D>) (List<?>) Arrays.asList(getResources().getTextArray(segmentsId));
            addSegments(labels);
        }
    }

    /** Builds the plain text segments of the segments attribute. */
    private static final class TextSegmentAdapter<D> extends SegmentAdapter<D, TextSegmentViewHolder<D>> {
        @Override
        protected TextSegmentViewHolder<D> onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup, int viewType) {
            TextView textView = new TextView(viewGroup.getContext());
            textView.setGravity(Gravity.CENTER);
            return new TextSegmentViewHolder<>(textView);
        }
    }

    /** Shows the segment's label; the selected one is drawn in the selected colours. */
    private static final class TextSegmentViewHolder<D> extends SegmentViewHolder<D> {
        TextSegmentViewHolder(TextView textView) {
            super(textView);
        }

        @Override
        protected void bind(D segmentData) {
            TextView textView = (TextView) itemView;
            textView.setText(String.valueOf(segmentData));
            textView.setPadding(horizontalPadding(), verticalPadding(), horizontalPadding(), verticalPadding());
            updateSelection(false, true);
        }

        @Override
        public void updateSelection(boolean selected, boolean force) {
            super.updateSelection(selected, force);
            TextView textView = (TextView) itemView;
            textView.setTextColor(selected ? selectedTextColor() : unselectedTextColor());
            textView.setBackgroundColor(selected ? selectedEndColor() : unselectedEndColor());
        }
    }

    public void setAdapter(SegmentAdapter<D, ? extends SegmentViewHolder<D>> adapter) {
        this.adapter = adapter;
    }

    public void removeAllSegments() {
        removeAllViews();
        holders.clear();
        lastSelectedAbsolutePosition = -1;
    }

    /** Each segment gets an equal share of the width; it is added before binding so it has layout params. */
    public void addSegments(List<D> segmentData) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (D data : segmentData) {
            final SegmentViewHolder<D> holder = adapter.onCreateViewHolder(inflater, this, 0);
            holder.attach(this, holders.size());
            addView(holder.itemView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            holders.add(holder);
            holder.setSegmentData(data);
            holder.bind(data);
            holder.itemView.setOnClickListener(v -> setSelectedSegment(holder.getAbsolutePosition()));
        }
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener<D> listener) {
        listeners.add(listener);
    }

    public void setSelectedSegment(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        boolean reselected = position == lastSelectedAbsolutePosition;
        if (lastSelectedAbsolutePosition >= 0 && !reselected) {
            holders.get(lastSelectedAbsolutePosition).updateSelection(false, false);
        }
        SegmentViewHolder<D> holder = holders.get(position);
        if (!reselected) {
            holder.updateSelection(true, false);
        }
        lastSelectedAbsolutePosition = position;
        for (OnSegmentSelectedListener<D> listener : new ArrayList<>(listeners)) {
            listener.onSegmentSelected(holder, true, reselected);
        }
    }

    public int getLastSelectedAbsolutePosition() {
        return lastSelectedAbsolutePosition;
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
