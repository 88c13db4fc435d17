/*
 * Lists albums as targets to pick. Each row shows the name in a normal typeface, the media count
 * with a plural label, and either a folder icon or a rounded cover thumbnail, and a tap reports
 * the album's id and name to the AlbumPickerListener. Rows come from the list given through
 * setAlbums. An album with a hashed password shows the lock icon, and one without a cover shows
 * the plain folder icon. Any other row loads its cover item's file name through ImageLoader.
 */
package app.ui.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.evnemex.extensions.glide.ImageLoader;
import com.evnemex.photoguard.R;

import app.secure.ImageExporter;
import app.secure.ImageSource;
import app.secure.VideoImageSource;

import app.vault.AppUtils;

import java.util.List;

import model.AlbumEntry;
import model.MediaItem;
import model.PhotoItem;

public class MoveAlbumPickerAdapter extends RecyclerView.Adapter<MoveAlbumPickerAdapter.MoveAlbumPickerHolder> {

    private List<AlbumEntry> albums;
    private AlbumPickerListener listener;

    public MoveAlbumPickerAdapter(AlbumPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public MoveAlbumPickerHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.bottom_dialog_move_to_album_adapter, parent, false);
        return new MoveAlbumPickerHolder(v);
    }

    @Override
    public void onBindViewHolder(MoveAlbumPickerHolder holder, int position) {
        final AlbumEntry entry = albums.get(position);
        holder.nameText.setText(entry.getAlbum().getName());
        // The typeface is reset on every bind so no style carries over to a recycled row.
        holder.nameText.setTypeface(null, Typeface.NORMAL);

        // The media count selects the plural string, for example 0 or 3 may use a different form
        // than 1, and the number goes into mediaCountText.
        holder.itemsText.setText(holder.itemsText.getResources().getQuantityString(R.plurals.items,entry.getAlbum().getMediaCount()));
        holder.mediaCountText.setText(String.valueOf(entry.getAlbum().getMediaCount()));
        // Checked before the cover, so a password-protected album never shows its cover image.
        if (entry.getAlbum().getHashedPassword() != null){
            holder.lastPicThumbnail.setVisibility(View.GONE);
            holder.folderThumbnail.setVisibility(View.VISIBLE);
            holder.folderThumbnail.setImageResource(R.drawable.ic_album_lock_icon_circular);
        }else if (entry.getCover() == null){
            holder.lastPicThumbnail.setVisibility(View.GONE);
            holder.folderThumbnail.setVisibility(View.VISIBLE);
            holder.folderThumbnail.setImageResource(R.drawable.ic_album_icon_circular);
        }else{
            holder.folderThumbnail.setVisibility(View.GONE);
            holder.lastPicThumbnail.setVisibility(View.VISIBLE);
            MediaItem coverItem = entry.getCover();
            ImageSource imageSource;
            // Any cover that is not a PhotoItem is loaded as a video frame source.
            if (coverItem instanceof PhotoItem)
                imageSource = new ImageExporter(coverItem.getFileName());
            else
                imageSource = new VideoImageSource(coverItem.getFileName());

            // Covers load with Glide's disk cache turned off, then are center-cropped and rounded
            // to a 4 dp radius converted to pixels for the current display density.
            ImageLoader.with(holder.lastPicThumbnail.getContext())
                    .load(imageSource)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new CenterCrop(), new RoundedCorners(AppUtils.dpToPx(4,holder.lastPicThumbnail.getContext())))
                    .into(holder.lastPicThumbnail);

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry captured at bind time supplies the reported id and name.
                listener.onAlbumPicked(entry.getAlbum().getId(),entry.getAlbum().getName());
            }
        });


    }


    public void setAlbums(List<AlbumEntry> albums) {
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return albums != null ? albums.size() : 0;
    }

    class MoveAlbumPickerHolder extends RecyclerView.ViewHolder {
        TextView itemsText;
        ImageView lastPicThumbnail;
        ImageView folderThumbnail;
        TextView nameText;
        TextView mediaCountText;

        public MoveAlbumPickerHolder(View itemView) {
            super(itemView);
            lastPicThumbnail = itemView.findViewById(R.id.album_last_pic_thumbnail);
            folderThumbnail = itemView.findViewById(R.id.album_folder_thumbnail);
            nameText = itemView.findViewById(R.id.album_name_txt);
            mediaCountText = itemView.findViewById(R.id.album_media_count);
            itemsText = itemView.findViewById(R.id.items_txt_view);
        }
    }

    public interface AlbumPickerListener {
        void onAlbumPicked(int albumId, String albumName);
    }
}
