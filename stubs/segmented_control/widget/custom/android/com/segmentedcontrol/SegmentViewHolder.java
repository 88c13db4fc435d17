// Stand-in for the SegmentedControl library's segment view holder (not served here): holds one
// segment's view, data and selection state, and the control's look (colours, sizes) its subclass draws with.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

public abstract class SegmentViewHolder<D> {
    public final View itemView;
    private SegmentedControl<D> control;
    private int absolutePosition;
    private D segmentData;
    private boolean selected;

    public SegmentViewHolder(View sectionView) {
        this.itemView = sectionView;
    }

    void attach(SegmentedControl<D> control, int absolutePosition) {
        this.control = control;
        this.absolutePosition = absolutePosition;
    }

    void setSegmentData(D segmentData) {
        this.segmentData = segmentData;
    }

    public D getSegmentData() {
        return segmentData;
    }

    public int getAbsolutePosition() {
        return absolutePosition;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Records the new state; subclasses redraw from it. */
    public void updateSelection(boolean selected, boolean force) {
        this.selected = selected;
    }

    protected abstract void bind(D segmentData);

    private int px(float dp) {
        return Math.round(control.dp(dp));
    }

    /**
     * These colours, sizes and the typeface are fixed values in this stub, while the library takes
     * the control's look from its attributes and setters.
     */
    public int selectedStartColor() { return Color.parseColor("#FFB300"); }
    public int selectedEndColor() { return Color.parseColor("#FF6F00"); }
    public int unselectedStartColor() { return Color.parseColor("#424242"); }
    public int unselectedEndColor() { return Color.parseColor("#303030"); }
    public int pressedColor() { return Color.parseColor("#616161"); }
    public int backgroundColor() { return Color.TRANSPARENT; }
    public int selectedTextColor() { return Color.WHITE; }
    public int unselectedTextColor() { return Color.LTGRAY; }
    public long animationDuration() { return 300L; }
    public int horizontalPadding() { return px(8); }
    public int verticalPadding() { return px(12); }
    public int horizontalMargin() { return px(4); }
    public int verticalMargin() { return px(4); }
    public boolean isCompact() { return false; }
    public float strokeWidth() { return control.dp(1); }
    public float strokeGap() { return control.dp(1); }
    public float cornerRadius() { return control.dp(12); }
    public float cornerRadiusInner() { return control.dp(10); }
    public float radiusOuter() { return control.dp(12); }
    public float radiusMiddle() { return control.dp(11); }
    public float radiusInner() { return control.dp(10); }
    public Typeface typeface() { return null; }
}
