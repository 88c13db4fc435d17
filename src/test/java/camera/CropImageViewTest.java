package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** The crop view that stands in for android-image-cropper really crops, turns and flips the picture. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageViewTest {

    @Test
    public void cropsTheWindowOfATurnedPicture() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 200 x 100: left half red, right half blue
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        File in = new File(activity.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(in)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CropImageView view = new CropImageView(activity);
        activity.setContentView(view);
        AtomicReference<Exception> loadError = new AtomicReference<>(new Exception("not loaded"));
        view.setOnSetImageUriCompleteListener((v, uri, error) -> loadError.set(error));
        view.setImageUriAsync(Uri.fromFile(in));
        waitFor(() -> loadError.get() == null || !"not loaded".equals(loadError.get().getMessage()));
        assertNull(loadError.get());
        assertEquals(new Rect(0, 0, 200, 100), view.getWholeImageRect());

        // a quarter turn clockwise: 100 x 200, the red half now on top
        view.rotateImage(90);
        assertEquals(90, view.getRotatedDegrees());
        assertEquals(new Rect(0, 0, 100, 200), view.getWholeImageRect());
        view.setCropRect(new Rect(10, 20, 60, 90));

        File out = new File(activity.getCacheDir(), "out.png");
        AtomicReference<CropImageView.CropResult> result = new AtomicReference<>();
        view.setOnCropImageCompleteListener((v, r) -> result.set(r));
        view.saveCroppedImageAsync(Uri.fromFile(out), Bitmap.CompressFormat.PNG, 100, 0, 0,
                CropImageView.RequestSizeOptions.NONE);
        waitFor(() -> result.get() != null);
        assertNull(result.get().getError());
        assertEquals(Uri.fromFile(out), result.get().getUri());

        Bitmap cropped = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertNotNull(cropped);
        assertEquals(50, cropped.getWidth());
        assertEquals(70, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(25, 35));

        // flipped upside down, the same window now shows the blue half
        view.flipImageVertically();
        view.setCropRect(new Rect(10, 120, 60, 190));
        result.set(null);
        view.saveCroppedImageAsync(Uri.fromFile(out), Bitmap.CompressFormat.PNG, 100, 0, 0,
                CropImageView.RequestSizeOptions.NONE);
        waitFor(() -> result.get() != null);
        assertEquals(Color.RED, BitmapFactory.decodeFile(out.getAbsolutePath()).getPixel(25, 35));
        view.setCropRect(new Rect(10, 20, 60, 90));
        result.set(null);
        view.saveCroppedImageAsync(Uri.fromFile(out), Bitmap.CompressFormat.PNG, 100, 0, 0,
                CropImageView.RequestSizeOptions.NONE);
        waitFor(() -> result.get() != null);
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(out.getAbsolutePath()).getPixel(25, 35));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
