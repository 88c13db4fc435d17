package app.collections

/**
 * A base class to simplify implementing iterators so that implementations only have to implement [computeNext]
 * to implement the iterator, calling [done] when the iteration is complete.
 */
public abstract class AbstractIterator<T>() : Iterator<T> {
    /**
     * NotReady means the next element is unknown, Ready holds one, Done ends iteration and Failed
     * sticks after computeNext throws.
     */
    private var state = State.NotReady
    private var next: T? = null

    override fun hasNext(): Boolean {
        // After computeNext has thrown, every later hasNext or next throws
        // IllegalArgumentException.
        require(state != State.Failed)
        return when (state) {
            State.Done -> false
            State.Ready -> true
            else -> tryToComputeNext()
        }
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Makes the following hasNext compute a fresh element; the old value stays in next until
        // overwritten.
        state = State.NotReady
        // State, not a null check, marks availability, so null is a valid element when T is
        // nullable.
        @Suppress("UNCHECKED_CAST")
        return next as T
    }

    private fun tryToComputeNext(): Boolean {
        state = State.Failed // if computeNext throws an exception, stay failed
        computeNext()
        // True only if computeNext called setNext.
        return state == State.Ready
    }

    /**
     * Implements the iteration logic and should call [setNext] or [done] methods to record
     * the next item in iteration or the completion of the iteration respectively.
     *
     * Called by [hasNext] or [next] methods when the next item in iteration needs to be determined.
     */
    protected abstract fun computeNext()

    /**
     * Sets the next [value] in iteration and records that there is the [next] element.
     *
     * Only call this method inside the implementation of the [computeNext] method.
     */
    protected fun setNext(value: T): Unit {
        next = value
        state = State.Ready
    }

    /**
     * Records the completion of the iteration and that there is no [next] element.
     *
     * Only call this method inside the implementation of the [computeNext] method.
     */
    protected fun done(): Unit {
        state = State.Done
    }
}

private enum class State {
    Ready,
    NotReady,
    Done,
    Failed
}
