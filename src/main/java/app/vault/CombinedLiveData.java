/*
 * Merges two LiveData sources into one value through a caller-supplied combiner. combineSources
 * registers both sources on a MediatorLiveData. Each update stores the latest value for its side,
 * and the combiner runs only once the other side holds a non-null value. As a result, nothing is
 * emitted until both sources have delivered non-null values.
 */
package app.vault;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

public class CombinedLiveData<T1, T2, R> extends MediatorLiveData<R>
{
    private T1 first;
    private Combiner<T1, T2, R> combiner;
    private T2 second;
    
    private CombinedLiveData(final Combiner<T1, T2, R> combiner) {
        this.combiner = combiner;
    }
    
    public static <T1, T2, R> LiveData<R> combineSources(final LiveData<T1> firstSource, final LiveData<T2> secondSource, final Combiner<T1, T2, R> combiner) {
        final CombinedLiveData<T1, T2, R> mediator = new CombinedLiveData<>(combiner);
        // MediatorLiveData observes these sources only while the returned LiveData has active
        // observers.
        mediator.addSource(firstSource, value -> setFirstValue(mediator, value));
        mediator.addSource(secondSource, value -> setSecondValue(mediator, value));
        return mediator;
    }
    
    private static <T1, T2, R> void setFirstValue(final CombinedLiveData<T1, T2, R> combinedLiveData, final T1 first) {
        combinedLiveData.first = first;
        // Once both sides are set, a later null from one source is stored and still passed to the
        // combiner, because only the other side is checked.
        if (combinedLiveData.second != null) {
            combinedLiveData.updateCombined();
        }
    }
    
    private static <T1, T2, R> void setSecondValue(final CombinedLiveData<T1, T2, R> combinedLiveData, final T2 second) {
        combinedLiveData.second = second;
        if (combinedLiveData.first != null) {
            combinedLiveData.updateCombined();
        }
    }
    
    private void updateCombined() {
        this.setValue(this.combiner.combine(this.first, this.second));
    }
    
    public interface Combiner<T1, T2, R>
    {
        R combine(final T1 first, final T2 second);
    }
}
