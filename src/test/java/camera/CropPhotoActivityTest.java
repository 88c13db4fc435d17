/*
 * Runs CropPhotoActivity on a 200×100 red PNG written to the cache, using an intent built the way
 * EditPhotoActivity builds it, with zero initial window padding. The test turns the picture once,
 * sets a 60×80 crop window and taps Done. It then checks the result code and the CropImage result,
 * and decodes the file that result names. waitUntil pumps the main looper between real sleeps,
 * because loading the image and producing the crop finish asynchronously.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import com.evnemex.photoeditor.CropPhotoActivity;
import com.evnemex.photoguard.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The editor's crop screen: turn the picture, pick a window, Done hands back the cropped picture. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPhotoActivityTest {

    @Test
    public void turnCropAndDone() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // A non-square size makes the turn visible as width and height swapping in the whole-image
        // rect.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File in = new File(app.getCacheDir(), "photo_to_crop.png");
        try (FileOutputStream out = new FileOutputStream(in)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // as EditPhotoActivity starts it
        Intent intent = CropImage.activity(Uri.fromFile(in))
                .setInitialCropWindowPaddingRatio(0f)
                .getIntent(app, CropPhotoActivity.class);

        // The image loads asynchronously, so the whole-image rect stays null until it has arrived.
        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
        CropImageView view = crop.findViewById(R.id.cropImageView);
        waitUntil(() -> view.getWholeImageRect() != null);
        assertEquals(new Rect(0, 0, 200, 100), view.getWholeImageRect());

        crop.findViewById(R.id.imgRotate).performClick();
        // One tap on rotate gives 270 degrees, and the 200×100 image becomes 100×200.
        assertEquals(270, view.getRotatedDegrees());
        assertEquals(new Rect(0, 0, 100, 200), view.getWholeImageRect());
        // The window is given in the turned image's coordinates: 60 wide and 80 high from the
        // top-left corner.
        view.setCropRect(new Rect(0, 0, 60, 80));
        crop.findViewById(R.id.txtDone).performClick();
        waitUntil(crop::isFinishing);

        ShadowActivity shadow = shadowOf(crop);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        CropImage.ActivityResult result = CropImage.getActivityResult(shadow.getResultIntent());
        assertNotNull(result);
        assertNull(result.getError());
        assertEquals(Uri.fromFile(in), result.getOriginalUri());
        assertEquals(new Rect(0, 0, 60, 80), result.getCropRect());
        Bitmap cropped = BitmapFactory.decodeFile(result.getUri().getPath());
        assertNotNull(cropped);
        assertEquals(60, cropped.getWidth());
        assertEquals(80, cropped.getHeight());
        // The source is solid red, so the centre pixel (30, 40) of the 60×80 crop must still read
        // strongly red.
        assertTrue(Color.red(cropped.getPixel(30, 40)) > 200);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of real time, with the main looper idled every 20 ms; a last idle
        // after success runs any follow-up tasks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
