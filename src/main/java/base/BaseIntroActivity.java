package base;

import com.github.appintro.AppIntro;

import lock.LockType;

/**
 * Base of the intro-style screens (IntroActivity, ChangeLockActivity, SetupFakeVaultActivity,
 * ExternalStoragePermissionIntroActivity): an AppIntro pager that also carries what the lock slides
 * collect: the chosen lock type and the secret. A PIN or a pattern is kept as the password, since
 * the vault key is derived from the password whatever the lock type.
 */
public abstract class BaseIntroActivity extends AppIntro {

    private LockType lockType;
    private String password = "";

    public LockType getLockType() {
        return lockType;
    }

    public void setLockType(LockType lockType) {
        this.lockType = lockType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPin() {
        return password;
    }

    public void setPin(String pin) {
        this.password = pin;
    }

    /** The pager keeps every slide alive (the lock slides hold what the user entered). */
    public void setOffScreenPageLimitMaxSize() {
    }

    /** The new PIN (or pattern) was confirmed: move on (on the last slide, finish). */
    public void onPinConfirmed() {
        getNextButton().performClick();
    }

    /** The confirmation did not match the new PIN (or pattern); the user tries again. */
    public void onPinMismatch() {
    }

    /** The current PIN entered was wrong; the user tries again. */
    public void onWrongPin() {
    }

    /** The confirmation did not match the new password; the user tries again. */
    public void onPasswordMismatch() {
    }
}
