/*
 * Wraps a delegate a_2 so that the first result of its get() is cached and returned on every later
 * call. wrap avoids wrapping twice. get() uses double-checked locking on volatile fields.
 * checkSameResult rejects a re-entrant get() that cached a different value while the delegate was
 * still running.
 */
package app.inject;

import wi.a_2;

public final class SingletonProvider<T> implements a_2<T> {
    /**
     * A private sentinel distinct from every real value, including null, so a delegate that
     * returns null still counts as cached.
     */
    private static final Object UNINITIALIZED = new Object();
    /**
     * Cleared after the first successful get so that the delegate can be garbage collected.
     */
    private volatile a_2<T> delegate;
    private volatile Object instance;

    private SingletonProvider(a_2<T> delegate) {
        this.instance = UNINITIALIZED;
        this.delegate = delegate;
    }

    public static <P extends a_2<T>, T> a_2<T> wrap(P delegate) {
        Checks.assertNotNull(delegate);
        if (delegate instanceof SingletonProvider) {
            return delegate;
        }
        return new SingletonProvider<>(delegate);
    }

    /**
     * Example: an inner recursive call caches A and the outer call then gets B; A != B throws,
     * while A == B, or an uninitialized first argument, returns B.
     */
    public static Object checkSameResult(Object result1, Object result2) {
        if (result1 == UNINITIALIZED || result1 == result2) {
            return result2;
        }
        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + result1 + " & " + result2 + ". This is likely due to a circular dependency.");
    }

    // Double-checked lazy initialization; the delegate is dropped once its value is cached
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Re-read under the lock, since another thread may have cached a value between the
                // unsynchronized check and acquiring the monitor.
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.delegate.get();
                    // this.instance is passed rather than assumed uninitialized, because a
                    // recursive get() inside the delegate may already have stored a value.
                    this.instance = checkSameResult(this.instance, result);
                    this.delegate = null;
                }
            }
        }
        return (T) result;
    }
}
