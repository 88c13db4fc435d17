// Stand-in for PinLockView's IndicatorDots (com.andrognito.pinlockview.IndicatorDots), which is not
// served here: a row of dots, one filled per digit entered.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * In fixed mode all pinLength dots are drawn, and in fill mode only count of them; in both the
 * first count are filled. Unlike the library, it reads no XML attributes such as dot size or
 * spacing, and it has no animated fill type (2).
 */
public class IndicatorDots extends View {

    /** Fixed dots, one per PIN digit. */
    public static final int TYPE_FIXED = 0;
    /** Dots appear as digits are entered. */
    public static final int TYPE_FILL = 1;

    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pinLength = 4;
    private int count = 0;
    private int indicatorType = TYPE_FIXED;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        filled.setColor(0xFFFFFFFF);
        empty.setColor(0xFFFFFFFF);
        empty.setStyle(Paint.Style.STROKE);
        empty.setStrokeWidth(2 * density);
    }

    public void setIndicatorType(int type) {
        this.indicatorType = type;
        invalidate();
    }

    public int getIndicatorType() {
        return indicatorType;
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
    }

    void updateDot(int length) {
        this.count = length;
        invalidate();
    }

    /** How many dots are filled. */
    public int getFilledCount() {
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = (int) (pinLength * 28 * density);
        int h = (int) (28 * density);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dots = indicatorType == TYPE_FIXED ? pinLength : count;
        if (dots == 0) {
            return;
        }
        float cell = getWidth() / (float) Math.max(pinLength, 1);
        float r = Math.min(cell, getHeight()) / 4f;
        float start = (getWidth() - cell * dots) / 2f;
        for (int i = 0; i < dots; i++) {
            float cx = start + cell * i + cell / 2f;
            canvas.drawCircle(cx, getHeight() / 2f, r, i < count ? filled : empty);
        }
    }
}
