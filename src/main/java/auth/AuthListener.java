package auth;

/** Host of the unlock screens (AuthActivity): checks the secret an auth screen collected. */
public interface AuthListener {
    /**
     * Checks the secret; a wrong one is reported back through view.onWrongPassword().
     *
     * @throws Exception when the check itself fails (not for a wrong secret).
     */
    void verifyPassword(String secret, AuthView view) throws Exception;
}
