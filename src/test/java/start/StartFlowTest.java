/*
 * Each test drives the real activities by building them and then following the intents they start.
 * findShown and findByDescription walk the window's view tree; enterPin, drawPattern and
 * typePassword feed input to it. nextStarted idles the main looper before reading the next started
 * intent. Screens share state only through the AppPreferences file and the app's in-memory
 * encryption key, so every test that unlocks first creates its vault through the intro. signIn and
 * waitFor handle work off the main thread: cloud calls run on a worker thread, and results are
 * awaited by polling the looper.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import androidx.startup.InitializationProvider;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.pinlockview.PinLockView;
import com.evnemex.AuthActivity;
import com.evnemex.EvneMexApp;
import com.evnemex.activities.MainNavActivity;
import com.evnemex.photoguard.R;
import com.evnemex.photoguard.activities.ChangeLockActivity;
import com.evnemex.photoguard.activities.IntroActivity;
import com.evnemex.photoguard.activities.SplashScreenActivity;

import java.time.Duration;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import app.vault.VaultRecoveryUtilsKt;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.installations.FirebaseInstallations;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start and the create-vault / unlock flow, driven through the real activities as a new user
 * would: splash -> intro (welcome, lock chooser, create + confirm, permissions) -> AuthActivity ->
 * MainNavActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * The same preferences file TestVault.prefs uses, reached through the Robolectric application.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Advances the simulated clock by two seconds and runs every main-looper task due in that
        // span, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Intent nextStarted(Activity activity) {
        // Idling first lets work posted by a click start its activity; the shadow hands each
        // recorded start out once, so repeated calls see further ones.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        assertNotNull("no activity was started, expected " + expected.getSimpleName(), intent);
        // Only the target class name is compared, not extras or flags.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    // ---- view helpers ----

    private static <T extends View> T findShown(View root, Class<T> type) {
        // Only views actually shown match, so pads or fields on hidden slides are skipped; the
        // depth-first walk returns the first match in child order.
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findShown(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByDescription(View root, String description) {
        // String.valueOf turns a missing description into the text "null", so a view without one
        // never matches a digit or colour.
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) {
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

    private static View decor(Activity activity) {
        // Idles before reading the decor view, so pending fragment and slide changes are applied
        // first.
        idle();
        return activity.getWindow().getDecorView();
    }

    /** Types the PIN on the PIN pad shown now. */
    public static void enterPin(Activity activity, String pin) {
        PinLockView pad = findShown(decor(activity), PinLockView.class);
        assertNotNull("no PIN pad shown", pad);
        for (char c : pin.toCharArray()) {
            // Each key is found by its content description; if a digit key is missing,
            // performClick throws a NullPointerException.
            findByDescription(pad, String.valueOf(c)).performClick();
        }
        idle();
    }

    /** Draws the pattern (dot ids 0..8, row by row) on the pattern grid shown now. */
    private static void drawPattern(Activity activity, int... dots) {
        PatternLockView grid = findShown(decor(activity), PatternLockView.class);
        assertNotNull("no pattern grid shown", grid);
        // The grid gets a fixed 300x300 layout, so each cell is 100 px and the touch points below
        // can be computed.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        // One down time for the whole gesture; event times then advance one millisecond per dot.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot centres lie 50 px into their cells: for dot 5, x = (5 % 3)·100 + 50 = 250 and y
            // = (5 / 3)·100 + 50 = 150.
            float x = (dots[i] % 3) * 100 + 50;
            float y = (dots[i] / 3) * 100 + 50;
            // The first dot presses and later dots move; the last also gets an up at the same
            // point, so the grid sees one complete stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == dots.length - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    private static void typePassword(Activity activity, String password) {
        EditText field = findShown(decor(activity), EditText.class);
        assertNotNull("no text field shown", field);
        // Only sets the text; callers press the screen's own button afterwards.
        field.setText(password);
    }

    private static IntroActivity startIntro() {
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    /** Welcome -> next; lock chooser -> the given lock button (which moves on by itself). */
    private static void chooseLock(IntroActivity intro, int lockButtonId) {
        assertNotNull("welcome slide not shown", decor(intro).findViewById(R.id.welcome_title));
        // The welcome slide's next button moves to the lock chooser.
        intro.getNextButton().performClick();
        View button = decor(intro).findViewById(lockButtonId);
        // Requiring the button to be shown proves the chooser slide is the current one.
        assertTrue("lock chooser not shown", button != null && button.isShown());
        button.performClick();
        idle();
    }

    /** On the last slide: allow the media permissions and continue; the intro ends. */
    private static void finishPermissions(IntroActivity intro) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application shadow before continue is clicked, so permission checks made
        // by the intro find them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        View next = decor(intro).findViewById(R.id.permissions_continue_btn);
        assertTrue("permissions slide not shown", next != null && next.isShown());
        next.performClick();
    }

    /** A new user's PIN vault, made through the intro, which then starts AuthActivity. */
    public static void createPinVault(String pin) {
        IntroActivity intro = startIntro();
        chooseLock(intro, R.id.lock_chooser_pin);
        // The first entry creates the PIN and the second confirms it.
        enterPin(intro, pin);
        enterPin(intro, pin);
        finishPermissions(intro);
        assertStarted(AuthActivity.class, nextStarted(intro));
    }

    private static AuthActivity startAuth() {
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    /** The recovery e-mail's sign-in, through the cloud stand-ins (Tasks.await refuses the main thread). */
    public static void signIn(String email) throws Exception {
        // The steps run in order: device token, send code, read the mail, verify the code, then
        // sign in with the returned custom token.
        FutureTask<Void> task = new FutureTask<>(() -> {
            FirebaseFunctions functions = FirebaseFunctions.getInstance();
            String device = Tasks.await(FirebaseInstallations.getInstance().getToken(false)).getToken();
            Map<String, String> data = new HashMap<>();
            data.put("deviceToken", device);
            data.put("email", email);
            Tasks.await(functions.getHttpsCallable("sendVerificationCodeToEmail").call(data));
            // The verification mail is read from a text file named after the address, inside the
            // mail folder under StandInStore.root.
            String mail = new String(Files.readAllBytes(new File(StandInStore.root("mail"), email + ".txt").toPath()));
            // The first run of six digits in the mail is taken as the code.
            Matcher code = Pattern.compile("\\d{6}").matcher(mail);
            assertTrue(code.find());
            data.put("verification_code", code.group());
            // The verify call's data is the custom token passed to sign-in.
            String token = (String) Tasks.await(functions.getHttpsCallable("verifyVerificationCode").call(data)).getData();
            Tasks.await(FirebaseAuth.getInstance().signInWithCustomToken(token));
            return null;
        });
        new Thread(task).start();
        // Blocks the test thread until the worker ends; a failure there is rethrown wrapped in an
        // ExecutionException.
        task.get();
    }

    /** Work on background threads posts back to the main looper: idle it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each idling two simulated seconds and sleeping 25 ms so background
        // threads can post back.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        // Unlike the helper in FingerprintUnlockTest, a timeout here fails the test at once.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    // ---- tests ----

    @Test
    public void freshInstallGoesToIntro() {
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // A fresh install has no stored vault, so the splash hands over to the intro.
        assertStarted(IntroActivity.class, nextStarted(splash.get()));
        assertTrue("the splash finishes", splash.get().isFinishing());
    }

    @Test
    public void pinVaultIsCreatedAndOpensWithItsPinOnly() {
        IntroActivity intro = startIntro();
        chooseLock(intro, R.id.lock_chooser_pin);
        enterPin(intro, "1234");
        enterPin(intro, "1234");
        finishPermissions(intro);
        assertStarted(AuthActivity.class, nextStarted(intro));
        // 1 is what a PIN lock stores; the password and pattern tests below expect 0 and 2.
        assertEquals(1, prefs().getInt("lock_type", -1));
        assertNotNull(prefs().getString("symmetric_encrypted_files_encryption_key", null));

        AuthActivity auth = startAuth();
        enterPin(auth, "1111");
        // A wrong PIN starts nothing, and the check below shows no key was installed.
        assertNull("a wrong PIN opens nothing", nextStarted(auth));
        assertNull(EvneMexApp.Companion.requireInstance().getEncryptionKey(false));

        enterPin(auth, "1234");
        assertStarted(MainNavActivity.class, nextStarted(auth));
        assertNotNull(EvneMexApp.Companion.requireInstance().getEncryptionKey(false));
        // isUnlocked stays false for the real vault; the decoy test expects true.
        assertFalse("the real vault is open, not the decoy", EvneMexApp.Companion.requireInstance().isUnlocked());

        // A second start goes straight to the unlock screen.
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // With a vault now stored, a new splash goes to AuthActivity instead of the intro.
        assertStarted(AuthActivity.class, nextStarted(splash.get()));
    }

    @Test
    public void pinConfirmThatDoesNotMatchIsRefused() {
        IntroActivity intro = startIntro();
        chooseLock(intro, R.id.lock_chooser_pin);
        enterPin(intro, "1234");
        // A confirm that differs from the first PIN must not move on.
        enterPin(intro, "4321");
        // Still on the confirm PIN pad; the user tries again.
        assertNotNull(findShown(decor(intro), PinLockView.class));
        // Written as assertNull on a ternary so that a visible permissions button fails with the
        // message "moved on"; the button must exist in the tree, shown or not, or this throws.
        assertNull(decor(intro).findViewById(R.id.permissions_continue_btn).isShown() ? "moved on" : null);
        // Only the confirm is entered again; the first PIN is still kept.
        enterPin(intro, "1234");
        finishPermissions(intro);
        assertStarted(AuthActivity.class, nextStarted(intro));
    }

    @Test
    public void turningThePhoneBetweenCreateAndConfirmKeepsTheSetUp() {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        chooseLock(intro.get(), R.id.lock_chooser_pin);
        enterPin(intro.get(), "1234");
        // The +land qualifier switches the device to landscape, and configurationChange then
        // recreates the activity between the create and confirm entries, as a rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        intro.configurationChange();
        // intro.get() now returns the recreated instance, which must still hold the first PIN.
        enterPin(intro.get(), "1234");
        finishPermissions(intro.get());
        assertStarted(AuthActivity.class, nextStarted(intro.get()));

        AuthActivity auth = startAuth();
        enterPin(auth, "1234");
        assertStarted(MainNavActivity.class, nextStarted(auth));
    }

    @Test
    public void passwordVaultIsCreatedAndOpensWithItsPasswordOnly() {
        IntroActivity intro = startIntro();
        chooseLock(intro, R.id.lock_chooser_password);
        typePassword(intro, "secret12");
        intro.getNextButton().performClick();
        // A confirm that differs from the first password.
        typePassword(intro, "secret13");
        intro.getNextButton().performClick();
        idle();
        assertFalse("a mismatch does not move on",
                decor(intro).findViewById(R.id.permissions_continue_btn).isShown());
        // Only the confirm is typed again before pressing next.
        typePassword(intro, "secret12");
        intro.getNextButton().performClick();
        finishPermissions(intro);
        assertStarted(AuthActivity.class, nextStarted(intro));
        // 0 is what a password lock stores.
        assertEquals(0, prefs().getInt("lock_type", -1));

        AuthActivity auth = startAuth();
        typePassword(auth, "wrong-one");
        // Unlike the PIN pad, a typed password is checked only when the unlock button is pressed.
        decor(auth).findViewById(R.id.auth_password_unlock_btn).performClick();
        assertNull(nextStarted(auth));
        typePassword(auth, "secret12");
        decor(auth).findViewById(R.id.auth_password_unlock_btn).performClick();
        assertStarted(MainNavActivity.class, nextStarted(auth));
    }

    @Test
    public void patternVaultIsCreatedAndOpensWithItsPatternOnly() {
        IntroActivity intro = startIntro();
        chooseLock(intro, R.id.lock_chooser_pattern);
        // Top row left to right, then down the right column.
        drawPattern(intro, 0, 1, 2, 5, 8);
        drawPattern(intro, 0, 1, 2, 5, 8);
        finishPermissions(intro);
        assertStarted(AuthActivity.class, nextStarted(intro));
        assertEquals(2, prefs().getInt("lock_type", -1));

        AuthActivity auth = startAuth();
        // Left column, then the bottom row: same first and last dot as the real pattern, but a
        // different path.
        drawPattern(auth, 0, 3, 6, 7, 8);
        assertNull(nextStarted(auth));
        drawPattern(auth, 0, 1, 2, 5, 8);
        assertStarted(MainNavActivity.class, nextStarted(auth));
    }

    @Test
    public void fiveWrongPinsMakeTheUserWait() {
        IntroActivity intro = startIntro();
        chooseLock(intro, R.id.lock_chooser_pin);
        enterPin(intro, "1234");
        enterPin(intro, "1234");
        finishPermissions(intro);
        assertStarted(AuthActivity.class, nextStarted(intro));

        AuthActivity auth = startAuth();
        // Five wrong PINs in a row.
        for (int i = 0; i < 5; i++) {
            enterPin(auth, "0000");
        }
        assertNotNull("the wait dialog is shown",
                auth.getSupportFragmentManager().findFragmentByTag("too_many_attempts"));
        enterPin(auth, "1234");
        // Even the right PIN starts nothing while the wait dialog is up.
        assertNull("no unlock while waiting", nextStarted(auth));
    }

    @Test
    public void decoySecretOpensTheDecoyVault() throws Exception {
        IntroActivity intro = startIntro();
        chooseLock(intro, R.id.lock_chooser_pin);
        enterPin(intro, "1234");
        enterPin(intro, "1234");
        finishPermissions(intro);
        assertStarted(AuthActivity.class, nextStarted(intro));

        // What SetupFakeVaultActivity stores for the decoy PIN 5555.
        crypto.CryptoKeyBuilder builder = new crypto.CryptoKeyBuilder(com.facebook.crypto.CryptoConfig.KEY_256);
        builder.setPassword("5555");
        builder.build();
        byte[] decoyKey = new byte[32];
        // Written straight into the preferences, with the decoy flag on, so the unlock screen sees
        // a decoy vault.
        prefs().edit()
                .putBoolean("KEY_FAKE_VAULT_ENABLED", true)
                .putString("KEY_FAKE_VAULT_PBKDF2_SALT", android.util.Base64.encodeToString(builder.getSalt(), android.util.Base64.NO_WRAP))
                .putString("KEY_FAKE_VAULT_HASHED_PASSWORD", android.util.Base64.encodeToString(builder.getCipherKey(), android.util.Base64.NO_WRAP))
                .putString("KEY_FAKE_VAULT_DEK", android.util.Base64.encodeToString(decoyKey, android.util.Base64.NO_WRAP))
                .commit();

        AuthActivity auth = startAuth();
        enterPin(auth, "5555");
        assertStarted(MainNavActivity.class, nextStarted(auth));
        // isUnlocked is true here, unlike after the real PIN.
        assertTrue("the decoy vault is open", EvneMexApp.Companion.requireInstance().isUnlocked());
    }

    /**
     * Its own sandbox (a distinct class loader): ProcessLifecycleOwner and androidx.startup keep
     * process-wide state that Robolectric carries from test to test; here they start fresh, as in
     * a new process.
     */
    @Test
    @Config(instrumentedPackages = "androidx.lifecycle")
    public void reLockedAppReturnsToTheScreenUnderneath() {
        // A device creates the manifest's providers at process start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evnemex.photoguard.androidx-startup");
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        chooseLock(intro.get(), R.id.lock_chooser_pin);
        enterPin(intro.get(), "1234");
        enterPin(intro.get(), "1234");
        finishPermissions(intro.get());
        assertStarted(AuthActivity.class, nextStarted(intro.get()));
        // The intro is taken through to destroyed, so only the later screens stay alive.
        intro.pause().stop().destroy();
        ActivityController<AuthActivity> unlock = Robolectric.buildActivity(AuthActivity.class).setup();
        enterPin(unlock.get(), "1234");
        Intent toMain = nextStarted(unlock.get());
        assertStarted(MainNavActivity.class, toMain);
        unlock.pause().stop().destroy();
        // Built from the intent AuthActivity started, so the main screen gets the same extras.
        ActivityController<MainNavActivity> main = Robolectric.buildActivity(MainNavActivity.class, toMain).setup();

        // The user leaves the app and comes back: the lock screen is shown over the albums.
        main.pause().stop();
        // Idling while stopped runs the work posted as the app goes to the background.
        idle();
        // Coming back starts the lock screen over the albums.
        main.restart().resume();
        Intent restored = nextStarted(main.get());
        assertStarted(AuthActivity.class, restored);

        // Built from the restored intent, so the lock screen knows it was opened over a screen
        // still underneath.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, restored).setup().get();
        enterPin(auth, "1234");
        assertNull("nothing new is opened", nextStarted(auth));
        // Unlocking this lock screen finishes it instead of opening a new main screen, so the
        // stopped albums screen comes back.
        assertTrue("the lock screen goes away", auth.isFinishing());
    }

    @Test
    public void forgottenPinIsRecoveredWithTheEmailedRecoveryKey() throws Exception {
        createPinVault("1234");
        AuthActivity first = startAuth();
        enterPin(first, "1234");
        assertStarted(MainNavActivity.class, nextStarted(first));
        EvneMexApp app = EvneMexApp.Companion.requireInstance();
        // The file key is captured while unlocked, to be compared after recovery and after the PIN
        // change.
        byte[] fileKey = app.getEncryptionKey(true).getCipherKey();

        // Vault recovery turned on in the settings by a signed-in user.
        String email = "owner-" + java.util.UUID.randomUUID() + "@example.com";
        signIn(email);
        // Called with two nulls; its completion is only seen through the enable_vault_recovery
        // preference, which is polled next.
        VaultRecoveryUtilsKt.createVaultRecoveryKeyAndSend(null, null);
        waitFor(() -> prefs().getBoolean("enable_vault_recovery", false));

        // A later start: the PIN is forgotten; the recovery key comes by e-mail and opens the vault.
        app.setEncryptionKey(null);
        // Started after the key is cleared, so the screen is locked.
        AuthActivity auth = startAuth();
        decor(auth).findViewById(R.id.auth_forgot_txt).performClick();
        idle();
        FragmentManager fm = auth.getSupportFragmentManager();
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag("forgot_password")).requireDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The recovery-key dialog is added after background work posts back, so it is polled for.
        waitFor(() -> fm.findFragmentByTag("recovery_key") != null);
        String mail = new String(Files.readAllBytes(new File(StandInStore.root("mail"), email + ".txt").toPath()));
        // Everything up to the next whitespace after the label is taken as the key.
        Matcher key = Pattern.compile("vault recovery key: (\\S+)").matcher(mail);
        assertTrue("no recovery key was e-mailed", key.find());
        AlertDialog enter = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("recovery_key")).requireDialog();
        ((EditText) enter.findViewById(R.id.recovery_key_edit_text)).setText(key.group(1));
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent change = nextStarted(auth);   // the newest start: over the albums, the new PIN
        // Read without idling: the remaining start is the albums screen, opened under the PIN
        // change.
        assertStarted(MainNavActivity.class, shadowOf(auth).getNextStartedActivity());
        // Recovery restores the same file key, so files encrypted before stay readable.
        assertArrayEquals(fileKey, app.getEncryptionKey(true).getCipherKey());

        // The user sets a new PIN, without being asked for the forgotten one.
        assertStarted(ChangeLockActivity.class, change);
        // Built from the recorded intent, so it starts in the mode the recovery asked for.
        ChangeLockActivity newPin = Robolectric.buildActivity(ChangeLockActivity.class, change).setup().get();
        enterPin(newPin, "5678");
        enterPin(newPin, "5678");
        // A PIN created and then confirmed ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(newPin).getResultCode());

        // The old PIN is refused; the new one opens the vault with the same file key.
        app.setEncryptionKey(null);
        AuthActivity next = startAuth();
        enterPin(next, "1234");
        // The forgotten PIN no longer unwraps anything.
        assertNull("the forgotten PIN opens nothing", nextStarted(next));
        enterPin(next, "5678");
        assertStarted(MainNavActivity.class, nextStarted(next));
        // The new PIN wraps the same file key, not a new one.
        assertArrayEquals(fileKey, app.getEncryptionKey(true).getCipherKey());
    }
}
