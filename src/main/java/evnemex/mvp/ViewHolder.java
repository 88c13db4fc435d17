/*
 * Wraps a component's root view and exposes it as a container only when it is a ViewGroup.
 */
package evnemex.mvp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewHolder
{
    final View view;
    private ViewGroup container;
    
    public ViewHolder(final View view) {
        this.view = view;
        if (view instanceof ViewGroup) {
            this.container = (ViewGroup)view;
        }
    }
    
    protected Context getContext() {
        return this.view.getContext();
    }
    
    /**
     * The result is null when the root view is not a ViewGroup.
     */
    public ViewGroup getContainer() {
        return this.container;
    }
}
