/*
 * Abstract base for intro slides that tells an optional listener when the host activity has been
 * created, while subclasses supply the slide policy and selection callbacks.
 */
package app.intro;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.github.appintro.SlideSelectionListener;

public abstract class IntroSlideFragment extends Fragment implements SlidePolicy, SlideSelectionListener {

    private OnCreatedListener onCreatedListener;

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(this.onCreatedListener != null)
            this.onCreatedListener.onCreated();
    }

    public interface OnCreatedListener {
        void onCreated();
    }

    /**
     * Must be set before onActivityCreated runs, or the callback is never delivered.
     */
    public void setListener(OnCreatedListener onCreatedListener) {
        this.onCreatedListener = onCreatedListener;
    }
}
