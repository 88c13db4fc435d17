/*
 * Shows an informational dialog whose whole body is an inflated layout, with no title or buttons
 * set.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evnemex.photoguard.R;

public class LearnMorePrivateCloudDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated with no parent because the builder, not a container, takes
        // ownership of the view.
        View content = inflater.inflate(R.layout.learn_more_private_cloud, null);

        builder.setView(content);

        return builder.create();
    }
}
