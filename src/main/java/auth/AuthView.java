package auth;

/** An unlock screen (PIN, pattern or password) as its host sees it. */
public interface AuthView {
    /** The secret entered was wrong: tell the user and let them try again. */
    void onWrongPassword();
}
