/*
 * Forwards an error and its log target to CrashLogger in one static call.
 */
package app.util;

public final class ErrorReporter {

    public static final void report(LogTarget<?> logTarget, Throwable error) {
        CrashLogger.log(logTarget, error);
    }
}
