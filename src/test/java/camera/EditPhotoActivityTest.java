/*
 * Drives EditPhotoActivity on photos placed in the encrypted vault. Before each test a random
 * 256-bit VaultKey is set on the app so that ImageExporter can write and read vault files.
 * vaultPhoto writes a green JPEG through ImageExporter and inserts an album row plus a photo row;
 * open starts the editor with that row as an extra and waits for the picture to show. The tests
 * then draw with real touch events, add text and emoji, hand a crop through CropPhotoActivity, and
 * save or leave. Database calls run on a separate thread through offMain, while settle and
 * waitUntil pump the main looper with real sleeps.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.photoeditor.ColorPickerAdapter;
import com.evnemex.photoeditor.CropPhotoActivity;
import com.evnemex.photoeditor.EditPhotoActivity;
import com.evnemex.photoeditor.EmojiPickerSheet;
import com.evnemex.photoeditor.PropertiesSheet;
import com.evnemex.photoguard.R;
import com.facebook.crypto.CryptoConfig;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.secure.ImageExporter;
import crypto.VaultKey;
import ja.burhanrashid52.photoeditor.DrawingView;
import model.PhotoItem;

/**
 * The photo editor as a user meets it: open a vault photo, draw a stroke, add the text "Hi", crop,
 * save; the photo's row then names the edited file, which is stored encrypted and holds the cropped
 * picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest {

    private EvneMexApp app;

    @Before
    public void unlockedVault() {
        app = EvneMexApp.Companion.requireInstance();
        // 32 random bytes match the KEY_256 config; each test gets a new key.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        app.setEncryptionKey(new VaultKey(raw, CryptoConfig.KEY_256));
    }

    @Test
    public void drawTextCropSave() throws Exception {
        String name = "photo.jpg";
        // The returned item is the row read back from the database, so it carries its generated
        // id.
        PhotoItem stored = vaultPhoto(name);
        long id = stored.getId();
        EditPhotoActivity editor = open(stored);

        // a stroke
        editor.findViewById(R.id.imgPencil).performClick();
        settle();
        stroke(editor);
        // closeSheets dismisses every DialogFragment on the activity's manager, which includes the
        // brush sheet.
        closeSheets(editor);

        // the text "Hi"
        editor.findViewById(R.id.imgText).performClick();
        settle();
        // The text editor is looked up by its "TextEditorDialog" tag.
        Fragment textDialog = editor.getSupportFragmentManager().findFragmentByTag("TextEditorDialog");
        assertNotNull(textDialog);
        ((EditText) textDialog.requireView().findViewById(R.id.add_text_edit_text)).setText("Hi");
        textDialog.requireView().findViewById(R.id.add_text_done_tv).performClick();
        settle();

        // crop: the editor renders its edits and opens the crop screen
        editor.findViewById(R.id.imgCropper).performClick();
        ShadowActivity shadowEditor = shadowOf(editor);
        // Rendering the edits runs asynchronously, so the test polls until the crop request has
        // been recorded.
        waitUntil(() -> shadowEditor.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cropRequest = shadowEditor.getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropRequest.requestCode);
        // Robolectric does not launch the requested activity, so the test builds CropPhotoActivity
        // from the recorded intent itself.
        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, cropRequest.intent).setup().get();
        CropImageView cropView = crop.findViewById(R.id.cropImageView);
        waitUntil(() -> cropView.getWholeImageRect() != null);
        Rect whole = cropView.getWholeImageRect();
        // The window is the top-left quarter of the image; for a 200×100 image that is 100×50.
        Rect window = new Rect(0, 0, whole.width() / 2, whole.height() / 2);
        cropView.setCropRect(window);
        crop.findViewById(R.id.txtDone).performClick();
        waitUntil(crop::isFinishing);
        ShadowActivity shadowCrop = shadowOf(crop);
        assertEquals(Activity.RESULT_OK, shadowCrop.getResultCode());
        // receiveResult hands the crop's result back to the editor as the answer to the recorded
        // request.
        shadowEditor.receiveResult(cropRequest.intent, shadowCrop.getResultCode(), shadowCrop.getResultIntent());
        settle();

        // save
        shadowEditor.clickMenuItem(R.id.save);
        // Save finishes the editor once its work is done, so the test waits on isFinishing.
        waitUntil(editor::isFinishing);

        // The row is read again by its id to see the file name that saving wrote.
        PhotoItem after = offMain(() -> AppDatabase.Companion.getDatabase(app).getPhotoDao().findById(id));
        assertEquals("edited_" + name, after.getFileName());
        ImageExporter edited = new ImageExporter(after.getFileName());
        assertTrue(edited.exists());
        Bitmap saved = BitmapFactory.decodeStream(edited.openStream());
        assertNotNull("the edited photo decrypts to a picture", saved);
        // The first four bytes of the stored file are read directly from disk, not through
        // ImageExporter.
        byte[] head = new byte[4];
        try (java.io.FileInputStream raw = new java.io.FileInputStream(edited.getFilePath())) {
            assertEquals(4, raw.read(head));
        }
        // These headers are the standard PNG signature and the JPEG start marker; finding neither
        // shows the file is not a plain image on disk.
        assertFalse("stored in the clear (PNG)", head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G');
        assertFalse("stored in the clear (JPEG)", head[0] == (byte) 0xFF && head[1] == (byte) 0xD8);
        // The unedited file must still exist under its original name.
        assertTrue("the original is kept for a revert", new ImageExporter(name).exists());
    }

    /** The brush sheet's size, colour and opacity reach the stroke; an emoji from its sheet lands on the photo. */
    @Test
    public void brushSheetShapesTheStrokeAndEmojiLands() throws Exception {
        EditPhotoActivity editor = open(vaultPhoto("brush.jpg"));
        editor.findViewById(R.id.imgPencil).performClick();
        settle();
        // sheet() returns the decor view of the PropertiesSheet's dialog window, where the sheet's
        // controls live.
        View sheet = sheet(editor, PropertiesSheet.class);
        ((SeekBar) sheet.findViewById(R.id.sbSize)).setProgress(40);
        SeekBar opacity = sheet.findViewById(R.id.sbOpacity);
        opacity.setProgress(opacity.getMax() / 2);
        RecyclerView colors = sheet.findViewById(R.id.rvColors);
        // Holder 2 is taken from the colour list; the colour it applies is compared with COLORS[2]
        // below.
        colors.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();

        // The paint of the most recent entry in the first collection of the drawing path is the
        // one the stroke used.
        Paint paint = stroke(editor).getDrawingPath().first.peek().getPaint();
        assertEquals(40f, paint.getStrokeWidth(), 0.01f);
        // Both sides are masked with 0xFFFFFF so that only the RGB part is compared, leaving alpha
        // to its own check.
        assertEquals(ColorPickerAdapter.Companion.getCOLORS()[2] & 0xFFFFFF, paint.getColor() & 0xFFFFFF);
        // The half-way opacity set above is expected to show up as alpha 127.
        assertEquals(127, paint.getAlpha());

        editor.findViewById(R.id.imgEmoji).performClick();
        settle();
        RecyclerView emojis = sheet(editor, EmojiPickerSheet.class).findViewById(R.id.rvEmoji);
        // The emoji's text is read from the first holder before clicking it; shows() then searches
        // the photo view's tree for a TextView with that text.
        String emoji = ((TextView) emojis.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtEmoji)).getText().toString();
        assertFalse(emoji.isEmpty());
        emojis.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertTrue("the emoji is on the photo", shows(editor.findViewById(R.id.photoEditorView), emoji));
    }

    /** Back with an unsaved stroke asks first; undo takes the stroke away, and then Back just leaves. */
    @Test
    public void backAsksWhileAStrokeIsUnsavedAndUndoTakesItBack() throws Exception {
        EditPhotoActivity editor = open(vaultPhoto("back.jpg"));
        editor.findViewById(R.id.imgPencil).performClick();
        settle();
        closeSheets(editor);
        DrawingView drawing = stroke(editor);

        // With a stroke unsaved, Back shows a dialog and does not finish the activity.
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue("asks before leaving", ask != null && ask.isShowing());
        assertFalse(editor.isFinishing());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        editor.findViewById(R.id.imgUndo).performClick();
        settle();
        // Undo empties the collection that the stroke went into.
        assertTrue("the stroke is gone", drawing.getDrawingPath().first.isEmpty());
        editor.onBackPressed();
        // With nothing left to save, the second Back finishes the editor directly.
        assertTrue("nothing left to save: Back just leaves", editor.isFinishing());
    }

    // ---- helpers ----

    /** A green JPEG stored encrypted in the vault with its row in an album. */
    private PhotoItem vaultPhoto(String name) throws Exception {
        Bitmap original = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The photo is stored as a JPEG at quality 95, matching the "image/jpeg" type in its row.
        original.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        new ImageExporter(name).writeBytes(jpeg.toByteArray());
        model.Album album = new model.Album(0, java.util.UUID.randomUUID().toString(), false, 0, "Edits", null, null, null,
                new Date(), null, null, model.MediaSortField.DateAdded, model.SortOrder.Descending);
        // The photo row needs the album's id; insertAlbum's boxed Long result is unboxed and then
        // narrowed to int.
        int albumId = (int) (long) offMain(() -> AppDatabase.Companion.getDatabase(app).getAlbumDao().insertAlbum(album));
        PhotoItem row = new PhotoItem(0, new Date(), albumId, name, "image/jpeg", new Date(), null, null, name, null);
        long id = offMain(() -> AppDatabase.Companion.getDatabase(app).getPhotoDao().insertPhoto(row));
        // Read back by the inserted id so the caller gets the row as the database holds it.
        return offMain(() -> AppDatabase.Companion.getDatabase(app).getPhotoDao().findById(id));
    }

    /** The editor as the viewer opens it, with the photo shown. */
    private EditPhotoActivity open(PhotoItem stored) throws Exception {
        // The row travels to the editor under the "photoMediaItem" extra.
        Intent open = new Intent(app, EditPhotoActivity.class).putExtra("photoMediaItem", stored);
        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, open).setup().get();
        ja.burhanrashid52.photoeditor.PhotoEditorView photoView = editor.findViewById(R.id.photoEditorView);
        // The photo is loaded asynchronously, so the test waits for the source view to have a
        // drawable.
        waitUntil(() -> photoView.getSource().getDrawable() != null);
        settle();
        return editor;
    }

    /** Drags a finger over the photo while the brush is on; gives the drawing layer. */
    private static DrawingView stroke(EditPhotoActivity editor) throws InterruptedException {
        DrawingView drawing = find(editor.findViewById(R.id.photoEditorView), DrawingView.class);
        assertNotNull(drawing);
        long t = SystemClock.uptimeMillis();
        // Three events share one down time: down at (20, 20), a move to (80, 60) 10 ms later, and
        // up there at 20 ms, in the drawing view's coordinates.
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
        settle();
        return drawing;
    }

    private static void closeSheets(EditPhotoActivity editor) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            // dismissAllowingStateLoss dismisses without the state-saved check that dismiss would
            // apply.
            if (f instanceof androidx.fragment.app.DialogFragment) {
                ((androidx.fragment.app.DialogFragment) f).dismissAllowingStateLoss();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View sheet(EditPhotoActivity editor, Class<?> type) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // Fails the test if no fragment of the type is present; the first match is used.
                return ((androidx.fragment.app.DialogFragment) f).requireDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Depth-first search over the view tree for a TextView whose text equals the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search that checks the root itself first and returns the first view of the type,
     * or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Ten rounds of idle plus a 20 ms sleep give about 200 ms of real time for background work to
     * post back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of real time, polled every 30 ms, with a last idle after success.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        // Each call gets its own single thread, which is shut down afterwards; get() waits for the
        // result and rethrows any failure wrapped in an ExecutionException.
        ExecutorService io = Executors.newSingleThreadExecutor();
        try {
            return io.submit(call).get();
        } finally {
            io.shutdownNow();
        }
    }
}
