// Stand-in for PatternLockView (com.andrognito.patternlockview.PatternLockView), which is not served
// here: a 3 x 3 grid of dots; dragging a finger over them draws the pattern, the listeners are told
// when it starts, grows, completes and is cleared. View modes: 0 correct, 1 auto-draw, 2 wrong.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch events drive a fixed 3 x 3 grid: a down clears the pattern and reports onStarted, each
 * newly reached dot is added once and reported through onProgress, and an up reports onComplete.
 * Unlike the library, this stub reads no XML attributes such as dot count, colours or path width,
 * and draws nothing animated.
 */
public class PatternLockView extends View {

    public static final int CORRECT = 0;
    public static final int AUTO_DRAW = 1;
    public static final int WRONG = 2;

    /** One dot of the grid. */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getId() {
            return row * DOT_COUNT + column;
        }

        @Override
        public String toString() {
            return "(Row = " + row + ", Col = " + column + ")";
        }
    }

    /**
     * The library takes its dot count from the dotCount attribute, but here it is always 3, so
     * getDotCount and every dot id (row * 3 + column, 0 to 8) assume a 3 x 3 grid.
     */
    private static final int DOT_COUNT = 3;

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Dot[][] dots = new Dot[DOT_COUNT][DOT_COUNT];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean tactileFeedback = true;
    private int viewMode = CORRECT;
    private float touchX = -1;
    private float touchY = -1;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int r = 0; r < DOT_COUNT; r++) {
            for (int c = 0; c < DOT_COUNT; c++) {
                dots[r][c] = new Dot(r, c);
            }
        }
        float density = context.getResources().getDisplayMetrics().density;
        dotPaint.setColor(0xFFFFFFFF);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getDotCount() {
        return DOT_COUNT;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        this.tactileFeedback = enabled;
    }

    public void setViewMode(int mode) {
        this.viewMode = mode;
        invalidate();
    }

    public int getPatternViewMode() {
        return viewMode;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        listeners.remove(listener);
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = CORRECT;
        touchX = touchY = -1;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) {
            l.onCleared();
        }
    }

    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        int w = resolveSize(size, widthMeasureSpec);
        int h = resolveSize(size, heightMeasureSpec);
        int side = Math.min(w, h);
        setMeasuredDimension(side, side);
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / (float) DOT_COUNT;
    }

    private float centerOf(int index) {
        return cellSize() * index + cellSize() / 2f;
    }

    private Dot dotAt(float x, float y) {
        float cell = cellSize();
        if (cell <= 0) {
            return null;
        }
        int c = (int) (x / cell);
        int r = (int) (y / cell);
        if (r < 0 || c < 0 || r >= DOT_COUNT || c >= DOT_COUNT) {
            return null;
        }
        // Only the inner part of a cell picks its dot, so diagonal moves do not catch neighbours.
        float dx = x - centerOf(c);
        float dy = y - centerOf(r);
        float hit = cell * 0.35f;
        return dx * dx + dy * dy <= hit * hit ? dots[r][c] : null;
    }

    private void addDot(Dot dot) {
        if (dot == null || pattern.contains(dot)) {
            return;
        }
        pattern.add(dot);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        List<Dot> copy = getPattern();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) {
            l.onProgress(copy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = CORRECT;
                for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                    l.onStarted();
                }
                trackTo(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event);
                return true;
            case MotionEvent.ACTION_UP:
                trackTo(event);
                touchX = touchY = -1;
                invalidate();
                if (!pattern.isEmpty()) {
                    List<Dot> copy = getPattern();
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) {
                        l.onComplete(copy);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTo(MotionEvent event) {
        for (int i = 0; i < event.getHistorySize(); i++) {
            addDot(dotAt(event.getHistoricalX(i), event.getHistoricalY(i)));
        }
        touchX = event.getX();
        touchY = event.getY();
        // Passing over a middle dot in one jump, such as from 0 straight to 2, adds only 0 and 2
        // here, whereas the library also fills in the skipped dot 1.
        addDot(dotAt(touchX, touchY));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = cellSize() / 10f;
        int color = viewMode == WRONG ? 0xFFF44336 : 0xFFFFFFFF;
        linePaint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1);
            Dot b = pattern.get(i);
            canvas.drawLine(centerOf(a.column), centerOf(a.row), centerOf(b.column), centerOf(b.row), linePaint);
        }
        if (!pattern.isEmpty() && touchX >= 0) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerOf(last.column), centerOf(last.row), touchX, touchY, linePaint);
        }
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int col = 0; col < DOT_COUNT; col++) {
                dotPaint.setColor(pattern.contains(dots[row][col]) ? color : 0xAAFFFFFF);
                canvas.drawCircle(centerOf(col), centerOf(row), pattern.contains(dots[row][col]) ? r * 1.5f : r, dotPaint);
            }
        }
    }
}
