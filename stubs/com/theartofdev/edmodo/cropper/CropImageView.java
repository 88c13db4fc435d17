// Stands in for android-image-cropper's CropImageView (com.theartofdev.edmodo.cropper), which is not
// served here. A small working replacement with only the members the app calls: it loads a picture from a
// uri, shows it with a crop window the user can drag (edges, corners, or the whole window), rotates it in
// steps of 90 degrees, flips it, and saves the part inside the window to a uri. Loading and saving run on a
// worker thread; the listeners are called on the main thread.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageView extends View {

    /** How the saved picture is sized against the requested width and height. */
    public enum RequestSizeOptions {
        NONE,
        SAMPLING,
        RESIZE_INSIDE,
        RESIZE_FIT,
        RESIZE_EXACT
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Outcome of a crop: the saved picture's uri or the error, with the crop window it used. */
    public static class CropResult {
        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;
        private final float[] cropPoints;
        private final Rect cropRect;
        private final int rotation;
        private final Rect wholeImageRect;
        private final int sampleSize;

        public CropResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                          int rotation, Rect wholeImageRect, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public float[] getCropPoints() {
            return cropPoints;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public int getRotation() {
            return rotation;
        }

        public Rect getWholeImageRect() {
            return wholeImageRect;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "crop-image-worker");
        t.setDaemon(true);
        return t;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnSetImageUriCompleteListener setImageUriCompleteListener;
    private OnCropImageCompleteListener cropImageCompleteListener;

    private Uri imageUri;
    private Bitmap bitmap;
    /** The shown picture: bitmap turned by orientation (made again after each turn or flip). */
    private Bitmap shownBitmap;
    /** Orientation of the shown picture against the loaded one, as a 2x2 matrix of -1/0/1 (y down). */
    private int[] orientation = {1, 0, 0, 1};
    private int rotatedDegrees;
    /** Crop window in pixels of the shown picture. */
    private Rect cropRect;

    // dragging
    private boolean dragLeft, dragTop, dragRight, dragBottom, dragAll;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.argb(150, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropImageCompleteListener = listener;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /** Loads the picture at uri on the worker thread; the crop window starts as the whole picture. */
    public void setImageUriAsync(final Uri uri) {
        imageUri = uri;
        final Context context = getContext();
        WORKER.execute(() -> {
            Bitmap loaded = null;
            Exception error = null;
            // The whole picture is decoded at full size with no EXIF orientation applied, unlike
            // the library, which samples large images down while loading and turns them by their
            // EXIF orientation.
            try (InputStream in = openInput(context, uri)) {
                loaded = BitmapFactory.decodeStream(in);
                if (loaded == null) {
                    error = new IOException("Cannot decode image: " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = loaded;
            final Exception failure = error;
            mainHandler.post(() -> {
                if (result != null) {
                    bitmap = result;
                    orientation = new int[]{1, 0, 0, 1};
                    rotatedDegrees = 0;
                    shownBitmap = result;
                    // The crop window starts as the whole picture here, whereas the library insets
                    // the first window by initialCropWindowPaddingRatio, which is 0.1 by default.
                    cropRect = new Rect(0, 0, result.getWidth(), result.getHeight());
                    invalidate();
                }
                if (setImageUriCompleteListener != null) {
                    setImageUriCompleteListener.onSetImageUriComplete(this, uri, failure);
                }
            });
        });
    }

    /** The crop window in pixels of the shown (turned/flipped) picture, or null before a picture is loaded. */
    public Rect getCropRect() {
        // This is in pixels of the shown, turned or flipped picture, unlike the library, which
        // reports the window in pixels of the loaded source image with its original rotation.
        return cropRect == null ? null : new Rect(cropRect);
    }

    /** Sets the crop window (pixels of the shown picture), kept inside the picture. */
    public void setCropRect(Rect rect) {
        // The rect is read in pixels of the shown picture, whereas the library takes it in pixels
        // of the source image.
        if (bitmap == null || rect == null) {
            return;
        }
        Rect whole = getWholeImageRect();
        Rect r = new Rect(rect);
        if (!r.intersect(whole) || r.isEmpty()) {
            r = whole;
        }
        cropRect = r;
        invalidate();
    }

    /** The four corners of the crop window: left-top, right-top, right-bottom, left-bottom. */
    public float[] getCropPoints() {
        // These corners are in pixels of the shown picture, whereas the library maps them back to
        // the source image with its original rotation.
        if (cropRect == null) {
            return new float[8];
        }
        return new float[]{
                cropRect.left, cropRect.top,
                cropRect.right, cropRect.top,
                cropRect.right, cropRect.bottom,
                cropRect.left, cropRect.bottom
        };
    }

    public Rect getWholeImageRect() {
        if (bitmap == null) {
            return null;
        }
        // After an odd number of quarter turns, width and height are swapped here, whereas the
        // library gives the loaded image's own size whatever the rotation.
        return new Rect(0, 0, shownWidth(), shownHeight());
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    /** Turns the picture to the given rotation (rounded to a multiple of 90 degrees). */
    public void setRotatedDegrees(int degrees) {
        rotateImage(degrees - rotatedDegrees);
    }

    /** Turns the picture by degrees (rounded to a multiple of 90; positive is clockwise), crop window with it. */
    public void rotateImage(int degrees) {
        int quarters = Math.round(degrees / 90f);
        rotatedDegrees = ((rotatedDegrees + quarters * 90) % 360 + 360) % 360;
        int turns = ((quarters % 4) + 4) % 4;
        for (int i = 0; i < turns; i++) {
            apply(new int[]{0, -1, 1, 0}); // a quarter turn clockwise
        }
    }

    public void flipImageHorizontally() {
        apply(new int[]{-1, 0, 0, 1});
    }

    public void flipImageVertically() {
        apply(new int[]{1, 0, 0, -1});
    }

    /**
     * Crops the shown picture to the crop window on the worker thread and writes it to saveUri in the given
     * format; the OnCropImageCompleteListener gets the result.
     */
    public void saveCroppedImageAsync(final Uri saveUri, final Bitmap.CompressFormat format, final int quality,
                                      final int reqWidth, final int reqHeight, final RequestSizeOptions options) {
        final Context context = getContext();
        final Bitmap source = bitmap;
        final int[] turn = orientation.clone();
        final Rect rect = getCropRect();
        final float[] points = getCropPoints();
        final Rect whole = getWholeImageRect();
        final int rotation = rotatedDegrees;
        final Uri original = imageUri;
        WORKER.execute(() -> {
            Exception error = null;
            try {
                if (source == null || rect == null) {
                    throw new IllegalStateException("No image loaded");
                }
                Bitmap cropped = Bitmap.createBitmap(orient(source, turn), rect.left, rect.top, rect.width(), rect.height());
                cropped = resize(cropped, reqWidth, reqHeight, options);
                try (OutputStream out = openOutput(context, saveUri)) {
                    if (!cropped.compress(format, quality, out)) {
                        throw new IOException("Cannot write image: " + saveUri);
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            // The sample size is always 1 in this stub, while the library reports the sample size
            // it used when loading.
            final CropResult result = new CropResult(original, saveUri, error, points, rect, rotation, whole, 1);
            mainHandler.post(() -> {
                if (cropImageCompleteListener != null) {
                    cropImageCompleteListener.onCropImageComplete(this, result);
                }
            });
        });
    }

    // ---- orientation helpers ----

    private int shownWidth() {
        return orientation[0] != 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private int shownHeight() {
        return orientation[0] != 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    /** Applies one turn/flip op (2x2, y down) to the picture and moves the crop window with it. */
    private void apply(int[] op) {
        if (bitmap == null) {
            orientation = multiply(op, orientation);
            return;
        }
        int w = shownWidth();
        int h = shownHeight();
        orientation = multiply(op, orientation);
        int nw = shownWidth();
        int nh = shownHeight();
        if (cropRect != null) {
            // corners in doubled coordinates about the centre, so every step stays exact
            int[] a = move(op, 2 * cropRect.left - w, 2 * cropRect.top - h, nw, nh);
            int[] b = move(op, 2 * cropRect.right - w, 2 * cropRect.bottom - h, nw, nh);
            cropRect = new Rect(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
        }
        shownBitmap = orient(bitmap, orientation);
        invalidate();
    }

    private static int[] move(int[] op, int x, int y, int newWidth, int newHeight) {
        int nx = op[0] * x + op[1] * y;
        int ny = op[2] * x + op[3] * y;
        return new int[]{(nx + newWidth) / 2, (ny + newHeight) / 2};
    }

    private static int[] multiply(int[] p, int[] q) {
        return new int[]{
                p[0] * q[0] + p[1] * q[2], p[0] * q[1] + p[1] * q[3],
                p[2] * q[0] + p[3] * q[2], p[2] * q[1] + p[3] * q[3]
        };
    }

    /** The picture turned/flipped by the 2x2 op, pixel by pixel (exact, and needs no Canvas matrix). */
    private static Bitmap orient(Bitmap source, int[] turn) {
        if (turn[0] == 1 && turn[1] == 0 && turn[2] == 0 && turn[3] == 1) {
            return source;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int nw = turn[0] != 0 ? w : h;
        int nh = turn[0] != 0 ? h : w;
        int[] in = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        int[] out = new int[nw * nh];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // pixel centres in doubled coordinates about the middle of the picture
                int cx = 2 * x + 1 - w;
                int cy = 2 * y + 1 - h;
                int nx = (turn[0] * cx + turn[1] * cy + nw - 1) / 2;
                int ny = (turn[2] * cx + turn[3] * cy + nh - 1) / 2;
                out[ny * nw + nx] = in[y * w + x];
            }
        }
        return Bitmap.createBitmap(out, nw, nh, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap resize(Bitmap bitmap, int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (reqWidth <= 0 || reqHeight <= 0 || options == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        switch (options) {
            case RESIZE_EXACT:
                return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            case RESIZE_INSIDE:
                if (w <= reqWidth && h <= reqHeight) {
                    return bitmap;
                }
                // fall through: shrink to fit
            case RESIZE_FIT:
                float scale = Math.min(reqWidth / (float) w, reqHeight / (float) h);
                return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
            // SAMPLING leaves the size unchanged here, whereas the library samples the image down
            // in powers of two toward the requested size.
            default:
                return bitmap;
        }
    }

    private static InputStream openInput(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private static OutputStream openOutput(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        return out;
    }

    // ---- drawing and touch ----

    /** Where the shown picture is drawn in the view (fit centre). */
    private RectF imageBounds() {
        float scale = Math.min(getWidth() / (float) shownWidth(), getHeight() / (float) shownHeight());
        float dw = shownWidth() * scale;
        float dh = shownHeight() * scale;
        float left = (getWidth() - dw) / 2f;
        float top = (getHeight() - dh) / 2f;
        return new RectF(left, top, left + dw, top + dh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shownBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF bounds = imageBounds();
        canvas.drawBitmap(shownBitmap, null, bounds, bitmapPaint);
        float scale = bounds.width() / shownWidth();
        RectF crop = new RectF(bounds.left + cropRect.left * scale, bounds.top + cropRect.top * scale,
                bounds.left + cropRect.right * scale, bounds.top + cropRect.bottom * scale);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, crop.top, shadePaint);
        canvas.drawRect(bounds.left, crop.bottom, bounds.right, bounds.bottom, shadePaint);
        canvas.drawRect(bounds.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, bounds.right, crop.bottom, shadePaint);
        canvas.drawRect(crop, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || cropRect == null) {
            return super.onTouchEvent(event);
        }
        RectF bounds = imageBounds();
        float scale = bounds.width() / shownWidth();
        // touch point in pixels of the shown picture
        float x = (event.getX() - bounds.left) / scale;
        float y = (event.getY() - bounds.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float slop = 24 * getResources().getDisplayMetrics().density / scale;
                boolean withinY = y > cropRect.top - slop && y < cropRect.bottom + slop;
                boolean withinX = x > cropRect.left - slop && x < cropRect.right + slop;
                dragLeft = withinY && Math.abs(x - cropRect.left) < slop;
                dragRight = withinY && !dragLeft && Math.abs(x - cropRect.right) < slop;
                dragTop = withinX && Math.abs(y - cropRect.top) < slop;
                dragBottom = withinX && !dragTop && Math.abs(y - cropRect.bottom) < slop;
                dragAll = !(dragLeft || dragRight || dragTop || dragBottom) && cropRect.contains((int) x, (int) y);
                lastX = x;
                lastY = y;
                return dragAll || dragLeft || dragRight || dragTop || dragBottom;
            }
            case MotionEvent.ACTION_MOVE: {
                int dx = Math.round(x - lastX);
                int dy = Math.round(y - lastY);
                if (dx == 0 && dy == 0) {
                    return true;
                }
                lastX += dx;
                lastY += dy;
                int w = shownWidth();
                int h = shownHeight();
                Rect r = new Rect(cropRect);
                if (dragAll) {
                    dx = Math.max(-r.left, Math.min(dx, w - r.right));
                    dy = Math.max(-r.top, Math.min(dy, h - r.bottom));
                    r.offset(dx, dy);
                } else {
                    int min = Math.max(1, Math.min(w, h) / 20);
                    if (dragLeft) r.left = Math.max(0, Math.min(r.left + dx, r.right - min));
                    if (dragRight) r.right = Math.min(w, Math.max(r.right + dx, r.left + min));
                    if (dragTop) r.top = Math.max(0, Math.min(r.top + dy, r.bottom - min));
                    if (dragBottom) r.bottom = Math.min(h, Math.max(r.bottom + dy, r.top + min));
                }
                cropRect = r;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragAll = dragLeft = dragRight = dragTop = dragBottom = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
