package host;

import androidx.appcompat.app.AppCompatDelegate;

import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.PhotoGuardApp;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;

/**
 * PhotoGuardApp as the device starts it: Robolectric gives the app no native library folder, which a device
 * always has and SoLoader.init reads. Each Robolectric test is a new start of the app in the same JVM, so the
 * database that the last start left in AppDatabase's companion, and the screens that AppCompatDelegate keeps, are
 * let go, as a new process would.
 * robolectric.properties makes this the application of every test.
 */
public class HostApp extends PhotoGuardApp {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getFilesDir(), "lib").getAbsolutePath();
        AppDatabase.Companion.clearSharedInstance();
        // The screens of the last start, which AppCompatDelegate keeps to apply a night-mode change to.
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The device's hardware key store (fingerprint unlock keeps its key there), which Robolectric does not give.
        StandInKeyStore.install();
        super.onCreate();
    }
}
