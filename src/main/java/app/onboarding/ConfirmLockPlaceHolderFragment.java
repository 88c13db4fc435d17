/*
 * Hosts the lock-creation step of onboarding: a chosen creation fragment is shown in a child
 * container, and the slide callbacks are forwarded to it. showCreateSlide installs the delegate.
 * It also finds the confirm slide through the hosting activity and gives it the confirm fragment
 * that matches the delegate's type. The policy and selection calls then reach whatever fragment
 * was installed last.
 */
package app.onboarding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.intro.IntroSlideFragment;
import app.intro.password.ConfirmPasswordSlide;
import app.intro.password.CreatePasswordSlide;
import pattern.PatternConfirmFragment;
import pattern.PatternSetupFragment;
import app.intro.pin.IntroConfirmPinFragment;
import app.intro.pin.IntroCreatePinFragment;

import com.evnemex.EvneMexApp;
import com.evnemex.photoguard.R;
import com.evnemex.photoguard.activities.ChangeLockActivity;
import com.evnemex.photoguard.activities.IntroActivity;

public class ConfirmLockPlaceHolderFragment extends IntroSlideFragment {

    /**
     * Null until showCreateSlide runs. The slide callbacks below dereference it.
     */
    public IntroSlideFragment delegate;

    public ConfirmLockPlaceHolderFragment() { }

    /**
     * Relaunches the app from scratch. It builds a task-clearing intent for the package's launch
     * activity, starts it, then ends the current process with exit code 0.
     */
    public static void restartApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    @Override
    public boolean isPolicyRespected() {
        return delegate.isPolicyRespected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_fourth_slide_placeholder, container, false);
    }

    @Override
    public void onSlideDeselected() {
        delegate.onSlideDeselected();
    }

    @Override
    public void onSlideSelected() {
        delegate.onSlideSelected();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        delegate.onUserIllegallyRequestedNextPage();
    }

    /**
     * Maps the creation fragment to its confirm counterpart: pattern setup gives pattern confirm,
     * create PIN gives confirm PIN, create password gives confirm password. Any other delegate
     * type is still shown here, but no confirm fragment is installed.
     */
    public void showCreateSlide(IntroSlideFragment delegate) {
        IntroFifthSlideFragment fifthSlideFragment = null;
        if (getActivity() instanceof IntroActivity) {
            fifthSlideFragment = ((IntroActivity)getActivity()).getFifthLockPlaceHolderFragment();
        } else if (getActivity() instanceof ChangeLockActivity) {
            fifthSlideFragment = ((ChangeLockActivity)getActivity()).getFifthSlide();
        } else {
            // Only IntroActivity and ChangeLockActivity can supply the confirm slide. In any other
            // host, the user is told, the exception is recorded and the app restarts. The return
            // leaves this.delegate unchanged.
            Toast.makeText(EvneMexApp.Companion.requireInstance(), "An unexpected error has occurred, please try again", Toast.LENGTH_LONG).show();
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.recordException(new IllegalStateException(String.format("ConfirmLockPlaceHolderFragment is null because: %s", getActivity())));
            restartApp(EvneMexApp.Companion.requireInstance());
            return;
        }

        if (delegate instanceof PatternSetupFragment) {
            fifthSlideFragment.showConfirmSlide(new PatternConfirmFragment());
        } else if (delegate instanceof IntroCreatePinFragment){
            fifthSlideFragment.showConfirmSlide(new IntroConfirmPinFragment());
        }
        else if (delegate instanceof CreatePasswordSlide){
            fifthSlideFragment.showConfirmSlide(new ConfirmPasswordSlide());
        }
        FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        // Replace swaps out any creation fragment shown earlier, so the container holds one
        // delegate at a time.
        beginTransaction.replace(R.id.place_holder_layout, delegate);
        beginTransaction.commit();
        // Assigned only after both slides are set up, so the forwarding callbacks above reach the
        // newly shown fragment.
        this.delegate = delegate;
    }
}
