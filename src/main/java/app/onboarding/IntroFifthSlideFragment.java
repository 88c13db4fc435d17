/*
 * Confirm step of lock setup: it shows a confirm fragment in its child container and forwards
 * policy and selection callbacks to it. The fragment comes from the creation slide, which calls
 * showConfirmSlide.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import app.intro.IntroSlideFragment;

import com.evnemex.photoguard.R;

public class IntroFifthSlideFragment extends IntroSlideFragment {

    /**
     * Null until showConfirmSlide runs, and every forwarding method dereferences it.
     */
    public IntroSlideFragment delegate;

    public IntroFifthSlideFragment() { }

    @Override
    public boolean isPolicyRespected() {
        return delegate.isPolicyRespected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_fifth_slide_placeholder, container, false);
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

    public void showConfirmSlide(IntroSlideFragment delegate) {
        FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        // Replace drops any earlier confirm fragment, so switching lock types leaves only the
        // matching one.
        beginTransaction.replace(R.id.place_holder_confirm_layout, delegate);
        beginTransaction.commit();
        this.delegate = delegate;
    }
}
