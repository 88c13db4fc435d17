package app.util2;

import java.util.Locale;

/**
 * Collection of preconditions which throw an Exception if response do not match expectations
 */
public class Preconditions {
  /**
   * If the expression is false, throws an exception
   */
  public static void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
    if (!expression) {
      // Uses the default locale, unlike checkNotNullFormatted, so numbers in the message can
      // format differently on different devices.
      throw new IllegalArgumentException(String.format(errorMessageTemplate,
          errorMessageArgs));
    }
  }

  /**
   * Throws {@link NullPointerException} if {@code reference} is null
   */
  public static <T> T requireNonNullClass(T reference) {
    // getClass() throws NullPointerException on a null reference
    reference.getClass();
    // Returns the same reference so the check can be inlined in an assignment or argument.
    return reference;
  }

  /**
   * Throws {@link NullPointerException} if {@code reference} is null
   */
  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      // String.valueOf turns a null message into the text "null", so building the message never
      // throws.
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  /**
   * Throws {@link NullPointerException} if {@code reference} is null
   */
  public static <T> T checkNotNullFormatted(T reference, String errorMessageTemplate, Object... errorMessageArgs) {
    if (reference == null) {
      // Locale.US keeps the message text independent of the device locale.
      throw new NullPointerException(String.format(Locale.US, errorMessageTemplate, errorMessageArgs));
    }
    return reference;
  }
}
