/*
 * Builds the shared settings screen: it loads the preference XML into the "AppPreferences" file,
 * sets summaries from the stored lock type, and wires each preference to a listener that opens
 * another activity or updates stored state. Turning vault recovery on is refused when toggled. The
 * switch is checked later by onRecoveryKeyCreated, after createVaultRecoveryKeyAndSend calls back,
 * or by enableRecovery, reached through onActivityResult2 once the sign-in flow reports back.
 * Turning it off clears the stored recovery key material at once.
 */
package albums;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.vault.ActivityResultCallback;
import app.vault.VaultRecoveryUtilsKt;

import dialogs.SetupVaultRecoveryDialogFragment;
import dialogs.VerifyEmailDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.evnemex.EvneMexApp;
import com.evnemex.activities.BreakInAlertsActivity;
import com.evnemex.activities.FakeVaultPreferenceActivity;
import com.evnemex.activities.PrivacyPolicyActivity;
import com.evnemex.activities.PrivateCloudActivity;
import com.evnemex.activities.SettingsActivity;
import com.evnemex.activities.TermsActivity;
import com.evnemex.activities.ThirdPartySoftwareActivity;
import com.evnemex.photoguard.R;

import lock.LockType;

/**
 * Settings screen shared by subclasses, which call super.onCreatePreferences first and then add
 * their own preferences. Results for requests 1000 and 1001 arrive through
 * onActivityResult2.
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat implements ActivityResultCallback {

    /**
     * Held as a field so the change listener, its creation callback and enableRecovery (reached
     * from onActivityResult2) all update the same switch after onCreatePreferences returns; it
     * stays null until onCreatePreferences has run.
     */
    SwitchPreferenceCompat vaultRecoveryPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The name must be set before addPreferencesFromResource so the inflated preferences read
        // and persist their values in the same "AppPreferences" file that prefs reads below,
        // keeping keys such as "enable_vault_recovery" in step with what the listener writes.
        getPreferenceManager().setSharedPreferencesName("AppPreferences");
        addPreferencesFromResource(R.xml.app_preferences);

        final SharedPreferences prefs = EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        final LockType lockType = LockType.fromValue(prefs.getInt("lock_type", -1));

        vaultRecoveryPref = (SwitchPreferenceCompat) findPreference("enable_vault_recovery");
        // The checked summary ends with ", " plus the signed-in user's email, while the unchecked
        // one just ends with a period; both embed the lock type's display name in the string
        // resource.
        if (vaultRecoveryPref.isChecked()) {
            vaultRecoveryPref.setSummary(String.format("%s, %s", getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, lockType.getDisplayName()), FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        } else {
            vaultRecoveryPref.setSummary(String.format("%s.", getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, lockType.getDisplayName())));
        }
        // When this flag is true at creation time, the verification dialog is shown again with the
        // stored address, or with "no email" if none was saved.
        if (prefs.getBoolean("KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION", false)) {
            showEmailVerificationDialog(prefs.getString("KEY_EMAIL_ADDRESS", "no email"));
        }
        vaultRecoveryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isToBeEnabled = (Boolean)newValue;
                // Returning false in both enable branches keeps the switch off for now; it is
                // checked only when key creation calls back, or after sign-in when request 1001
                // returns RESULT_OK in onActivityResult2.
                if (isToBeEnabled) {
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        showSignInDialog();
                    } else {
                        VaultRecoveryUtilsKt.createVaultRecoveryKeyAndSend(requireContext(), () -> onRecoveryKeyCreated(lockType));
                    }
                    return false;
                } else {
                    // Disabling writes false and stores null for the three key strings, which
                    // SharedPreferences treats as removing them; apply commits asynchronously, and
                    // returning true lets the switch persist its unchecked state.
                    final SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("enable_vault_recovery", false);
                    prefsEditor.putString("KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY", null);
                    prefsEditor.putString("KEY_HASHED_RECOVERY_KEY_ENCRYPTION_KEY", null);
                    prefsEditor.putString("KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY", null);
                    prefsEditor.apply();

                    vaultRecoveryPref.setSummary(String.format("%s.", getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, lockType.getDisplayName())));
                    return true;
                }
            }
            // Sets the same checked state and summary as enableRecovery, but uses the lock type
            // captured when the screen was built and logs no analytics event.
            private void onRecoveryKeyCreated(final LockType lockType) {
                vaultRecoveryPref.setChecked(true);

                vaultRecoveryPref.setSummary(String.format("%s, %s", getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, lockType.getDisplayName()), FirebaseAuth.getInstance().getCurrentUser().getEmail()));
                Toast.makeText(getContext(), getString(R.string.account_recovery_set), Toast.LENGTH_LONG).show();
            }
        });

        Preference fakeVaultPref = findPreference("fake_vault_pref");
        fakeVaultPref.setSummary(getString(R.string.fake_vault_desc, lockType.getDisplayName()));
        fakeVaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent fakeVaultIntent = new Intent(getActivity(), FakeVaultPreferenceActivity.class);
                getActivity().startActivity(fakeVaultIntent);
                // Returning true marks the click as handled; the same pattern applies to the other
                // click listeners below.
                return true;
            }
        });

        Preference breakInPref = findPreference("break_in_alerts_pref");
        breakInPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent breakInIntent = new Intent(getActivity(), BreakInAlertsActivity.class);
                getActivity().startActivity(breakInIntent);
                return true;
            }
        });

        Preference privateCloudPref = findPreference("private_cloud_pref");
        privateCloudPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent privateCloudIntent = new Intent(getActivity(), PrivateCloudActivity.class);
                getActivity().startActivity(privateCloudIntent);
                return true;
            }
        });

        // When the app instance reports itself unlocked, the premium and lock categories are
        // hidden.
        if (EvneMexApp.Companion.requireInstance().isUnlocked()) {
            PreferenceCategory premiumCategory = (PreferenceCategory) findPreference("premium_pref_category");
            PreferenceCategory lockCategory = (PreferenceCategory) findPreference("lock_category");

            premiumCategory.setVisible(false);
            lockCategory.setVisible(false);
        }

        SwitchPreferenceCompat enableDarkThemePref = (SwitchPreferenceCompat) findPreference("enable_dark_theme_pref");
        enableDarkThemePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean enableDarkTheme = (boolean)o;
                // The new value is stored through the app instance first, and then the host's
                // AppCompat delegate re-applies day/night mode; the cast requires the host
                // activity to be a SettingsActivity.
                EvneMexApp.Companion.requireInstance().setDarkThemeEnabled(enableDarkTheme);
                ((SettingsActivity)getActivity()).getDelegate().applyDayNight();
                return true;
            }
        });

        SwitchPreferenceCompat allowScreenshotPref = (SwitchPreferenceCompat) findPreference("allow_screenshots_pref");
        allowScreenshotPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean shouldAllowScreenshot = (boolean) o;

                // reloads previous activity when toggling allow screenshot setting
                getActivity().getIntent().putExtra("SHOULD_RELOAD_PREV_ACTIVITY", true);
                getActivity().recreate();
                return true;
            }
        });

        Preference versionPref = findPreference("version_pref");
        // A fixed string, not read from the installed package information.
        versionPref.setSummary("3.0.9");

        Preference thirdPartyPref = findPreference("third_party_pref");
        thirdPartyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent thirdPartyIntent = new Intent(getActivity(), ThirdPartySoftwareActivity.class);
                startActivity(thirdPartyIntent);
                return true;
            }
        });
        Preference termsPref = findPreference("terms_pref");
        termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent termsIntent = new Intent(getActivity(), TermsActivity.class);
                startActivity(termsIntent);
                return true;
            }
        });
        Preference policyPref = findPreference("policy_pref");
        policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent policyIntent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                startActivity(policyIntent);
                return true;
            }
        });
    }

    /**
     * Reached only from onActivityResult2 after request 1001 succeeds and the key has been sent;
     * it reads the lock type fresh from prefs and logs a "vault_recovery" analytics event with
     * content "by settings".
     */
    private void enableRecovery() {
        vaultRecoveryPref.setChecked(true);

        final SharedPreferences prefs = EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        final LockType lockType = LockType.fromValue(prefs.getInt("lock_type", -1));

        vaultRecoveryPref.setSummary(String.format("%s, %s", getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, lockType.getDisplayName()), FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        Toast.makeText(getContext(), getString(R.string.account_recovery_set), Toast.LENGTH_LONG).show();

        Bundle params = new Bundle();
        params.putString("content", "by settings");
        FirebaseAnalytics.getInstance(EvneMexApp.Companion.requireInstance()).logEvent("vault_recovery", params);
    }

    private void showSignInDialog() {
        final SetupVaultRecoveryDialogFragment setupVaultRecoveryDialogFragment = new SetupVaultRecoveryDialogFragment();
        // Shown on the child fragment manager with no tag, so it is tied to this fragment's
        // lifecycle.
        setupVaultRecoveryDialogFragment.show(getChildFragmentManager(), null);
    }

    private void showEmailVerificationDialog(String email) {
        final VerifyEmailDialog verifyEmailDialog = new VerifyEmailDialog();

        final Bundle bundle = new Bundle();
        // The dialog receives the address as an argument under the same key name that the stored
        // preference uses.
        bundle.putString("KEY_EMAIL_ADDRESS", email);

        verifyEmailDialog.setArguments(bundle);
        verifyEmailDialog.show(getChildFragmentManager(), null);
    }

    /**
     * For request 1000, RESULT_OK shows the verification dialog with the email carried by data, so
     * data must be non-null then. For request 1001, RESULT_OK creates and sends the recovery key
     * and then calls enableRecovery, while result code 10 reopens the sign-in dialog. Every other
     * combination is ignored.
     */
    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                 showEmailVerificationDialog(data.getStringExtra("KEY_EMAIL_ADDRESS"));
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                VaultRecoveryUtilsKt.createVaultRecoveryKeyAndSend(requireContext(), () -> enableRecovery());
            } else if (resultCode == 10) {
                showSignInDialog();
            }
        }
    }
}
