package app.listener;

import viewholder.BaseViewHolder;

/**
 * The holder's data type must match D; single method allows lambdas.
 */
public interface Filter<D> {
    boolean accept(BaseViewHolder<D> holder);
}
