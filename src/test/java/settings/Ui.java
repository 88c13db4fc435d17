package settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.andrognito.pinlockview.PinLockView;

import java.time.Duration;

/** Test helpers that act on the screens as a user would. */
final class Ui {
    private Ui() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The view of the slide the intro shows now (the one visible top-level fragment). */
    static View currentSlide(FragmentActivity activity) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no visible slide");
    }

    /** Types a PIN on the PIN pad of the current slide. */
    static void enterPin(FragmentActivity activity, String pin) {
        PinLockView pad = find(currentSlide(activity), PinLockView.class);
        for (char c : pin.toCharArray()) {
            View key = findByDescription(pad, String.valueOf(c));
            key.performClick();
        }
        idle();
    }

    /**
     * Types text into the current slide's text field (the one with the given id), then presses the
     * keyboard's action key: the action the field's imeOptions ask for, else the keyboard's Done.
     */
    static void typeAndPressAction(FragmentActivity activity, int editTextId, String text) {
        EditText field = currentSlide(activity).findViewById(editTextId);
        if (field == null) {
            throw new AssertionError("no field " + editTextId + " on the current slide");
        }
        field.setText(text);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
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

    static View findByDescription(View root, String description) {
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByDescription(group.getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
