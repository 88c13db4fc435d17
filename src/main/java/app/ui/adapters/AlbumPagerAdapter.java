/*
 * Builds one pager page for each media item in the list given through setItems: a photo page for
 * each PhotoItem and a video slide for each VideoItem. Only the first fragment this adapter
 * creates receives the initialLoad value of true, and getItem clears the flag after that call.
 * getItemPosition returns POSITION_NONE, so the pager drops and recreates every page whenever a
 * data change is signalled.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.gallery.video.PhotoPageFragment;
import app.gallery.video.VideoSlideFragment;

import model.MediaItem;
import model.PhotoItem;
import model.VideoItem;

public class AlbumPagerAdapter extends FragmentStatePagerAdapter {

    private List<MediaItem> items;
    /**
     * Cleared by the first getItem call. If the first page built is a photo, no video slide ever
     * receives true.
     */
    private boolean initialLoad = true;

    public interface PagerDataListener {
        void onItemsUpdated();
    }

    public AlbumPagerAdapter(FragmentManager fm) {
        // VideoSlideFragment starts and stops playback from setUserVisibleHint.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }


    /**
     * Takes the position straight from the list. setItems must have been called first.
     */
    public MediaItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;
        MediaItem item = items.get(position);
        if (item instanceof PhotoItem)
            frag = PhotoPageFragment.newInstance(item);
        else if (item instanceof VideoItem)
            frag = VideoSlideFragment.newInstance(item,initialLoad);
        if (initialLoad) {
            this.initialLoad = false;
        }

        return frag;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void setItems(List<MediaItem> items) {
        this.items = items;
    }
}
