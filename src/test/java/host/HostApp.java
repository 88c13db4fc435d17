package host;

import com.evnemex.photoguard.PhotoGuardApp;
import java.io.File;

/**
 * PhotoGuardApp as the device starts it: Robolectric gives the app no native library folder, which a device
 * always has and SoLoader.init reads. robolectric.properties makes this the application of every test.
 */
public class HostApp extends PhotoGuardApp {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getFilesDir(), "lib").getAbsolutePath();
        super.onCreate();
    }
}
