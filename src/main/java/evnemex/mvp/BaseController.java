/*
 * Base for controllers that hold one view holder and hand it out only while it and its root view
 * exist.
 */
package evnemex.mvp;

import android.content.Context;

import callback.ViewCallback;

public abstract class BaseController<VC extends ViewHolder>
{
    private VC view;
    
    protected Context getContext() {
        final VC view = this.view;
        if (view != null) {
            return view.getContext();
        }
        return null;
    }
    
    protected VC getView() {
        return this.view;
    }
    
    public void setView(final VC view) {
        this.view = view;
    }
    
    /**
     * A null callback, a missing holder or a holder with no root view means the callback is
     * skipped.
     */
    protected void withView(final ViewCallback<VC> callback) {
        if (callback != null) {
            final VC view = this.view;
            if (view != null && view.view != null) {
                callback.onView(view);
            }
        }
    }
}
