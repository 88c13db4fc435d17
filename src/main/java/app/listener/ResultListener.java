package app.listener;

import viewholder.BaseViewHolder;

/**
 * Single abstract method, so a lambda or method reference can implement this.
 */
public interface ResultListener<D> {
    void onResult(BaseViewHolder<D> holder);
}
