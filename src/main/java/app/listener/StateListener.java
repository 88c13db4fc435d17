package app.listener;

import viewholder.BaseViewHolder;

/**
 * Two boolean flags share one callback, so argument order matters to implementers.
 */
public interface StateListener<D> {
    void onStateChanged(BaseViewHolder<D> holder, boolean leaveOrBoth, boolean checkStateChanged);
}
