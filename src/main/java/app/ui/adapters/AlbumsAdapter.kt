/*
 * Shows album entries as rows with a name, a pluralized item count, and one of three images: a
 * lock icon, a plain album icon, or a rounded thumbnail of the cover item. Tapping an unlocked
 * album replaces the host's frame container with a gallery fragment for that album id. Tapping a
 * locked album opens a password dialog, or a recovery key dialog when shared preferences mark that
 * same album as awaiting recovery. A long press stores selectedPosition before the row's context
 * menu appears, so the host can find the album with getAlbum. setAlbums must be called before any
 * row binds.
 */
package app.ui.adapters

import android.content.Context
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import albums.GalleryFragment

import app.vault.AppUtils

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.evnemex.EvneMexApp
import com.evnemex.extensions.glide.ImageLoader
import com.evnemex.photoguard.R

import dialogs.AlbumPasswordDialog
import dialogs.RecoveryKeyDialog

import app.secure.ImageExporter
import app.secure.ImageSource
import app.secure.VideoImageSource

import model.Album
import model.AlbumEntry
import model.CloudStatus
import model.PhotoItem

/**
 * mFragment hosts both dialogs through its child fragment manager, and its parent fragment manager
 * performs the navigation to the gallery.
 */
class AlbumsAdapter(private val mFragment: Fragment) :
    RecyclerView.Adapter<AlbumsAdapter.AlbumViewHolder>() {
    /**
     * Set only through setAlbums; getItemCount guards the uninitialized state, but getAlbum and
     * onBindViewHolder assume it is set.
     */
    private lateinit var mAlbums: List<AlbumEntry>
    /**
     * Written only by the long-press handler and starts at 0, so reading it before any long press
     * points at the first row.
     */
    var selectedPosition = 0
        private set
    fun getAlbum(position: Int): AlbumEntry {
        return mAlbums[position]
    }

    /**
     * Only swaps the reference and calls no notify method, so the caller triggers the list refresh
     * itself.
     */
    fun setAlbums(albums: List<AlbumEntry>) {
        mAlbums = albums
    }

    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnCreateContextMenuListener {
        /**
         * The two image views are alternatives: every bind makes exactly one of them VISIBLE and
         * sets the other to GONE.
         */
        val albumFolderThumbnail: ImageView = itemView.findViewById(R.id.album_folder_thumbnail)
        val albumLastPicThumbnail: ImageView = itemView.findViewById(R.id.album_last_pic_thumbnail)
        val albumName: TextView
        val albumMediaCount: TextView
        val itemsTxtView: TextView

        init {
            albumName = itemView.findViewById<View>(R.id.album_name) as TextView
            albumMediaCount = itemView.findViewById<View>(R.id.album_media_count) as TextView
            itemsTxtView = itemView.findViewById<View>(R.id.items_txt_view) as TextView
            itemView.setOnCreateContextMenuListener(this)
        }

        /**
         * Each album's menu offers exactly one of set-lock or remove-lock, chosen by whether its
         * hashedPassword is null.
         */
        override fun onCreateContextMenu(
            contextMenu: ContextMenu, view: View,
            info: ContextMenu.ContextMenuInfo?
        ) {
            // The menu reads mAlbums at the holder's current bindingAdapterPosition, so it follows
            // the row's present position in the list.
            contextMenu.setHeaderTitle(mAlbums[bindingAdapterPosition].album.name)
            contextMenu.add(0, R.id.ctx_rename_album, 0, R.string.rename)
            if (mAlbums[bindingAdapterPosition].album.hashedPassword == null) {
                contextMenu.add(0, R.id.ctx_set_album_lock, 0, R.string.set_album_lock)
            } else {
                contextMenu.add(0, R.id.ctx_remove_album_lock, 0, R.string.remove_album_lock)
            }
            contextMenu.add(0, R.id.ctx_delete_album, 0, R.string.delete)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_album, parent, false)
        return AlbumViewHolder(view)
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        val albumEntry = getAlbum(position)
        holder.albumName.text = albumEntry.album.name

        // The plural form is chosen from mediaCount, so a count of 1 and a count of 5 can get
        // different words, while the number itself goes to albumMediaCount.
        val title = holder.itemsTxtView.resources.getQuantityString(
            R.plurals.items,
            albumEntry.album.mediaCount
        )
        holder.itemsTxtView.text = title
        holder.albumMediaCount.text = albumEntry.album.mediaCount.toString()
        // A locked album always shows the lock icon, even when it has a cover item.
        if (albumEntry.album.hashedPassword != null) {
            holder.albumLastPicThumbnail.visibility = View.GONE
            holder.albumFolderThumbnail.visibility = View.VISIBLE
            holder.albumFolderThumbnail.setImageResource(R.drawable.ic_album_lock_icon_circular)
            // Click listeners are reassigned on every bind because holders are recycled and would
            // otherwise keep the previous row's listener.
            holder.itemView.setOnClickListener { view ->
                onAlbumLockClicked(
                    albumEntry,
                    this,
                    holder,
                    view
                )
            }
        } else {
            holder.itemView.setOnClickListener { view -> openAlbum(albumEntry, this, view) }
            // Without a cover item there is nothing to load, so the plain album icon is used.
            if (albumEntry.cover == null) {
                holder.albumLastPicThumbnail.visibility = View.GONE
                holder.albumFolderThumbnail.visibility = View.VISIBLE
                holder.albumFolderThumbnail.setImageResource(R.drawable.ic_album_icon_circular)
            } else {
                holder.albumFolderThumbnail.visibility = View.GONE
                holder.albumLastPicThumbnail.visibility = View.VISIBLE
                val mediaItem = albumEntry.cover
                val imageSource: ImageSource
                // Anything that is not a PhotoItem is treated as a video. Here mediaItem and its
                // file name must be non-null, or the !! throws.
                imageSource = if (mediaItem is PhotoItem) {
                    ImageExporter(mediaItem.fileName!!)
                } else {
                    VideoImageSource(mediaItem!!.fileName!!)
                }
                // A cover whose cloudStatus is DOWNLOADING is not loaded, and the cloud icon is
                // shown in its place.
                if (mediaItem.cloudStatus != CloudStatus.DOWNLOADING) {
                    val rpx = AppUtils.dpToPx(4, holder.albumLastPicThumbnail.context)
                    ImageLoader.with(holder.albumLastPicThumbnail.context)
                        .load(imageSource)
                        .transform(
                            CenterCrop(), RoundedCorners(rpx)
                        )
                        .into(holder.albumLastPicThumbnail)
                } else {
                    // Clearing cancels any pending load on this recycled view, so an earlier
                    // request cannot later overwrite the cloud icon.
                    ImageLoader.with(holder.albumLastPicThumbnail.context).clear(holder.albumLastPicThumbnail)
                    holder.albumLastPicThumbnail.setImageResource(R.drawable.ic_outline_cloud_custom_24px)
                }
            }
        }
        // Returning false leaves the long click unconsumed, so the context menu built by the
        // holder still opens.
        holder.itemView.setOnLongClickListener { view ->
            rememberLongPressedPosition(
                this,
                holder,
                view
            )
        }
    }

    /**
     * Reads a flag and an album id from shared preferences. When the tapped album is the one
     * recorded for recovery, the recovery key dialog opens and both values stay set. For any other
     * locked album, the password dialog opens and both values are reset to false and -1.
     */
    private fun onAlbumLockClicked(
        albumEntry: AlbumEntry, adapter: AlbumsAdapter,
        holder: AlbumViewHolder,
        view: View
    ) {
        val preferences = EvneMexApp.requireInstance()
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        if (preferences.getBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)
        ) {
            // Check if the album to be opened is the one awaiting recovery and if so
            // show the recovery key dialog
            val albumId = preferences.getInt("KEY_ALBUM_ID_RECOVERY", -1)
            if (albumEntry.album.id == albumId) {
                adapter.showRecoveryKeyDialog(albumId)
            } else {
                // Show regular enter album password dialog
                val context = holder.itemsTxtView.context
                adapter.showAlbumPasswordDialog(context, albumEntry.album)
                val editor = preferences.edit()
                editor.putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)
                editor.putInt("KEY_ALBUM_ID_RECOVERY", -1)
                editor.apply()
            }
        } else {
            val context = holder.itemsTxtView.context
            adapter.showAlbumPasswordDialog(context, albumEntry.album)
        }
    }

    /**
     * Passes the album id under "albumId" and adds the transaction to the back stack, so Back
     * returns to the album list. It also resets the recovery flag and id, which ends any pending
     * recovery once an unlocked album is opened.
     */
    private fun openAlbum(
        albumEntry: AlbumEntry,
        adapter: AlbumsAdapter,
        view: View
    ) {
        val galleryFragment = GalleryFragment.newInstance()
        val args = Bundle()
        args.putInt("albumId", albumEntry.album.id)
        galleryFragment.arguments = args
        val fragmentManager = adapter.mFragment.parentFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frame_layout, galleryFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
        val sharedPreferences = EvneMexApp.requireInstance()
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)
        editor.putInt("KEY_ALBUM_ID_RECOVERY", -1)
        editor.apply()
    }

    override fun getItemCount(): Int {
        // Reports zero rows until setAlbums has been called, which keeps RecyclerView from
        // touching the uninitialized list.
        return if (this::mAlbums.isInitialized) mAlbums.size else 0
    }

    private fun rememberLongPressedPosition(
        adapter: AlbumsAdapter,
        holder: AlbumViewHolder,
        view: View
    ): Boolean {
        // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) when the holder is no longer
        // bound to an adapter position, and that value would then be stored.
        adapter.selectedPosition = holder.bindingAdapterPosition
        return false
    }

    /**
     * The Album is passed as a Parcelable under "album", and the localized dialog title string
     * doubles as the fragment tag.
     */
    private fun showAlbumPasswordDialog(context: Context, album: Album?) {
        val fragmentTransaction = mFragment.childFragmentManager.beginTransaction()
        val dialogFragment = AlbumPasswordDialog.newInstance()
        val args = Bundle()
        args.putParcelable("album", album)
        dialogFragment.arguments = args
        dialogFragment.show(fragmentTransaction, context.resources.getString(R.string.enter_album_password))
    }

    private fun showRecoveryKeyDialog(albumId: Int) {
        val args = Bundle()
        args.putInt("albumId", albumId)
        val fragment = RecoveryKeyDialog()
        fragment.setArguments(args)
        // The dialog is added to mFragment's child manager with no tag, and it receives only the
        // album id.
        fragment.show(mFragment.childFragmentManager, null)
    }
}
