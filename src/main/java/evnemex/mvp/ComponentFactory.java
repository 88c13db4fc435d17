/*
 * Creates a matching view holder and controller for one component.
 */
package evnemex.mvp;

import android.view.LayoutInflater;

public interface ComponentFactory<VC extends ViewHolder, CC extends BaseController>
{
    VC createView(final LayoutInflater inflater);
    
    CC createController();
}
