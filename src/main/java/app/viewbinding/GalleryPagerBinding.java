/*
 * Holds typed references to the views of the gallery pager layout, whose root is a RelativeLayout.
 * inflate builds the layout and hands it to bind, and bind looks up 19 required child views in the
 * same order as the constructor parameters. The first lookup that returns null ends the pass with
 * an exception, so every field of a returned binding is non-null.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.evnemex.photoguard.R;
import com.evnemex.views.ViewPagerFixed;

public final class GalleryPagerBinding {
    /**
     * Root of the layout. It is typed as RelativeLayout by the cast in bind, which runs only after
     * all child lookups have succeeded.
     */
    private final RelativeLayout rootView;

    public final ImageView deleteImgView;
    public final ImageView editImgView;
    public final ImageView exportImgView;

    /**
     * Several IDs here, such as mCurrentProgressItemTxt and mDeletingTxt, also appear in the
     * gallery layout. Each binding searches only under its own root, so the shared names do not
     * make the two bindings pick up each other's views.
     */
    public final TextView currentProgressItemTxt;
    public final TextView decryptFilesTxt;
    public final TextView deleteFilesTxt;
    public final TextView deletingTxt;
    public final TextView exportingTxt;

    public final ConstraintLayout pagerEditMenuLayout;

    public final LinearLayout progressLayout;
    public final TextView shareFilesTxt;
    public final TextView sharingTxt;
    public final Toolbar toolbar;
    public final LinearLayout toolbarLayout;
    public final TextView totalProgressItemTxt;

    /**
     * ViewPagerFixed is an app-defined pager type. The lookup assumes the view registered under
     * mViewPager is of that type.
     */
    public final ViewPagerFixed viewPager;

    public final ImageView moveToAlbumImgView;

    public final ProgressBar progressBar;

    public final ImageView shareImgView;

    /**
     * Only bind calls this constructor, after every lookup has succeeded. Its parameters are
     * stored as given, so a changed order here must be matched in bind's return statement.
     */
    private GalleryPagerBinding(RelativeLayout rootView, ImageView deleteImgView,
            ImageView editImgView, ImageView exportImgView, TextView currentProgressItemTxt,
            TextView decryptFilesTxt, TextView deleteFilesTxt, TextView deletingTxt,
            TextView exportingTxt, ConstraintLayout pagerEditMenuLayout,
            LinearLayout progressLayout, TextView shareFilesTxt, TextView sharingTxt,
            Toolbar toolbar, LinearLayout toolbarLayout, TextView totalProgressItemTxt,
            ViewPagerFixed viewPager, ImageView moveToAlbumImgView, ProgressBar progressBar,
            ImageView shareImgView) {
        this.rootView = rootView;
        this.deleteImgView = deleteImgView;
        this.editImgView = editImgView;
        this.exportImgView = exportImgView;
        this.currentProgressItemTxt = currentProgressItemTxt;
        this.decryptFilesTxt = decryptFilesTxt;
        this.deleteFilesTxt = deleteFilesTxt;
        this.deletingTxt = deletingTxt;
        this.exportingTxt = exportingTxt;
        this.pagerEditMenuLayout = pagerEditMenuLayout;
        this.progressLayout = progressLayout;
        this.shareFilesTxt = shareFilesTxt;
        this.sharingTxt = sharingTxt;
        this.toolbar = toolbar;
        this.toolbarLayout = toolbarLayout;
        this.totalProgressItemTxt = totalProgressItemTxt;
        this.viewPager = viewPager;
        this.moveToAlbumImgView = moveToAlbumImgView;
        this.progressBar = progressBar;
        this.shareImgView = shareImgView;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * inflate with attachToParent false, then addView, gives the view its layout params from
     * parent without attaching it early. A true flag requires a non-null parent.
     */
    public static GalleryPagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_gallery_pager, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Runs the lookups in order and stops at the first missing view. Only that view's ID appears
     * in the exception, and any later missing views go unreported until it is fixed.
     */
    public static GalleryPagerBinding bind(View rootView) {
        // Always set to the ID of the lookup in progress, so the code after the block can name
        // whichever one failed.
        int id;
        missingId:
        {
            id = R.id.deleteImgView;
            ImageView deleteImgView = ViewBindings.findChildViewById(rootView, id);
            if (deleteImgView == null) {
                break missingId;
            }

            id = R.id.editImgView;
            ImageView editImgView = ViewBindings.findChildViewById(rootView, id);
            if (editImgView == null) {
                break missingId;
            }

            id = R.id.exportImgView;
            ImageView exportImgView = ViewBindings.findChildViewById(rootView, id);
            if (exportImgView == null) {
                break missingId;
            }

            id = R.id.mCurrentProgressItemTxt;
            TextView currentProgressItemTxt = ViewBindings.findChildViewById(rootView, id);
            if (currentProgressItemTxt == null) {
                break missingId;
            }

            id = R.id.mDecryptFilesTxt;
            TextView decryptFilesTxt = ViewBindings.findChildViewById(rootView, id);
            if (decryptFilesTxt == null) {
                break missingId;
            }

            id = R.id.mDeleteFilesTxt;
            TextView deleteFilesTxt = ViewBindings.findChildViewById(rootView, id);
            if (deleteFilesTxt == null) {
                break missingId;
            }

            id = R.id.mDeletingTxt;
            TextView deletingTxt = ViewBindings.findChildViewById(rootView, id);
            if (deletingTxt == null) {
                break missingId;
            }

            id = R.id.mExportingTxt;
            TextView exportingTxt = ViewBindings.findChildViewById(rootView, id);
            if (exportingTxt == null) {
                break missingId;
            }

            id = R.id.mPagerEditMenuLayout;
            ConstraintLayout pagerEditMenuLayout = ViewBindings.findChildViewById(rootView, id);
            if (pagerEditMenuLayout == null) {
                break missingId;
            }

            id = R.id.mProgressLayout;
            LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
            if (progressLayout == null) {
                break missingId;
            }

            id = R.id.mShareFilesTxt;
            TextView shareFilesTxt = ViewBindings.findChildViewById(rootView, id);
            if (shareFilesTxt == null) {
                break missingId;
            }

            id = R.id.mSharingTxt;
            TextView sharingTxt = ViewBindings.findChildViewById(rootView, id);
            if (sharingTxt == null) {
                break missingId;
            }

            id = R.id.mToolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.mToolbarLayout;
            LinearLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }

            id = R.id.mTotalProgressItemTxt;
            TextView totalProgressItemTxt = ViewBindings.findChildViewById(rootView, id);
            if (totalProgressItemTxt == null) {
                break missingId;
            }

            id = R.id.mViewPager;
            ViewPagerFixed viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            id = R.id.moveToAlbumImgView;
            ImageView moveToAlbumImgView = ViewBindings.findChildViewById(rootView, id);
            if (moveToAlbumImgView == null) {
                break missingId;
            }

            id = R.id.progressbar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.shareImgView;
            ImageView shareImgView = ViewBindings.findChildViewById(rootView, id);
            if (shareImgView == null) {
                break missingId;
            }

            // The RelativeLayout cast happens only here. A root of another type passes every
            // lookup and then fails with ClassCastException.
            return new GalleryPagerBinding((RelativeLayout) rootView, deleteImgView, editImgView, exportImgView, currentProgressItemTxt, decryptFilesTxt, deleteFilesTxt, deletingTxt, exportingTxt, pagerEditMenuLayout, progressLayout, shareFilesTxt, sharingTxt, toolbar, toolbarLayout, totalProgressItemTxt, viewPager, moveToAlbumImgView, progressBar, shareImgView);
        }
        // Turns the failing numeric ID into a readable resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
