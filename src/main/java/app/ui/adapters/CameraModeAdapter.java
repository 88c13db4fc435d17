/*
 * Shows a switcher with exactly two modes, photo at position 0 and video at position 1, and passes
 * the position of a tapped entry to the ModeListener given through setListener.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnemex.photoguard.R;

public class CameraModeAdapter extends RecyclerView.Adapter<CameraModeAdapter.ModeHolder> {

    private ModeListener listener;

    @Override
    public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.cam_mode_switcher_adapter, parent, false);
        return new ModeHolder(v);
    }

    @Override
    public void onBindViewHolder(ModeHolder holder, final int position) {
        // The labels follow the fixed count from getItemCount. Each of the two positions gets its
        // own string.
        if (position == 0)
            holder.modeText.setText(R.string.PHOTO);
        else if (position == 1)
            holder.modeText.setText(R.string.VIDEO);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured at bind time, so 0 means photo and 1 means video.
                // setListener must have been called before the first tap.
                listener.onModeSelected(position);
            }
        });

    }


    public void setListener(ModeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Must stay in step with the two labels set in onBindViewHolder. Any extra position would
        // get no label.
        return 2;
    }


    public class ModeHolder extends RecyclerView.ViewHolder {
        TextView modeText;

        public ModeHolder(View itemView) {
            super(itemView);
            modeText = itemView.findViewById(R.id.camera_mode_txt);
        }
    }

    public interface ModeListener {
        void onModeSelected(int position);
    }
}
