// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here: a plain
// ad source that never fills. Only the members the app calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Reports every load as failed, on the main thread and after the caller returns, as a real load would. */
public final class AdLoads {
    private AdLoads() {
    }

    public interface FailureReceiver {
        void onFailed(LoadAdError error);
    }

    public static void reportNoFill(FailureReceiver receiver) {
        new Handler(Looper.getMainLooper()).post(() -> receiver.onFailed(LoadAdError.noFill()));
    }
}
