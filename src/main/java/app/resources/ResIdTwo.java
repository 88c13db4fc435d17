/*
 * Exposes the content_main view ID from the generated R class as a constant.
 */
package app.resources;

import androidx.annotation.IdRes;

import com.evnemex.R;

public final class     ResIdTwo 

{

    @IdRes
    public static final int    resId = R.id.content_main;
    
}
