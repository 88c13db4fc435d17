/*
 * Precondition helpers that fail fast on null by throwing IllegalStateException naming the class,
 * a bare NullPointerException, or one with a caller-supplied message.
 */
package app.inject;

public final class Checks {
    public static <T> void checkSet(T instance, Class<T> cls) {
        if (instance == null) {
            throw new IllegalStateException(cls.getCanonicalName() + " must be set");
        }
    }

    public static <T> T assertNotNull(T t) {
        t.getClass();
        return t;
    }

    public static <T> T checkNotNullWithMessage(T object, String message) {
        if (object != null) {
            return object;
        }
        throw new NullPointerException(message);
    }
}
