/*
 * Builds an informational dialog with no title whose text names the lock type currently saved in
 * the app preferences.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.photoguard.R
import lock.LockType

class LearnMoreVaultRecoveryDialog: DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        val inflater = LayoutInflater.from(context)
        val customView = inflater.inflate(R.layout.fragment_learn_more_vault_recovery, null)
        val ifIForgetTxtView = customView.findViewById<TextView>(R.id.vault_recovery_if_forget_txt)

        val sharedPref =
            context!!.getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
            )

        // The stored integer goes through LockType.fromValue, and its display name is formatted
        // into the recovery string. The code expects the value to resolve to a LockType, since the
        // !! below throws otherwise.
        var lockTypeVal = sharedPref.getInt("lock_type", -1) // -1 if type does not exist
        val type = LockType.fromValue(lockTypeVal)
        ifIForgetTxtView.text = getString(R.string.if_forget_vault_recovery, type!!.getDisplayName())

        builder.setView(customView)

        return builder.create()
    }
}
