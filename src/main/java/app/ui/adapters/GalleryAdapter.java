/*
 * Binds a grid of photo and video thumbnails and keeps a multi-selection that the drag-select
 * library drives through its receiver callbacks. The selection is a list of adapter positions.
 * setSelected and deselectAll change it, animate the thumbnail inset of each affected cell, rebind
 * that cell when its animation ends, and report the new count to the GalleryListener. A long press
 * turns on selection mode and reports its position. After that, a tap toggles selection instead of
 * opening GalleryPagerDialogFragment at the tapped position. When private cloud sync is enabled in
 * the preferences and the app is not unlocked, each cell also shows a cloud status badge with
 * progress.
 */
package app.ui.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.evnemex.EvneMexApp;
import com.evnemex.photoguard.R;
import com.evnemex.views.CircleView;

import app.gallery.video.GalleryPagerDialogFragment;
import app.vault.AppUtils;

import app.secure.ImageExporter;
import com.evnemex.extensions.glide.ImageLoader;
import app.secure.VideoImageSource;

import java.util.ArrayList;
import java.util.List;

import model.Album;
import model.CloudStatus;
import model.MediaItem;
import model.PhotoItem;
import model.VideoItem;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MediaHolder> implements com.afollestad.dragselectrecyclerview.DragSelectReceiver {

    private List<MediaItem> items;
    /**
     * Holds adapter positions in the order they were selected. setSelected keeps a position from
     * being added twice.
     */
    private List<Integer> selectedPositions;
    /**
     * Set in onAttachedToRecyclerView. animateSelection, deselectAll and the long-click handler
     * all use it, so the adapter must be attached before any of them runs.
     */
    private RecyclerView recyclerView;

    private final GalleryListener listener;
    private Album album;
    private Fragment fragment;
    /**
     * Inset in pixels applied to all four sides of a selected thumbnail. It is the end value of
     * animateSelection, and onBindViewHolder uses the same literal 50.
     */
    private final int selectedMargin = 50;
    /**
     * Length of the selection animation in milliseconds. It is also the delay before the posted
     * full refreshes.
     */
    private final int animationDuration = 30;
    /**
     * Turned on by a long press and off by exitSelectionMode. It decides whether selection circles
     * show and whether a tap selects or opens the pager.
     */
    private boolean selectionMode = false;
    private SharedPreferences prefs;

    public GalleryAdapter(Fragment fragment, GalleryListener listener) {
        this.fragment = fragment;
        selectedPositions = new ArrayList<>();
        this.listener = listener;
        // Read on every bind for the private-cloud flag, so a change to the preference takes
        // effect on the next rebind.
        prefs = EvneMexApp.Companion.requireInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;
        // View type 0 is a photo and 1 is a video, matching getItemViewType.
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.adapter_item_grid_photo, parent, false);
                return new PhotoHolder(v);
            case 1:
                v = inflater.inflate(R.layout.adapter_item_grid_video, parent, false);
                return new VideoHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, final int i) {
        final MediaItem item = items.get(i);

        // The selected look is restored from selectedPositions on every bind, so a recycled cell
        // shows the right inset and check mark without replaying the animation.
        if (selectedPositions.contains(i)) {
            holder.checkView.setVisibility(View.VISIBLE);
            holder.circleView.setActivated(true);
            MarginLayoutParams params = (FrameLayout.LayoutParams) holder.thumbnail.getLayoutParams();
            int margin = 50;
            params.setMargins(margin, margin, margin, margin);
            holder.thumbnail.setLayoutParams(params);
        } else {
            holder.checkView.setVisibility(View.GONE);
            holder.circleView.setActivated(false);
            MarginLayoutParams params = (FrameLayout.LayoutParams) holder.thumbnail.getLayoutParams();
            // Resetting the inset to 0 is needed because a recycled holder may still carry the 50
            // px inset from a selected item.
            int margin = 0;
            params.setMargins(margin, margin, margin, margin);
            holder.thumbnail.setLayoutParams(params);
        }

        // Badges show only when the preference is on and the app reports it is not unlocked. In
        // every other case the badge is hidden.
        if (prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.Companion.requireInstance().isUnlocked()) {
            // Null is checked before the switch because switching on a null enum throws
            // NullPointerException. The waiting states show a clock icon and no progress bar.
            if (item.getCloudStatus() == null || item.getCloudStatus() == CloudStatus.WAITING_FOR_CONTENT_DOWNLOAD || item.getCloudStatus() == CloudStatus.WAITING_FOR_CONTENT_UPLOAD) {
                holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                holder.cloudActionImage.setImageResource(R.drawable.ic_round_schedule_24px);
                holder.progressBar.setVisibility(View.GONE);
                // Clearing the animation stops a rotate animation left on this recycled holder by
                // an earlier uploading or downloading bind.
                holder.progressBar.setAnimation(null);
            } else
                switch (item.getCloudStatus()) {
                    case FILE_SIZE_TOO_LARGE:
                    case DOWNLOAD_FAILURE:
                    case UPLOAD_FAILURE:
                        holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                        holder.cloudActionImage.setImageResource(R.drawable.ic_outline_cancel_24px);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressBar.setAnimation(null);
                        break;
                    case SYNCED:
                        // A synced item shows no badge at all.
                        holder.cloudStatusLayout.setVisibility(View.GONE);
                        break;
                    case UPLOADING:
                        holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                        if (item.getProgressPercentage() != null) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            // Upload progress is animated from the bar's current value to the new
                            // percentage over 300 ms, for example from 40 to 65, instead of
                            // jumping.
                            ObjectAnimator animation = ObjectAnimator.ofInt (holder.progressBar, "progress", item.getProgressPercentage());
                            animation.setDuration (300);
                            animation.start();
                            // The rotate animation is attached only when none is present, so
                            // repeated progress rebinds do not restart the spin.
                            if (holder.progressBar.getAnimation() == null)
                                holder.progressBar.setAnimation(AnimationUtils.loadAnimation(holder.progressBar.getContext(), R.anim.rotate));

                        } else {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        holder.cloudActionImage.setImageResource(R.drawable.ic_menu_upload_arrow);
                        break;
                    case DOWNLOADING:
                        holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                        if (item.getProgressPercentage() != null) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            // Download progress is set directly, without the 300 ms tween used for
                            // uploads.
                            holder.progressBar.setProgress(item.getProgressPercentage());
                            if (holder.progressBar.getAnimation() == null)
                                holder.progressBar.setAnimation(AnimationUtils.loadAnimation(holder.progressBar.getContext(), R.anim.rotate));
                        } else {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        holder.cloudActionImage.setImageResource(R.drawable.ic_menu_download_arrow);
                        break;
                }
        } else {
            holder.cloudStatusLayout.setVisibility(View.GONE);

        }


        // While an item is downloading, no thumbnail source is loaded. The else branch shows a
        // cloud placeholder instead.
        if (item.getCloudStatus() != CloudStatus.DOWNLOADING)
            switch (holder.getItemViewType()) {
                case 0:
                    // Photo thumbnails load through an ImageExporter built from the item's file
                    // name. A failed load shows ic_clear.
                    ImageExporter imageExporter = new ImageExporter(item.getFileName());
                    ImageLoader.with(holder.thumbnail.getContext())
                            .load(imageExporter)
                            .error(R.drawable.ic_clear)
                            .centerCrop()
                            .into(holder.thumbnail);
                    break;
                case 1:
                    // Video thumbnails load through a VideoImageSource, and the video holder also
                    // gets the duration text.
                    VideoImageSource videoImageSource = new VideoImageSource(item.getFileName());
                    ImageLoader.with(holder.thumbnail.getContext())
                            .load(videoImageSource)
                            .error(R.drawable.ic_clear)
                            .centerCrop()
                            .into(holder.thumbnail);
                    ((VideoHolder) holder).durationText.setText(AppUtils.formatDuration(((VideoItem) item).getDuration(),false));
                    break;
            }
        else {
            // Clearing cancels any pending load for this recycled view, so a late result cannot
            // replace the placeholder.
            ImageLoader.with(holder.thumbnail.getContext()).clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.ic_outline_cloud_custom_24px);
            // Both casts are guarded here because this branch runs for either view type.
            if (holder instanceof VideoHolder && item instanceof VideoItem)
                ((VideoHolder) holder).durationText.setText(AppUtils.formatDuration(((VideoItem) item).getDuration(),false));
        }

        // The circle's visibility follows the adapter-wide mode, so every visible cell needs a
        // rebind after the mode changes.
        if (selectionMode)
            holder.selectCircleLayout.setVisibility(View.VISIBLE);
        else
            holder.selectCircleLayout.setVisibility(View.GONE);


    }

    /**
     * Only the flag changes. The selection circles stay visible until the cells are rebound.
     */
    public void exitSelectionMode() {
        this.selectionMode = false;
    }


    public void setAlbum(Album album) {
        this.album = album;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setItems(List<MediaItem> items) {
        this.items = items;
    }

    @Override
    public boolean isIndexSelectable(int position) {
        // Every position may be drag-selected.
        return true;
    }

    @Override
    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    // Animates the thumbnail margin in or out, then rebinds the item
    private void animateSelection(final int position, final boolean select) {
        // Returns null when the cell is not laid out. In that case no animation runs, and the cell
        // picks up its state from onBindViewHolder later.
        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            final View view = holder.itemView.findViewById(R.id.image);
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    MarginLayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    // The inset grows from 0 to selectedMargin when selecting and shrinks back
                    // when deselecting. For example, an interpolatedTime of 0.5 gives (int)(0.5 *
                    // 50) = 25 px either way.
                    int margin = (int) ((select ? interpolatedTime : 1 - interpolatedTime) * selectedMargin);
                    params.setMargins(margin, margin, margin, margin);
                    view.setLayoutParams(params);
                }
            };


            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(animationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Rebinding at the end hands the final state to onBindViewHolder. That call
                    // also sets the check mark and circle, which the animation does not touch.
                    notifyItemChanged(position);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animation);
        }

    }

    @Override
    public void setSelected(int position, boolean selected) {
        // Each branch acts only on a real change, so repeated drag callbacks do not re-animate.
        // The listener still gets the count on every call.
        if (selected && !selectedPositions.contains(position)) {
            selectedPositions.add(position);
            animateSelection(position, true);
        } else if (!selected && selectedPositions.contains(position)) {
            // The cast to Integer makes this remove(Object), which deletes by value. For example,
            // with [3, 7], remove((Integer) 3) leaves [7], while remove(3) would be an index and
            // throw.
            selectedPositions.remove((Integer) position);
            animateSelection(position, false);
        }

        if (listener != null)
            listener.onSelectionChanged(selectedPositions.size());
    }

    public void deselectAll() {

        // With nothing selected, nothing is animated and the listener is not called. A full
        // refresh is posted after animationDuration instead.
        if (selectedPositions.isEmpty()) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            }, animationDuration);
            return;
        }
        // Walks backward, using remove(int) by index, which returns the removed position to
        // animate out. Each removal leaves the lower indices still valid.
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            animateSelection(selectedPositions.remove(i), false);
        }

        if (listener != null)
            listener.onSelectionChanged(0);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    // Stable id built from the item's class name and its id
    @Override
    public long getItemId(int position) {
        // The simple class name keeps a photo and a video with the same id apart, for example
        // "PhotoItem.12" and "VideoItem.12", before the string is hashed into a long.
        return String.format("%s.%s", items.get(position).getClass().getSimpleName(), items.get(position).getId()).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof PhotoItem)
            return 0;
        if (items.get(position) instanceof VideoItem)
            return 1;
        return -1;
    }

    public Album getAlbum() {
        return album;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public MediaItem[] getSelectedItems() {
        List<MediaItem> selected = new ArrayList<>();

        for (Integer pos : selectedPositions) {
            // Negative entries are skipped. The other positions index into the current list in
            // selection order.
            if (pos < 0)
                continue;
            selected.add(items.get(pos));
        }
        return selected.toArray(new MediaItem[selected.size()]);
    }

    /**
     * Holds the views and click handling shared by both layouts, so both layouts need every id
     * looked up here.
     */
    public class MediaHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final CircleView circleView;
        final View checkView;
        final ImageView cloudActionImage;
        final FrameLayout selectCircleLayout;
        final View cloudStatusLayout;
        final ProgressBar progressBar;

        public MediaHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image);
            circleView = itemView.findViewById(R.id.circle_view);
            checkView = itemView.findViewById(R.id.check);
            selectCircleLayout = itemView.findViewById(R.id.select_item_circle_layout);
            cloudStatusLayout = itemView.findViewById(R.id.cloud_status_layout);
            progressBar = itemView.findViewById(R.id.progressBar);
            cloudActionImage = itemView.findViewById(R.id.cloud_action_img);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode, a tap flips the tapped position through setSelected,
                    // which animates the cell and notifies the listener.
                    if (selectionMode)
                        getOuter().setSelected(getBindingAdapterPosition(), !selectedPositions.contains(getBindingAdapterPosition()));
                    else {
                        // Outside selection mode, the pager dialog opens at the tapped position
                        // with the album passed as a Parcelable.
                        Bundle args = new Bundle();
                        args.putInt("position", getBindingAdapterPosition());
                        args.putParcelable("album", album);


                        FragmentTransaction fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                        GalleryPagerDialogFragment newFragment = GalleryPagerDialogFragment.Companion.newInstance();

                        newFragment.setArguments(args);


                        // The dialog is shown only while the host fragment is resumed. Otherwise
                        // the tap does nothing.
                        if (fragment.isResumed())
                            newFragment.show(fragmentTransaction, "Galley Pager");
                    }
                }
            });


            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongPressed(getBindingAdapterPosition());
                    // The full refresh is posted after animationDuration, while selectionMode is
                    // set right away below. So when the refresh runs, every cell binds with its
                    // selection circle visible.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    }, animationDuration);
                    selectionMode = true;
                    return true;
                }
            });
        }

        /**
         * Gives the click listener the enclosing adapter for the call to setSelected.
         */
        final GalleryAdapter getOuter() {
            return GalleryAdapter.this;
        }
    }


    public class PhotoHolder extends MediaHolder {
        PhotoHolder(View itemView) {
            super(itemView);
        }


    }

    public class VideoHolder extends MediaHolder {
        final TextView durationText;

        VideoHolder(View itemView) {
            super(itemView);
            // Only the video layout has this view, which is why only VideoHolder looks it up.
            durationText = itemView.findViewById(R.id.txt_video_duration);
        }
    }

    public interface GalleryListener {
        void onSelectionChanged(int numSelected);

        void onItemLongPressed(int position);
    }


}
