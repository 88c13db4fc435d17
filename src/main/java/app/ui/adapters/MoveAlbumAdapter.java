/*
 * Lists albums as targets to pick. Each row shows the album name, its media count with a plural
 * label, and a thumbnail, and a tap reports the album's id and name to the AlbumPickListener. Rows
 * come from the list given through setAlbums. A locked album, or one with neither a cover path nor
 * a cover thumbnail, shows a circular folder icon. Every other row loads its cover item's file
 * path into the thumbnail through ImageLoader.
 */
package app.ui.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.c0_2;
import com.bumptech.glide.load.resource.bitmap.k_2;
import com.evnemex.photoguard.R;

import imaging.ImageExporter;
import imaging.ImageLoader;
import imaging.ImageSource;
import imaging.VideoImageSource;

import app.vault.AppUtils;

import java.util.List;

import model.AlbumEntry;
import model.MediaItem;
import model.PhotoItem;

public class MoveAlbumAdapter extends RecyclerView.Adapter<MoveAlbumAdapter.MoveAlbumHolder> {

    private List<AlbumEntry> albums;
    private AlbumPickListener listener;

    public MoveAlbumAdapter(AlbumPickListener listener) {
        this.listener = listener;
    }

    @Override
    public MoveAlbumHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.bottom_dialog_move_to_album_adapter, parent, false);
        return new MoveAlbumHolder(v);
    }

    @Override
    public void onBindViewHolder(MoveAlbumHolder holder, int position) {
        final AlbumEntry entry = albums.get(position);
        holder.nameText.setText(entry.getAlbum().getName());
        // Highlighted albums are shown in italics. The else branch resets recycled rows back to
        // normal.
        if (entry.getAlbum().isHighlighted())
            holder.nameText.setTypeface(null, Typeface.ITALIC);
        else
            holder.nameText.setTypeface(null, Typeface.NORMAL);

        // The count picks the plural form of R.plurals.items, for example 1 gives the singular
        // string and 5 the plural one. The number itself goes into mediaCountText.
        holder.itemsText.setText(holder.itemsText.getResources().getQuantityString(R.plurals.items,entry.getAlbum().getMediaCount()));
        holder.mediaCountText.setText(String.valueOf(entry.getAlbum().getMediaCount()));
        // The lock check comes first, so a locked album shows the lock icon even if it has a
        // cover.
        if (entry.getAlbum().getLockPassword() != null){
            holder.lastPicThumbnail.setVisibility(View.GONE);
            holder.folderThumbnail.setVisibility(View.VISIBLE);
            holder.folderThumbnail.setImageResource(R.drawable.ic_album_lock_icon_circular);
        }else if ((entry.getAlbum().getCoverPath() == null) && (entry.getAlbum().getCoverThumbnail() == null)){
            holder.lastPicThumbnail.setVisibility(View.GONE);
            holder.folderThumbnail.setVisibility(View.VISIBLE);
            holder.folderThumbnail.setImageResource(R.drawable.ic_album_icon_circular);
        }else{
            holder.folderThumbnail.setVisibility(View.GONE);
            holder.lastPicThumbnail.setVisibility(View.VISIBLE);
            MediaItem coverItem = entry.getCoverItem();
            ImageSource imageSource;
            // Any cover item that is not a PhotoItem is loaded as a video source.
            if (coverItem instanceof PhotoItem)
                imageSource = new ImageExporter(coverItem.getFilePath());
            else
                imageSource = new VideoImageSource(coverItem.getFilePath());

            // The chain receives the image source, then g, then f1 with a k_2 and a c0_2 given 4
            // dp in pixels, and finally B0 with the thumbnail view.
            ImageLoader.with(holder.lastPicThumbnail.getContext())
                    .load(imageSource)
                    .g(l7.a_2.b)
                    .f1(new k_2(), new c0_2(AppUtils.dpToPx(4,holder.lastPicThumbnail.getContext())))
                    .B0(holder.lastPicThumbnail);

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is captured at bind time, so the reported id and name belong to the
                // album shown in this row.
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

    class MoveAlbumHolder extends RecyclerView.ViewHolder {
        TextView itemsText;
        ImageView lastPicThumbnail;
        ImageView folderThumbnail;
        TextView nameText;
        TextView mediaCountText;

        public MoveAlbumHolder(View itemView) {
            super(itemView);
            lastPicThumbnail = itemView.findViewById(R.id.album_last_pic_thumbnail);
            folderThumbnail = itemView.findViewById(R.id.album_folder_thumbnail);
            nameText = itemView.findViewById(R.id.album_name_txt);
            mediaCountText = itemView.findViewById(R.id.album_media_count);
            itemsText = itemView.findViewById(R.id.items_txt_view);
        }
    }

    public interface AlbumPickListener {
        void onAlbumPicked(int albumId, String albumName);
    }
}
