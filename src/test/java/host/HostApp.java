package host;

import com.evnemex.data.AppDatabase;
import com.evnemex.photoguard.PhotoGuardApp;
import java.io.File;

/**
 * PhotoGuardApp as the device starts it: Robolectric gives the app no native library folder, which a device
 * always has and SoLoader.init reads. Each Robolectric test is a new start of the app in the same JVM, so the
 * database that the last start left in AppDatabase's companion is let go, as a new process would.
 * robolectric.properties makes this the application of every test.
 */
public class HostApp extends PhotoGuardApp {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getFilesDir(), "lib").getAbsolutePath();
        AppDatabase.Companion.clearSharedInstance();
        // The device's hardware key store (fingerprint unlock keeps its key there), which Robolectric does not give.
        StandInKeyStore.install();
        super.onCreate();
    }
}
