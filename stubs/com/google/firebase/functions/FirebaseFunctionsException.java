// Stand-in for a callable function's error (com.google.firebase.functions.FirebaseFunctionsException):
// a message and a code; INTERNAL is what the app treats as an unexpected failure.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {

    public enum Code {
        INVALID_ARGUMENT,
        NOT_FOUND,
        PERMISSION_DENIED,
        FAILED_PRECONDITION,
        UNAUTHENTICATED,
        INTERNAL
    }

    private final Code code;

    FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
